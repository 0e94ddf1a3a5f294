/*
 * A folder picker that moves messages between folders. prepare wraps the message in a header
 * group, and show lists the header and then the eligible folders, filling targets in the same
 * order. The Move command, from the softkey or fire on a folder row, maps the focused row to
 * targets[focusIndex - 1], shows progress and asks the client to move the ids. onResponse applies
 * code 20 results to both folders' data and returns to the saved screen. Subclasses change
 * messageIds, progressKey and moveMessages to move several messages.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Folder picker that moves one message to the chosen folder.
 */
public class MoveMessageForm extends ItemCanvas implements CommandListener, ResponseListener {
	protected CYahooMailClient client;
	protected FolderNode folder;
	protected Displayable returnScreen;
	private Displayable cancelScreen;
	private MailListItem message;
	private FolderNode[] targets;
	private FolderNode target;
	private Command moveCommand;
	private Command cancelCommand;

	public MoveMessageForm(CYahooMailClient client) {
		super(Localizer.getText("KCmdMove"));
		this.client = client;
		this.moveCommand = new Command(Localizer.getText("KCmdMove"), Command.OK, 1);
		this.cancelCommand = new Command(Localizer.getText("KCmdBack"), Command.BACK, 1);
		addCommand(this.moveCommand);
		addCommand(this.cancelCommand);
		setCommandListener(this);
	}

	public void onActivate() {
	}

	/**
	 * Back and a successful move both return to the screen that opened the picker.
	 */
	public final void prepare(MailListItem message, FolderNode folder) {
		prepare(message, folder, this.client.currentScreen, this.client.currentScreen);
	}

	/**
	 * After a successful move the picker shows returnScreen; Back shows cancelScreen.
	 */
	public final void prepare(MailListItem message, FolderNode folder, Displayable returnScreen, Displayable cancelScreen) {
		this.message = message;
		GroupItem header = new GroupItem();
		header.addItem(message);
		show(header, folder, returnScreen, cancelScreen);
	}

	/**
	 * Lists the header, then one row per folder other than the source and the device-only drafts.
	 */
	protected final void show(GroupItem header, FolderNode folder, Displayable returnScreen, Displayable cancelScreen) {
		this.folder = folder;
		this.returnScreen = returnScreen;
		this.cancelScreen = cancelScreen;

		reset();
		appendItem(header);

		FolderNode[] children = this.client.folderList.children;
		// Sized for every folder, but only the first count slots are filled. Row k (k >= 1) maps
		// to targets[k - 1], because row 0 is the header.
		this.targets = new FolderNode[children.length];
		int count = 0;
		for (int i = 0; i < children.length; i++) {
			FolderItem info = children[i].info;
			// Skips device-only folders and the source folder, matched by folder id.
			if (info.mobile || info.folder.folderId.equals(folder.info.folder.folderId))
				continue;
			// A separate row is built from the same values with its counts hidden, rather than
			// appending the folder list's own item.
			FolderItem item = new FolderItem(info.folder, info.unread, info.count, info.total, info.system);
			item.setShowCount(false);
			appendItem(item);
			this.targets[count++] = children[i];
		}
		// Focuses the first folder row instead of the header.
		focusItem(1);
	}

	protected String messageIds() {
		return this.message.messageId;
	}

	protected String progressKey() {
		return "KTextMovingMessage";
	}

	/**
	 * Fire on a folder row moves there, as the Move softkey does.
	 */
	protected final void keyPressed(int keyCode) {
		// A focusIndex of 0 is the header, so fire there falls through to the default handling.
		if (keyCode == -5 && this.focusIndex > 0) {
			dispatchCommand(this.moveCommand);
			return;
		}
		super.keyPressed(keyCode);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.moveCommand) {
			// Move does nothing while the header is focused.
			if (this.focusIndex < 1)
				return;
			// If deferCommand returns false, nothing is sent now. A later response with code 1
			// hands the deferred command back through dispatchDeferred.
			if (!this.client.deferCommand(command, this))
				return;
			// The chosen folder is kept in a field, because onResponse needs it to update counts
			// and messages.
			this.target = this.targets[this.focusIndex - 1];
			this.client.showProgress(Localizer.getText(progressKey()), this);
			this.client.moveMessagesTo(this.folder.info.folder, this.target.info.folder, messageIds(), this);
		} else if (command == this.cancelCommand) {
			this.client.showScreen(this.cancelScreen, false);
		}
	}

	public final void onResponse(Exception error, byte[] data, int code) {
		if (code == 1) {
			this.client.dispatchDeferred(this, this);
			return;
		}
		// A request error is shown on this form, and the folders are left untouched.
		if (error != null && error.getMessage() != null) {
			showMessage("" + error.getMessage());
			return;
		}
		// Only code 20 carries the move result; any other code is ignored.
		if (code != 20)
			return;
		try {
			// The reply is parsed into a mid list and split on commas. An empty reply leaves ids
			// empty, and the exception that follows is reported by the catch below.
			String[] ids = StringUtil.split(CYahooMailClient.parseMidList(data), ",");
			int moved = moveMessages(ids);
			this.target.saveToStore();
			// Keeps the client's message index in range. For example, with 5 messages and index 4,
			// moving one leaves 4 messages and index 3; a null list gives -1.
			if (this.folder.messages == null)
				this.client.messageIndex = -1;
			else if (this.client.messageIndex >= this.folder.messages.length)
				this.client.messageIndex = this.folder.messages.length - 1;

			// A message list can drop its selected rows itself. Otherwise the mail list, and the
			// inbox when it is the return screen, are shown again for the source folder with
			// currentFolder cleared first.
			if (this.returnScreen instanceof MessageListForm) {
				((MessageListForm) this.returnScreen).removeSelected();
			} else {
				this.client.mailListScreen.currentFolder = null;
				this.client.mailListScreen.showFolder(this.folder);
				if (this.returnScreen instanceof InboxScreen) {
					this.client.inboxScreen.currentFolder = null;
					this.client.inboxScreen.showFolder(this.folder);
				}
			}
			// The return screen is cast to ItemCanvas to show the count confirmation, singular or
			// plural by moved.
			this.client.showScreen(this.returnScreen, false);
			((ItemCanvas) this.returnScreen).showMessage(Localizer.pluralText("KTextMessageMoved", "KTextMessageMovedMultiple", moved));
		} catch (Exception e) {
			showMessage(Localizer.format("KTextGenericError", new Object[] { e.getMessage() }));
		}
	}

	/**
	 * Takes the message out of the source folder and puts it at the front of the target folder
	 * under its new id; a returned id with '_' after its first character means it moved. Returns
	 * the number moved.
	 */
	protected int moveMessages(String[] ids) {
		// The move counts only when the first returned id has '_' after its first character. For
		// example, "1_2" is moved, while "_2" or "12" is not.
		if (ids[0].lastIndexOf('_') <= 0)
			return 0;
		this.folder.removeMessage(this.message);
		addToTarget(this.message, ids[0]);
		return 1;
	}

	protected final void addToTarget(MailListItem message, String newId) {
		message.messageId = newId;
		// The message is put at the front only when the target's messages are loaded. Otherwise
		// only the counters change.
		if (this.target.messages != null) {
			MailListItem[] messages = new MailListItem[this.target.messages.length + 1];
			messages[0] = message;
			System.arraycopy(this.target.messages, 0, messages, 1, this.target.messages.length);
			this.target.messages = messages;
		}
		// Unread grows only for an unread message, while count grows for every one.
		if (!message.flags.read)
			this.target.info.unread++;
		this.target.info.count++;
	}
}
