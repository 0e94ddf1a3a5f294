/*
 * Shows one message's header fields as labelled multi-line rows on an ItemCanvas. showMessage
 * first remembers the client's current screen, then clears and rebuilds the rows, and focuses the
 * first one. Back is the only command, and it returns to that remembered screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Header details of one message: sender, recipients, date, subject, folder and status.
 */
public final class MessageDetailsForm extends ItemCanvas implements CommandListener {
	private CYahooMailClient client;
	private Displayable returnScreen;
	private Command closeCommand;

	public MessageDetailsForm(CYahooMailClient client) {
		super(Localizer.getText("KCmdShowDetail"));
		this.client = client;
		this.closeCommand = new Command(Localizer.getText("KCmdBack"), Command.BACK, 1);
		addCommand(this.closeCommand);
		setCommandListener(this);
	}

	public final void onActivate() {
	}

	/**
	 * Lists the message's header fields; Back returns to the screen shown before.
	 */
	public final void showMessage(MailListItem message) {
		// This is saved before anything changes, so Back returns to whichever screen called
		// showMessage.
		this.returnScreen = this.client.currentScreen;
		// Clears the rows of any message shown earlier, because one form instance is reused.
		reset();

		addRow("KTextFrom", address(message.sender));
		if (message.to != null)
			addRow("KTextTo", addresses(message.to));
		if (message.cc != null)
			addRow("KTextCC", addresses(message.cc));
		if (message.bcc != null)
			addRow("KTextBCC", addresses(message.bcc));
		// The timestamp is multiplied by 1000 to give milliseconds. The 1000L makes the product
		// long, so large second counts cannot overflow an int.
		addRow("KTextDate", CYahooMailClient.formatDatePattern(message.timestamp * 1000L));
		addRow("KTextSubject", message.subject);

		FolderNode folder = this.client.getCurrentFolder();
		// The message's own folder wins. The client's current folder is used only when the message
		// has none, and with neither there is no folder row.
		if (message.owner != null)
			addRow("KTextFolder", message.owner.displayName);
		else if (folder != null)
			addRow("KTextFolder", folder.info.folder.displayName);

		// Read or unread always comes first, and each set flag is appended after a comma. For
		// example, an unread replied message gives the unread text, then ", " and the replied
		// text.
		String status = Localizer.getText(message.flags.read ? "KTextRead" : "KTextUnread");
		if (message.flags.flagged)
			status += ", " + Localizer.getText("KTextFlagged");
		if (message.flags.replied)
			status += ", " + Localizer.getText("KTextReplied");
		if (message.flags.forwarded)
			status += ", " + Localizer.getText("KTextForwarded");
		addRow("KTextStatus", status);

		focusItem(0);
	}

	private void addRow(String labelKey, String text) {
		LabeledTextItem row = new LabeledTextItem(Localizer.getText(labelKey), text, (byte) 0);
		row.multiLine = true;
		appendItem(row);
	}

	/**
	 * "Name <address>", or the address alone when there is no name.
	 */
	private static String address(MailCache address) {
		// A null or empty name falls back to the bare address key.
		if (address.value != null && address.value.length() > 0)
			return address.value + " <" + address.key + ">";
		return address.key;
	}

	private static String addresses(MailCache[] list) {
		String text = "";
		// A separator goes before every entry but the first, so two addresses give "A <a>, b".
		for (int i = 0; i < list.length; i++) {
			if (i > 0)
				text += ", ";
			text += address(list[i]);
		}
		return text;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Any other command is ignored.
		if (command == this.closeCommand)
			this.client.showScreen(this.returnScreen, false);
	}
}
