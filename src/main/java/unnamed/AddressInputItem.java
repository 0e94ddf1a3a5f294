package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Address field with its own menu commands, which it hands to its command listener.
 */
public final class AddressInputItem extends TextInputItem implements CommandListener {
    private CommandListener listener;

    public AddressInputItem(String label, String text) {
        // Addresses are limited to 500 characters.
        super(label, text, 500, (byte)1);
    }

    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Menu commands go to the listener set above; without one this throws a
        // NullPointerException.
        this.listener.commandAction(command, displayable);
    }

    /**
     * Opens the editor, as fire does.
     */
    public final void showDefault() {
        onTap();
    }
}
