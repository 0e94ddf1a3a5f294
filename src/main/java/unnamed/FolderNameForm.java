/*
 * Collects a folder name to either create a new folder or rename the client's current folder, then
 * hands the trimmed name to the mail client. Both constructors build the same layout: a text field
 * capped at 50 characters, a button carrying the submit command, and OK and cancel soft commands,
 * with the form as its own listener. commandAction treats OK and the button alike. It rejects
 * empty names, names containing a forbidden character, and names clashing with an existing child
 * of the folder list or the reserved conversation folder. Otherwise it shows progress and calls
 * createFolder or renameFolder, depending on the constructor used; any other command logs a cancel
 * and returns to the folder list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

final class FolderNameForm extends ItemCanvas implements CommandListener {
    /**
     * Fired by the button item; commandAction handles it exactly like okCommand.
     */
    private Command submitCommand;
    private FolderListScreen folderScreen;
    private Command cancelCommand;
    private ActionButton submitItem;
    private TextInputItem folderNameField;
    private Command okCommand;
    private CYahooMailClient client;
    /**
     * Single-character strings; a name is rejected if any of them occurs anywhere in it, including
     * a newline.
     */
    private Vector forbiddenChars;
    /**
     * True only when the first constructor ran; decides between createFolder and renameFolder on
     * submit.
     */
    private boolean creating;
    /**
     * Read only when logging a cancel.
     */
    private String action;

    public final void onActivate() {
    }

    /**
     * Create mode: the name field starts empty and the OK command is labelled with the create
     * text.
     */
    public FolderNameForm(String action, String title, FolderListScreen folderScreen, CYahooMailClient client) {
        super(title);
        this.action = action;
        this.creating = true;
        this.client = client;
        this.folderScreen = folderScreen;

        this.cancelCommand = new Command(Localizer.getText("KCmdCancel"), Command.EXIT, 1);

        forbiddenChars = new Vector();
        forbiddenChars.addElement("@");
        forbiddenChars.addElement("?");
        forbiddenChars.addElement("/");
        forbiddenChars.addElement("#");
        forbiddenChars.addElement("*");
        forbiddenChars.addElement(";");
        forbiddenChars.addElement(":");
        forbiddenChars.addElement("\'");
        forbiddenChars.addElement("\"");
        forbiddenChars.addElement("\\");
        forbiddenChars.addElement("&");
        forbiddenChars.addElement("%");
        forbiddenChars.addElement(">");
        forbiddenChars.addElement("<");
        forbiddenChars.addElement("$");
        forbiddenChars.addElement("[");
        forbiddenChars.addElement("]");
        forbiddenChars.addElement("{");
        forbiddenChars.addElement("}");
        forbiddenChars.addElement("~");
        forbiddenChars.addElement("|");
        forbiddenChars.addElement("\n");


        this.setCommandListener(this);

        this.folderNameField = new TextInputItem(Localizer.getText("KTextFolderName"), "",
                50, (byte) 1);

        this.okCommand = new Command(Localizer.getText("KCmdCreate"),
                Command.OK, 1);

        // Only the create form sets labelOnTop; the rename constructor leaves it at its default.
        this.folderNameField.labelOnTop = true;

        // Reuses the form title as its label, so the button reads the same as the screen title.
        this.submitCommand = new Command(title, Command.OK, 1);

        this.submitItem = new ActionButton(submitCommand, this);

        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);

        this.appendItem(this.folderNameField);
        this.appendItem(this.submitItem);
    }

    /**
     * Rename mode, chosen by the extra byte argument: creating is false and the field is
     * pre-filled from the client's current folder.
     */
    public FolderNameForm(String action, String title, FolderListScreen folderScreen, CYahooMailClient client, byte renameMode) {
        super(title);
        this.action = action;
        this.creating = false;
        this.client = client;
        this.folderScreen = folderScreen;

        this.forbiddenChars = new Vector();
        this.forbiddenChars.addElement("@");
        this.forbiddenChars.addElement("?");
        this.forbiddenChars.addElement("/");
        this.forbiddenChars.addElement("#");
        this.forbiddenChars.addElement("*");
        this.forbiddenChars.addElement(";");
        this.forbiddenChars.addElement(":");
        this.forbiddenChars.addElement("\'");
        this.forbiddenChars.addElement("\"");
        this.forbiddenChars.addElement("\\");
        this.forbiddenChars.addElement("&");
        this.forbiddenChars.addElement("%");
        this.forbiddenChars.addElement(">");
        this.forbiddenChars.addElement("<");
        this.forbiddenChars.addElement("$");
        this.forbiddenChars.addElement("[");
        this.forbiddenChars.addElement("]");
        this.forbiddenChars.addElement("{");
        this.forbiddenChars.addElement("}");
        this.forbiddenChars.addElement("~");
        this.forbiddenChars.addElement("|");
        this.forbiddenChars.addElement("\n");

        this.cancelCommand = new Command(Localizer.getText("KCmdCancel"),
                Command.EXIT, 1);

        // the field starts with the current name of the folder being renamed
        this.folderNameField = new TextInputItem(Localizer.getText("KTextFolderName"),
                client.getCurrentFolder().info.folder.displayName, 50, (byte) 1);

        this.okCommand = new Command(Localizer.getText("KCmdRename"),
                Command.OK, 1);

        this.submitCommand = new Command(title, Command.OK, 1);
        this.submitItem = new ActionButton(submitCommand, this);


        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);

        this.appendItem(this.folderNameField);
        this.appendItem(this.submitItem);

        this.setCommandListener(this);
    }

    /**
     * valid starts false and becomes true only once the trimmed text is non-empty and free of
     * forbidden characters; every submit path returns early, so falling through means cancel.
     */
    public final void commandAction(Command c, Displayable d) {
        boolean valid = false;
        boolean nameExists = false;

        if (c == this.okCommand || c == this.submitCommand) {
            // The text is trimmed first, so input of only spaces counts as empty and gets the
            // cannot-be-empty message.
            if (!this.folderNameField.getText().trim().equals("")) {
                valid = true;

                FolderNode[] folders;

                String folderName = this.folderNameField.getText().trim();
                int k;

                // cleared as soon as the name contains a forbidden character
                for (k = 0; k < this.forbiddenChars.size(); k++)
                    if (folderName.indexOf((String) this.forbiddenChars
                            .elementAt(k)) >= 0) {
                        valid = false;
                        break;
                    }

                // This check runs even when valid is already false, and a clash is reported first:
                // "a/b" matching no folder shows the invalid-name message, but if a folder named
                // "a/b" exists the user sees the folder-exists message instead.
                nameExists = false;
                folders = folderScreen.folders.children;

                // Case-insensitive against both the display name and the alternate name, so
                // "inbox" clashes with a folder shown as "Inbox".
                for (k = 0; k < folders.length; k++) {
                    if (folders[k].info.folder.displayName.equalsIgnoreCase(folderName)
                            || folders[k].info.folder.altName.equalsIgnoreCase(folderName)) {
                        nameExists = true;
                        break;
                    }
                }
                // Unlike the sibling check, these reserved names are compared case-sensitively, so
                // "conversations" passes this test.
                if (folderName.equals("Conversations")
                        || folderName.equals(Localizer
                        .getText("KTextConversation")))
                    nameExists = true;

                if (nameExists) {
                    showMessage(Localizer.getText("KTextFolderExist"));
                    return;
                }
                // A request that throws while being started is reported with the generic error
                // text, formatted with the exception message.
                if (valid) {
                    if (creating) {
                        try {
                            this.client.showProgress(Localizer
                                    .getText("KTextCreatingFolder"), this);
                            // Re-reads and trims the field; this yields the same string that was
                            // validated as folderName.
                            this.client.createFolder(this.folderNameField
                                    .getText().trim(), folderScreen);

                            return;
                        } catch (Exception e) {
                            showMessage(Localizer.format("KTextGenericError",
                                    new Object[]{e.getMessage()}));

                            return;
                        }
                    } else {
                        try {
                            this.client.showProgress(Localizer
                                    .getText("KTextRenamingFolder"), this);
                            // Uses the id of the client's current folder, the same folder whose
                            // name pre-filled the field.
                            this.client.renameFolder(this.client.getCurrentFolder().info.folder.folderId,
                                    this.folderNameField.getText().trim(), folderScreen);

                            return;
                        } catch (Exception e) {
                            showMessage(Localizer.format("KTextGenericError",
                                    new Object[]{e.getMessage()}));

                            return;
                        }
                    }
                } else {
                    showMessage(Localizer.getText("KTextInvalidFolderName"));
                    return;
                }
            } else {
                showMessage(Localizer.getText("KTextFolderCantEmpty"));

                return;
            }
        }

        // Reached only for commands other than OK and submit, which in practice means the cancel
        // command.
        StyledFont.logFolderManagement("cancel", action);
        this.client.showScreen(this.folderScreen, true);
    }
}
