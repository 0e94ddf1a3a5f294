/*
 * Shows the attachment parts of one message as a list, opens image or plain-text parts in a viewer
 * and saves a chosen part into a folder picked in a file browser. loadParts has to run first: it
 * keeps the folder and message that later downloads need. Every command passes through the
 * client's deferral check before it acts. Parts whose bytes are not loaded yet are fetched
 * asynchronously, and the replies come back through onResponse, which branches on the operation
 * code. Saving writes bytes that are already loaded straight to a file connection, or else asks
 * the client to download the part into the file.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

final class AttachmentForm extends ItemCanvas implements CommandListener, ResponseListener, FilePickListener {
	
	private CYahooMailClient client;
	private Displayable previous;
	Command openCommand;
	private Command returnCommand;
	private Command saveCommand;
	private FolderNode folder;
	private MailListItem message;
	
	public AttachmentForm(CYahooMailClient client, Displayable previous) {
		super(Localizer.getText("KTextViewAttachment"));
		this.client = client;
		this.previous = previous;
		openCommand = new Command(Localizer.getText("KCmdOpen"), Command.OK, 1);
		returnCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 1);
		saveCommand = new Command(Localizer.getText("KCmdSaveAttachment"), Command.SCREEN, 1);
		this.addCommand(openCommand);
		this.addCommand(saveCommand);
		this.addCommand(returnCommand);
		this.setCommandListener(this);
	}
	
	/**
	 * A null parts array leaves the list empty. A part is listed only when it has a non-empty file
	 * name and either a disposition equal to "attachment" in any letter case or a main type of
	 * "image", so a named inline image is listed too.
	 */
	public final void loadParts(FolderNode folder, MailListItem message) {
		this.folder = folder;
		this.message = message;
		if (message.parts == null) return;
		for (int i = 0; i < message.parts.length; i++) {
			if (message.parts[i].fileName != null && !(message.parts[i].fileName.equals("")) && message.parts[i].disposition != null && message.parts[i].disposition.toLowerCase().compareTo("attachment") == 0)
				this.appendItem(message.parts[i]);
			else if (message.parts[i].fileName != null && !(message.parts[i].fileName.equals("")) && message.parts[i].mainType.length() > 0 && message.parts[i].mainType.toLowerCase().compareTo("image") == 0)
				this.appendItem(message.parts[i]);
		}
	}
	
	public final void onActivate() {
		return;
	}
	
	public final void commandAction(Command c, Displayable d) {
		// When deferCommand returns false the command stops here; the op 1 branch of onResponse
		// later calls dispatchDeferred with this form.
		if (!client.deferCommand(c, this)) return;
		if (c == returnCommand) {
			client.showScreen(previous, true);
		} else if (c == openCommand) {
			AttachmentItem item = (AttachmentItem) this.getFocusedItem();
			// Only image types and text/plain can be opened, compared in lower case so
			// "TEXT/Plain" passes; any other type shows a message and nothing is fetched.
			if (item.mainType.toLowerCase().compareTo("image") == 0 ||
					(item.mainType.toLowerCase().compareTo("text") == 0 && item.subType.toLowerCase().compareTo("plain") == 0)) {
				// ok
			} else {
				showMessage(Localizer.getText("KTextUnableOpenFile"));
				return;
			}
			if (item.data != null) {
				AttachmentViewer viewer = new AttachmentViewer(client);
				viewer.show(item, this);
				client.showScreen(viewer, true);
			} else {
				// When data is not loaded yet it is fetched without blocking, and the result
				// arrives later in onResponse.
				client.showProgress(Localizer.getText("KTextOpeningAttachment"), this);
				client.downloadPart(folder.info.folder.folderId,
						message.messageId, item.recordKey, this);
				return;
			}
		} else if (c == saveCommand) {
			FileBrowser browser = new FileBrowser(Localizer.getText("KTextChooseFolder"), true, this, this);
			client.showScreen(browser, true);
		} else {
			client.commandAction(c, d);
		}
	}
	
	/**
	 * A non-null exception is handled before the op code is looked at; the empty-string prefix
	 * turns a null exception message into the text "null".
	 */
	public final void onResponse(Exception e, byte[] data, int op) {
		if (e != null) {
			showMessage("" + e.getMessage());
			return;
		}
		if (op == 12) {
			showMessage(Localizer.getText("KTextDownloadSucceed"));
			return;
		} else if (op == 1) {
			client.dispatchDeferred(this, this);
		} else if (op == 25) {
			((AttachmentItem) this.getFocusedItem()).data = data;
			AttachmentViewer viewer = new AttachmentViewer(client);
			viewer.show(((AttachmentItem) this.getFocusedItem()), this);
			client.showScreen(viewer, true);
		}
	}
	
	public final void onFolderPicked(Object obj) {
		client.showProgress(Localizer.getText("KTextDownloadingAttachment"), this);
		DirectoryItem target = (DirectoryItem) obj;
		AttachmentItem item = (AttachmentItem) this.getFocusedItem();
		StringBuffer file = new StringBuffer();
		file.append(target.path);
		// No separator is added, so any trailing slash has to come from the picked directory path.
		file.append(fileNameOnly(item.fileName));
		// When data is not yet loaded, the client downloads it straight to the file and reports
		// back through onResponse.
		if (item.data == null) {
			String recordKey = item.recordKey;
			client.downloadAttachment(folder.info.folder.folderId, message.messageId,
					recordKey, file.toString(), this);
			return;
		}
		FileConnection conn = null;
		OutputStream stream = null;
		Exception e = null;
		try {
			conn = (FileConnection) Connector.open(file.toString(), Connector.READ_WRITE);
			// An existing file is truncated to zero first, so a longer old file leaves no bytes
			// after the new data.
			if (!conn.exists()) conn.create();
			else conn.truncate(0);
			stream = conn.openOutputStream();
			stream.write(item.data);
			stream.flush();
		} catch (Exception ex) {
			e = ex;
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {}
			try {
				conn.close();
			} catch (Exception ex) {}
		}
		// Failures are passed through onResponse with op 12, so the user sees either the message or
		// success.
		this.onResponse(e, item.data, 12);
	}

	public final boolean isActive()
	{
		return false;
	}

	public final void onFilePicked(Object obj) {
	}

	/**
	 * Both kinds of slash become underscores, so a name like "a/b.png" is saved as "a_b.png"
	 * inside the picked folder. The names "." and ".." become "_" and "__".
	 */
	private static String fileNameOnly(String name) {
		String safeName = name.replace('\\', '_').replace('/', '_');
		if (safeName.equals(".") || safeName.equals("..")) {
			safeName = safeName.replace('.', '_');
		}
		return safeName;
	}

}
