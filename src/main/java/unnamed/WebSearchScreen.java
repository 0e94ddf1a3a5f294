/*
 * Web search screen with a query field and a search button. Search builds a mobile search URL from
 * the encoded query and asks for confirmation. Yes opens the URL and No returns to this screen.
 * prepare must be called before showing it, since it clears the field and records where Back
 * leads.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class WebSearchScreen extends ItemCanvas implements CommandListener {
	private CYahooMailClient			client;
	private Command						returnCommand;
	private Command						searchCommand;
	private Displayable					previousScreen;
	private TextInputItem				queryField;
	private ActionButton				searchButton;
	private Command						yesCommand;
	private Command						noCommand;
	private String						searchUrl;

	public WebSearchScreen(CYahooMailClient client) {
		super(Localizer.getText("KCmdSearchWeb"));
		this.client = client;
		queryField = new TextInputItem("", "", 50, (byte) 1);
		queryField.labelOnTop = false;
		searchCommand = new Command(Localizer.getText("KCmdSearch"), Command.OK, 1);
		returnCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 1);
		// The button fires the same search command into this listener.
		searchButton = new ActionButton(searchCommand, this);
		noCommand = new Command(Localizer.getText("KCmdNo"), Command.EXIT, 1);
		yesCommand = new Command(Localizer.getText("KCmdYes"), Command.OK, 1);
		addCommand(searchCommand);
		addCommand(returnCommand);
		appendItem(queryField);
		appendItem(searchButton);
		setCommandListener(this);
	}

	/**
	 * Clears the query and focuses the field; Back always returns to the screen shown when it was
	 * called.
	 */
	public final void prepare() {
		focusItem(0);
		queryField.setText("");
		previousScreen = client.currentScreen;
	}

	public final void onActivate() {
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == searchCommand) {
			// An empty query does nothing.
			if (queryField.getText().length() > 0) {
				searchUrl = new StringBuffer()
						.append("http://m.yahoo.com/w/search?p=")
						.append(StringUtil
								.urlEncode(queryField.getText()))
						.append("&.tsrc=yahoo&.sep=mail_J2ME")
						.toString();
				// The dialog's Yes and No commands come back to this listener, and searchUrl holds
				// the URL until Yes.
				showMessageWithCommands(Localizer
						.getText("KTextURLConfirmation"), yesCommand,
						noCommand).setCommandListener(this);
			}
		} else if (command == returnCommand) {
			client.showScreen(previousScreen, true);
		} else if (command == yesCommand) {
			client.openUrl(searchUrl);
		} else if (command == noCommand) {
			client.showScreen(this, false);
		}
	}
}
