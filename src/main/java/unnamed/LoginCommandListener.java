package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Answers the "check your account on the web" question after login errors 1213 and 1214.
 */
final class LoginCommandListener implements CommandListener {
    /**
     * The form shown again on Cancel, which also supplies the client that opens the browser.
     */
    private final LoginForm owner;
    private final Command okCommand;
    private final Command cancelCommand;

    LoginCommandListener(LoginForm owner, Command okCommand, Command cancelCommand) {
        this.owner = owner;
        this.okCommand = okCommand;
        this.cancelCommand = cancelCommand;
    }

    /**
     * OK opens the login host in the browser; Cancel or any other command returns to the login
     * form.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            // OK leaves the current screen as it is. Only the other branch shows the login form
            // again.
            this.owner.mailClient.openUrl("http://" + CYahooMailClient.loginServer);
        } else {
            CYahooMailClient.display.setCurrent(this.owner);
        }
    }
}
