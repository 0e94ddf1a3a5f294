/*
 * Lets the user type a problem report, choose whether to include a log, and send it. Send with
 * non-blank text shows a progress screen and passes the text, the checkbox state and this screen
 * to the client's sendFeedback, whose reply arrives through onResponse. Blank text only shows a
 * message. Back logs a cancel and returns to returnScreen. Other code must set returnScreen before
 * either command is used, and it must be an ItemCanvas for the thank-you message to be shown on
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class ReportProblemScreen extends ItemCanvas implements CommandListener, ResponseListener {
    private CYahooMailClient client;
    Displayable returnScreen;
    private Command sendCommand;
    private Command cancelCommand;
    private ActionButton sendButton;
    TextInputItem messageField;
    CheckBoxItem logField;
    
    public ReportProblemScreen(CYahooMailClient client) {
        super(Localizer.getText("KReportProblem"));
        this.client = client;
        
        sendCommand = new Command(Localizer.getText("KCmdSend"), Command.OK, 1);
        cancelCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 2);
        addCommand(sendCommand);
        addCommand(cancelCommand);
        
        messageField = new TextInputItem("", "", 480, (byte) 1);
        messageField.labelOnTop = false;
        messageField.rows = 4;
        messageField.setOwner(this);
        appendItem(messageField);
        
        logField = new CheckBoxItem(Localizer.getText("KIncludeLog"));
        logField.setOwner(this);
        appendItem(logField);
        
        sendButton = new ActionButton(sendCommand, null);
        appendItem(sendButton);
        
        setCommandListener(this);
    }
    
    public final void commandAction(Command c, Displayable d) {
        if(c == sendCommand) {
            // getText is checked for null before trim, so an unset field counts as empty, just
            // like one holding only spaces.
            if(messageField.getText() != null && messageField.getText().trim().length() != 0) {
                // The progress screen goes up before the request starts, with this screen passed
                // as the listener for the reply.
                client.showProgress(Localizer.getText("KSubmitReport"), this);
				client.sendFeedback(messageField.getText(), logField.checked, this);
            } else
                showMessage(Localizer.getText("KReportEmpty"));
        } else if(c == cancelCommand) {
        	// The cancel is logged with the checkbox state the user left, before leaving the
        	// screen.
        	StyledFont.logReportProblem("cancel", logField.checked);
			client.showScreen(returnScreen, true);
		}
	}
    
    public final void onActivate() {
	}
    
    /**
     * Callback 29 is logged before the error check, so both success and failure are recorded. An
     * exception, with or without a message, is shown instead of the thank-you message.
     */
    public final void onResponse(Exception ex, byte[] data, int cb) {
		switch(cb) {
		case 29:
			String action = (ex == null) ? "succ" : "fail";
			StyledFont.logReportProblem(action, logField.checked);
			break;
		}
		
		if(ex != null) {
			// Prefixing "" turns a null message into the text "null" instead of throwing.
			showMessage("" + ex.getMessage());
			return;
		}
		
		switch(cb) {
		case 29:
			// currentScreen is assigned directly instead of going through showScreen. The
			// thank-you text is then shown on returnScreen, which is cast to ItemCanvas.
			client.currentScreen = returnScreen;
			
			((ItemCanvas)returnScreen).showMessage(Localizer.getText("KTextThankyouFeedback"));
			break;
		}
	}
}
