/*
 * Listens for the commands of the full-screen TextBox that TextInputItem opens. On OK it copies
 * the edited text into the item, moves the caret to the end and calls the item's onEdited hook.
 * After any command, OK or not, it shows the item's canvas again, so cancelling leaves the item's
 * text as it was.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import main.CYahooMailClient;

final class TextBoxListener implements CommandListener
{
    private final Command okCommand;
    private final TextBox textBox;
    private final TextInputItem owner;
    
    TextBoxListener(final TextInputItem owner, final Command okCommand, final TextBox textBox) {
        this.owner = owner;
        this.okCommand = okCommand;
        this.textBox = textBox;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            this.owner.text = new StringBuffer(this.textBox.getString());
            this.owner.caretPosition = this.owner.text.length();
            this.owner.onEdited();
        }
        CYahooMailClient.display.setCurrent(this.owner.canvas);
    }
}
