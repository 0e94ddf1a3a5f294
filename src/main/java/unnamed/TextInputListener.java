/*
 * Handles the commands of a text entry screen for a CaptchaField. On OK, the entered string is
 * copied into a new buffer for the field, the caret is placed at its end, and onEdited is called.
 * On any command, the display returns to the field's canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import main.CYahooMailClient;

final class TextInputListener implements CommandListener {

    private final Command okCommand;
    private final TextField inputField;
    private final CaptchaField owner;

    TextInputListener(
      final CaptchaField owner,
      final Command okCommand,
      final TextField inputField) {
        this.owner = owner;
        this.okCommand = okCommand;
        this.inputField = inputField;
    }

    public final void commandAction(
      final Command command,
      final Displayable displayable) {
        if (command == this.okCommand) {
            this.owner.text = new StringBuffer(this.inputField.getString());
            this.owner.caretPosition = this.owner.text.length();
            this.owner.onEdited();
        }
        // Any other command therefore drops the typed text and returns without changing the field.
        CYahooMailClient.display.setCurrent(this.owner.canvas);
    }

}
