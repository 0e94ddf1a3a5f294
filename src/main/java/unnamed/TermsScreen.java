/*
 * Terms-of-service screen whose acceptance is recorded only by the existence of the "mail_tos"
 * record store. Accept creates that store and moves to the login form with a keyboard notice. View
 * opens the terms URL, and other commands, such as the client's exit command, go to the client.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class TermsScreen extends ItemCanvas implements
		CommandListener {
	private CYahooMailClient	client;
	private Command				acceptCommand;
	private Command				viewTermsCommand;
	private boolean				accepted;
	private String				termsUrl;

	public TermsScreen(CYahooMailClient client) {
		super(Localizer.getText("KTextTermsOfService"));
		this.client = client;
		this.termsUrl = Localizer.getText("KURL");
		acceptCommand = new Command(Localizer.getText("KCmdAccept"), Command.SCREEN, 1);
		viewTermsCommand = new Command(Localizer
				.getText("KCmdViewTerms"), Command.SCREEN, 1);
		// The newline ends the first paragraph before the second, which carries the terms URL.
		appendItem(new TextItem(new StringBuffer()
				.append(Localizer.getText("KTextTOS1")).append("\n ")
				.toString(), 0));
		appendItem(new TextItem(new StringBuffer()
				.append(Localizer.getText("KTextTOS2")).append(termsUrl)
				.toString(), 0));
		addCommand(acceptCommand);
		addCommand(viewTermsCommand);
		addCommand(this.client.exitCommand);
		setCommandListener(this);
		accepted = false;
		// The store's presence alone means the terms were accepted earlier.
		if (RecordStoreQueue.storeExists("mail_tos")) {
			accepted = true;
		} else {
			accepted = false;
		}
	}

	public final void onActivate() {
	}

	public final boolean isAccepted() {
		return accepted;
	}

	public final void commandAction(Command command,
			Displayable displayable) {
		if (command == acceptCommand) {
			try {
				// Opening with create and closing at once leaves an empty store as the marker.
				// Errors are ignored, so the login form still appears.
				RecordStoreQueue.open("mail_tos", true).close();
			} catch (Exception ex) {
			}
			client.showScreen(this.client.loginForm, true);
			this.client.loginForm.showMessage(Localizer
					.getText("KTextKeyboardNotice"));
		} else if (command == viewTermsCommand) {
			client.openUrl(termsUrl);
		} else {
			client.commandAction(command, displayable);
		}
	}
}
