/*
 * Shows a contact tree on a checkable list and copies the checked names into a compose field.
 * showContacts must run first: it rebuilds the list from the children of the given CheckableItem
 * and keeps that item, and commandAction and clearSelection then read those same children.
 * returnTo and pickTarget are only read in this file and are never assigned here. The Add command
 * merges the checked names into the current field text, skips names already listed, writes the
 * result back, clears the checks and opens the compose screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Lists contacts with check boxes and appends the checked account names to the To, Cc or Bcc field
 * of the compose screen, chosen by pickTarget.
 */
public final class ContactListScreen extends ItemCanvas implements
        CommandListener {

    private CYahooMailClient client;
    private CheckableItem contacts;
    private TextItem noContactItem;
    private Command addCommand;
    private Command backCommand;

    /**
     * The screen shown again on Back, without changing the compose fields or the check marks.
     */
    Displayable returnTo;
    // Target field of the compose screen: 0 = To, 1 = Cc, 2 = Bcc
    int pickTarget;

    public ContactListScreen(final CYahooMailClient client) {
        super(Localizer.getText("KTextContactList"));

        this.client = client;
        this.noContactItem = new TextItem(Localizer.getText("KTextNoContact"),
                1);

        this.addCommand = new Command(Localizer.getText("KCmdAdd"),
                Command.OK,
                1);

        this.backCommand = new Command(Localizer.getText("KCmdBack"),
                Command.BACK,
                1);

        setCommandListener(this);

        addCommand(this.addCommand);
        addCommand(this.backCommand);
    }

    public final void onActivate() {

    }

    public final void commandAction(
            final Command command,
            final Displayable displayable) {
        if (command == this.backCommand) {
            this.client.showScreen(this.returnTo, true);
        } else if (command == this.addCommand
                   && this.contacts.children != null
                   && this.contacts.children.length > 0) {
            // At least one contact must be checked; otherwise only a message is shown and no
            // compose field is touched.
            boolean checked = false;
            for (int i = 0; i < this.contacts.children.length; i++) {
                if (this.contacts.children[i].isChecked()) {
                    checked = true;
                    break;
                }
            }
            if (checked) {
                // When pickTarget is outside 0 to 2, lastText stays empty and no field is written,
                // but the checks are still cleared and the compose screen is shown.
                String lastText = "";
                if (this.pickTarget == 0) {
                    lastText = this.client.composeScreen.toField.getText();
                } else if (this.pickTarget == 1) {
                    lastText = this.client.composeScreen.ccField.getText();
                } else if (this.pickTarget == 2) {
                    lastText = this.client.composeScreen.bccField.getText();
                }
                for (int i = 0; i < this.contacts.children.length; i++) {
                    // A name already in the field as one of its comma-separated entries is not
                    // added again; one inside a longer address is.
                    if (this.contacts.children[i].isChecked()
                            && !listsAddress(lastText, this.contacts.children[i]
                            .info.key)) {
                        lastText +=  ", "
                                + this.contacts.children[i].info.key;
                    }
                }

                // Each new name is added as ", name", so a field that started empty ends with a
                // leading ", ". For example, an empty field with a and b checked gives ", a, b",
                // which becomes "a, b". A field holding "x" gives "x, a, b", which is left as it
                // is.
                if (lastText.length() > 0 && lastText.startsWith(",")) {
                    lastText = lastText.substring(2);
                }
                // set text
                if (this.pickTarget == 0) {
                    this.client.composeScreen.toField.setText(lastText);
                } else if (this.pickTarget == 1) {
                    this.client.composeScreen.ccField.setText(lastText);
                } else if (this.pickTarget == 2) {
                    this.client.composeScreen.bccField.setText(lastText);
                }
                // The checks are cleared so that the next visit to this screen starts with nothing
                // selected.
                clearSelection();
                this.client.showScreen(this.client.composeScreen, true);
            } else {
                showMessage(Localizer.getText("KTextNoContactSelected"));
            }
        }
    }

    // Whether one of the comma-separated entries of the text is this address.
    private static boolean listsAddress(final String text, final String address) {
        // The text is split on commas and each entry is trimmed, so "a, b" yields "a" and "b". The
        // match is exact and case-sensitive.
        final String[] entries = StringUtil.split(text, ",");
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].trim().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the children kept by showContacts. In commandAction it is only reached after those
     * children have been checked to be non-null.
     */
    private void clearSelection() {
        for (int i = 0; i < this.contacts.children.length; i++) {
            if (this.contacts.children[i].isChecked()) {
                this.contacts.children[i].uncheck();
            }
        }
    }

    public final void showContacts(final CheckableItem contacts) {
        System.gc();
        // The list is emptied first, so no items from an earlier call stay on screen.
        reset();

        if (contacts.children != null) {
            for (int i = 0; i < contacts.children.length; i++) {
                appendItem(contacts.children[i]);
            }
        }
        this.contacts = contacts;
        focusItem(0);

        // An empty list gets the "no contact" text so the screen is not blank. When contacts do
        // exist and the first item is a TextItem, that item is removed.
        if (this.items == null || this.items.size == 0) {
            appendItem(this.noContactItem);
        } else if (this.items.head.item instanceof TextItem
                   && this.contacts.children != null
                   && this.contacts.children.length > 0) {
            removeItem(0);
        }
    }

}
