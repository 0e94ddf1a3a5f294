/*
 * Takes a search query, replaces newlines, escapes it and asks the client to search. Callback 1
 * hands this screen to the client's dispatchDeferred. Callback 21 carries the result bytes, which
 * are parsed into messages under an empty folder node and shown on the client's message list
 * screen. Exceptions with a message are shown here. An exception with a null message falls through
 * to the callback switch.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class SearchScreen extends ItemCanvas implements CommandListener, ResponseListener {
    private CYahooMailClient client;
    Displayable returnScreen;
    private Command searchCommand;
    private Command returnCommand;
    private ActionButton searchButton;
    public TextInputItem queryField;
    
    public SearchScreen(CYahooMailClient client) {
        super(Localizer.getText("KTextSearchMail"));
        this.client = client;
        
        queryField = new TextInputItem("", "", 50, (byte) 1);
        queryField.labelOnTop = false;
        
        searchCommand = new Command(Localizer.getText("KCmdSearch"), Command.OK, 1);
        returnCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 1);
        
        searchButton = new ActionButton(searchCommand, this);
        
        addCommand(searchCommand);
        addCommand(returnCommand);
        
        appendItem(queryField);
        appendItem(searchButton);
        setCommandListener(this);
    }
    
    public final void commandAction(Command c, Displayable d) {
        if(c == searchCommand) {
            // A query of only whitespace sends nothing and shows nothing.
            if(queryField.getText().trim().length() > 0) {
                // Newlines become spaces in the visible field too, so the field shows the text
                // that was searched.
                queryField.setText(StringReplacer.replaceAll(queryField.getText(), "\n", " "));
                // escape the query for the request body
                String query = queryField.getText();
				// Backslashes must be escaped first; doing it after the quote step would double
				// the backslashes added there. For example, a"b becomes a\"b, but the reversed
				// order would give a\\"b.
				query = StringReplacer.replaceAll(query, "\\", "\\\\");
				query = StringReplacer.replaceAll(query, "\"", "\\\"");
				// For example, a/b becomes a\/b.
				query = StringReplacer.replaceAll(query, "/", "\\/");
				
				client.showProgress(Localizer.getText("KTextSearching"), this);
				client.searchMessages(query, this);
            }
        } else if(c == returnCommand)
            client.showScreen(returnScreen, true);
    }
    
    public final void onActivate() {
	}
    
    public final void onResponse(Exception ex, byte[] data, int cb) {
		// An exception with a null message is not treated as an error, so the switch still runs
		// and data may be null.
		if(ex != null && ex.getMessage() != null) {
			showMessage("" + ex.getMessage());
			return;
		}
		
		switch(cb) {
		case 1:
			client.dispatchDeferred(this, this);
			break;
			
		case 21:
			try {
				if(data != null) {
					// The results go under a folder node built from empty info and zero counts.
					FolderNode node = new FolderNode(new FolderItem(new FolderInfo("", "", ""), 0, 0, 0, false), null);
					MailListItem[] list = client.parseMessages(data, node);
					// This screen is passed so the message list can come back here.
					client.messageListScreen.showMessages(node, list, this);
					client.showScreen(client.messageListScreen, true);
				}
			} catch (Exception e) {
				// Parse and display failures show the generic error with the exception message
				// filled in.
				showMessage(Localizer.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
	}
}
