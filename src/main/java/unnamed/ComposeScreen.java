/*
 * Drives a mail composition canvas with To, optional Cc and Bcc, Subject, an attachment summary
 * row, a body, and Send and Save buttons, held in an item list whose positions other methods rely
 * on. populate or openDraft must run before the screen is used, because they fill the fields and
 * capture the folder, message and return screen that later commands and replies read.
 * commandAction validates the input and then sends, saves a server draft or stores a local draft;
 * a send with attachments first uploads each part in turn. onResponse receives the client's
 * replies by request code. It chains the uploads, updates and persists the sent and draft folder
 * lists, and returns to the saved screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Serves as its own CommandListener for the canvas, the address fields, the buttons and the
 * confirmation dialogs, and as the ResponseListener for every client request it starts. Both entry
 * points therefore dispatch on the identity of the Command or on the request code.
 */
public final class ComposeScreen extends ItemCanvas implements CommandListener, ResponseListener {
    private CYahooMailClient client;
    private Command sendCommand;
    private Command returnCommand;
    private Command saveCommand;
    private Command addressBookCommand;
    private Command editToCommand;
    private Command confirmSendYesCommand;
    private Command confirmSendNoCommand;
    private Command confirmBackYesCommand;
    private Command confirmBackNoCommand;
    private Command addAttachmentCommand;
    private Command addCcBccCommand;
    private Command hideCcBccCommand;
    private Command addCcAddressBookCommand;
    private Command editCcCommand;
    private Command addBccAddressBookCommand;
    private Command editBccCommand;
    private Command saveLocalCommand;
    /**
     * Send, save and buildMessage read the Cc and Bcc text whether or not those rows are currently
     * in the item list, so hiding them keeps their text in use until populate clears it.
     */
    public AddressInputItem toField;
    public AddressInputItem ccField;
    public AddressInputItem bccField;
    private TextInputItem subjectField;
    private TextInputItem bodyField;
    private TextInputItem attachmentField;
    /**
     * The buttons reuse sendCommand and saveCommand, so pressing one enters the same commandAction
     * branch as the matching menu entry.
     */
    private ActionButton sendButton;
    private ActionButton saveButton;
    /**
     * isReply chooses the reply path in onResponse code 5. fromDraft, together with the folder
     * being the server draft folder, chooses the path that deletes the old draft.
     */
    private boolean isReply;
    private boolean fromDraft;
    /**
     * Screen shown after cancel, send or save. onResponse code 5 replaces it with the folder
     * screen when the local drafts folder is removed, and the notices cast it to ItemCanvas.
     */
    private Displayable returnScreen;
    /**
     * folder and message start as the client's current ones in populate, and openDraft overrides
     * them. The server-save reply may replace message with a newly built draft.
     */
    private FolderNode folder;
    private MailListItem message;
    /**
     * Created lazily by whichever path first needs it, and reset to null by populate.
     * refreshAttachmentField dereferences it, so every caller creates it first.
     */
    private AddAttachmentForm attachments;
    private ListNode attachmentCursor;
    private ListNode ccToggleSlot; // menu slot showing either the add or the hide Cc/Bcc command
    /**
     * Snapshot of the attachment form's items, taken on send, save or local save. The upload chain
     * walks it with attachmentIndex, buildMessage appends it after the body part, and
     * saveAttachmentRecord writes one entry per element.
     */
    private Vector attachmentParts;
    /**
     * Index of the part whose upload reply is awaited. It is reset to 0 before the first upload
     * and advanced in onResponse code 13.
     */
    private int attachmentIndex;
    /**
     * Last part passed to addAttachment; populate clears it.
     */
    private AttachmentItem pendingPart;
    /**
     * Tag passed to every logCompose call, both the cancel log in commandAction and the send
     * outcome log in onResponse.
     */
    public String logTag;

    /**
     * Builds every field and command once; populate later changes only the text and which rows are
     * present. Rows are appended as To, Subject, body, Send, Save, so Subject is at index 1 until
     * Cc and Bcc are inserted at 1 and 2.
     */
    public ComposeScreen(final CYahooMailClient midlet) {
        super(Localizer.getText("KTextCompose"));
        this.client = midlet;
        this.isReply = false;
        this.returnScreen = null;
        this.attachmentParts = new Vector();
        this.attachmentIndex = 0;
        // Finds the longest of the five field labels by character count. A later label replaces
        // the current one only when it is strictly longer, so a tie keeps the earlier label.
        // Example: lengths 2, 2, 3, 7, 10 make the attachment label win. Every labelled field then
        // receives this same string through setHint.
        String longestLabel = Localizer.getText("KTextTo");
        if (Localizer.getText("KTextCC").length() > longestLabel.length()) {
            longestLabel = Localizer.getText("KTextCC");
        }
        if (Localizer.getText("KTextBCC").length() > longestLabel.length()) {
            longestLabel = Localizer.getText("KTextBCC");
        }
        if (Localizer.getText("KTextSubject").length() > longestLabel.length()) {
            longestLabel = Localizer.getText("KTextSubject");
        }
        if (Localizer.getText("KTextAttachment").length() > longestLabel.length()) {
            longestLabel = Localizer.getText("KTextAttachment");
        }
        this.toField = new AddressInputItem(Localizer.getText("KTextTo"), "");
        this.toField.labelOnTop = false;
        this.toField.setHint(longestLabel);
        this.toField.addCommand(this.addressBookCommand);
        this.toField.addCommand(this.editToCommand);
        this.toField.setCommandListener(this);
        this.addCcAddressBookCommand = new Command(Localizer.getText("KCmdAddAddressBook"), Command.SCREEN, 1);
        this.editCcCommand = new Command(Localizer.getText("KCmdEdit"), Command.SCREEN, 1);
        this.addBccAddressBookCommand = new Command(Localizer.getText("KCmdAddAddressBook"), Command.SCREEN, 1);
        this.editBccCommand = new Command(Localizer.getText("KCmdEdit"), Command.SCREEN, 1);
        (this.ccField = new AddressInputItem(Localizer.getText("KTextCC"), "")).setOwner(this);
        this.ccField.labelOnTop = false;
        this.ccField.setHint(longestLabel);
        this.ccField.addCommand(this.addCcAddressBookCommand);
        this.ccField.addCommand(this.editCcCommand);
        this.ccField.setCommandListener(this);
        (this.bccField = new AddressInputItem(Localizer.getText("KTextBCC"), "")).setOwner(this);
        this.bccField.labelOnTop = false;
        this.bccField.setHint(longestLabel);
        this.bccField.addCommand(this.addBccAddressBookCommand);
        this.bccField.addCommand(this.editBccCommand);
        this.bccField.setCommandListener(this);
        (this.subjectField = new TextInputItem(Localizer.getText("KTextSubject"), "", 200, (byte) 1)).labelOnTop = false;
        this.subjectField.setHint(longestLabel);
        (this.attachmentField = new TextInputItem(Localizer.getText("KTextAttachment"), "", 200, (byte) 5)).labelOnTop = false;
        this.attachmentField.setOwner(this);
        this.attachmentField.setHint(longestLabel);
        (this.bodyField = new TextInputItem("", "", 2048, (byte) 6)).labelOnTop = false;
        this.setCommandListener(this);
        this.addCcBccCommand = new Command(Localizer.getText("KCmdAddCCBCC"), Command.SCREEN, 1);
        this.hideCcBccCommand = new Command(Localizer.getText("KCmdHideCCBCC"), Command.SCREEN, 1);
        this.addAttachmentCommand = new Command(Localizer.getText("KCmdAddAttachment"), Command.SCREEN, 1);
        this.sendCommand = new Command(Localizer.getText("KCmdSend"), Command.SCREEN, 1);
        this.saveCommand = new Command(Localizer.getText("KCmdSave"), Command.SCREEN, 1);
        this.saveLocalCommand = new Command(Localizer.getText("KCmdSaveLocal"), Command.SCREEN, 1);
        this.returnCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 1);
        this.addressBookCommand = new Command(Localizer.getText("KCmdAddAddressBook"), Command.SCREEN, 1);
        this.editToCommand = new Command(Localizer.getText("KCmdEdit"), Command.SCREEN, 1);
        // The Yes and No pairs for the back dialog and the send dialog are separate objects,
        // because commandAction distinguishes them only by identity. Each No is of EXIT type.
        this.confirmBackYesCommand = new Command(Localizer.getText("KCmdYes"), Command.SCREEN, 2);
        this.confirmBackNoCommand = new Command(Localizer.getText("KCmdNo"), Command.EXIT, 2);
        this.confirmSendYesCommand = new Command(Localizer.getText("KCmdYes"), Command.SCREEN, 2);
        this.confirmSendNoCommand = new Command(Localizer.getText("KCmdNo"), Command.EXIT, 2);
        this.sendButton = new ActionButton(this.sendCommand, this);
        this.saveButton = new ActionButton(this.saveCommand, this);
        // The node at the menu tail right after this first addCommand becomes ccToggleSlot. It
        // must be read at exactly this point, because reading the tail later would capture another
        // entry such as Back. populate and the Cc/Bcc commands then swap its item in place.
        this.addCommand(this.addAttachmentCommand);
        this.ccToggleSlot = this.menuCommands.tail;
        this.addCommand(this.addAttachmentCommand);
        this.addCommand(this.sendCommand);
        this.addCommand(this.saveCommand);
        this.addCommand(this.saveLocalCommand);
        this.addCommand(this.returnCommand);
        this.toField.addCommand(this.addressBookCommand);
        this.toField.addCommand(this.editToCommand);
        this.toField.setCommandListener(this);
        // This append order fixes the indices used elsewhere. With Cc hidden, To is at 0, Subject
        // at 1 and body at 2. Inserting Cc and Bcc at 1 and 2 shifts Subject to 3.
        this.appendItem(this.toField);
        this.appendItem(this.subjectField);
        // node of the subject field; the attachment field is shown right after it
        this.attachmentCursor = this.items.tail;
        this.appendItem(this.bodyField);
        this.appendItem(this.sendButton);
        this.appendItem(this.saveButton);
    }

    /**
     * Replaces the body text and puts the caret back at position 0, so editing starts at the top
     * instead of after the inserted text.
     */
    public final void setBody(final String text) {
        this.bodyField.setText(text);
        this.bodyField.caretPosition = 0;
    }

    public final void populate(final String toAddr, final String ccAddr, final String bccAddr, final String subject, final boolean isReply, final Displayable returnScreen, final boolean fromDraft) {
        this.pendingPart = null;
        this.attachmentParts.removeAllElements();
        // Captures the client's current folder and message. onResponse later compares folder with
        // the draft and local draft folders, and the save path may pass the message's id.
        this.folder = this.client.getCurrentFolder();
        this.message = this.client.getCurrentMessage();
        this.returnScreen = returnScreen;
        this.isReply = isReply;
        this.fromDraft = fromDraft;
        this.bodyField.setText("");
        this.toField.setText(toAddr);
        this.ccField.setText("");
        this.bccField.setText("");
        this.subjectField.setText(subject);
        this.attachments = null;
        this.attachmentField.setText("");
        this.items.remove(this.ccField);
        this.items.remove(this.bccField);
        this.items.remove(this.attachmentField);
        // null and empty strings are treated alike for both Cc and Bcc.
        if ((ccAddr != null && ccAddr.length() != 0) || (bccAddr != null && bccAddr.length() != 0)) {
            this.ccToggleSlot.item = this.hideCcBccCommand;
            this.ccField.setText(ccAddr);
            this.bccField.setText(bccAddr);
            this.insertItem(1, this.ccField);
            this.insertItem(2, this.bccField);
        } else {
            this.ccToggleSlot.item = this.addCcBccCommand;
        }
        this.focusItem(0);
    }

    /**
     * Opens an existing draft. populate first resets everything with fromDraft true, and folder
     * and message are then replaced by the given ones, because populate took the client's current
     * values. Attachments come from two sources: the message's own attachment parts and, when it
     * exists, a record store written by saveAttachmentRecord.
     */
    public final void openDraft(final FolderNode folder, final MailListItem message, final String toAddr, final String ccAddr, final String bccAddr, final String subject, final Displayable returnScreen) {
        this.populate(toAddr, ccAddr, bccAddr, subject, false, returnScreen, true);
        this.folder = folder;
        this.message = message;
        this.loadAttachments(message);
        // The store name is att_ plus the last 20 characters of messageId, so an id shorter than
        // 20 characters makes substring throw. Example: a 26-character id uses characters 6 to 25.
        if (RecordStoreQueue.storeExists("att_" + this.message.messageId.substring(this.message.messageId.length() - 20))) {
            RecordStoreQueue recordStore = null;
            RecordInputStream input = null;
            // loadAttachments may already have created the form, so it is created only if still
            // null, which keeps parts already added.
            if (this.attachments == null) {
                (this.attachments = new AddAttachmentForm(this.client)).setParentScreen(this);
            }
            try {
                recordStore = RecordStoreQueue.open("att_" + this.message.messageId.substring(this.message.messageId.length() - 20), false);
                input = recordStore.readInput();
                // reads entries until the end of the stream ends the loop with an exception
                while (true) {
                    final String entry = input.readUTF();
                    final AttachmentItem attachmentItem = new AttachmentItem();
                    if (entry.indexOf("message://") == 0) {
                        attachmentItem.recordKey = entry;
                        attachmentItem.fileName = entry;
                    } else {
                        attachmentItem.contentId = "";
                        attachmentItem.fileName = entry.substring(entry.lastIndexOf(47) + 1);
                        attachmentItem.filePath = entry;
                        final String extension = entry.substring(entry.length() - 3).toLowerCase();
                        if (extension.compareTo("txt") == 0) {
                            attachmentItem.mainType = "text";
                            attachmentItem.subType = "plain";
                        } else if (extension.compareTo("jpg") == 0 || extension.compareTo("gif") == 0 || extension.compareTo("png") == 0) {
                            attachmentItem.mainType = "image";
                            if (extension.compareTo("jpg") == 0) {
                                attachmentItem.subType = "jpeg";
                            } else {
                                attachmentItem.subType = extension;
                            }
                        } else {
                            attachmentItem.mainType = "application";
                            attachmentItem.subType = "octet-stream";
                        }
                    }
                    this.attachments.appendAttachment(attachmentItem);
                }
            }
            catch (Exception ex) {}
            finally {
                // Each close sits in its own try, so a failure or a null stream left by an earlier
                // exception does not stop the store from being closed.
                try {
                    input.close();
                }
                catch (Exception e) {}
                try {
                    recordStore.close();
                }
                catch (Exception e) {}
            }
            // Runs even when reading stopped partway, so every entry read before the exception is
            // listed.
            this.refreshAttachmentField();
        }
        this.focusItem(0);
    }

    public final void onActivate() {
    }

    /**
     * Adds only parts that have a non-empty fileName and a disposition equal to attachment,
     * ignoring case, so inline parts and the body are skipped. The row is refreshed once at the
     * end, and only when at least one part matched, so a message without attachments creates no
     * form. The argument must be non-null.
     */
    public final void loadAttachments(final MailListItem mailListItem) {
        if (mailListItem.parts != null) {
            boolean found = false;
            for (int i = 0; i < mailListItem.parts.length; ++i) {
                if (mailListItem.parts[i].fileName != null && mailListItem.parts[i].fileName.length() > 0 && mailListItem.parts[i].disposition != null && mailListItem.parts[i].disposition.toLowerCase().compareTo("attachment") == 0) {
                    if (this.attachments == null) {
                        (this.attachments = new AddAttachmentForm(this.client)).setParentScreen(this);
                    }
                    this.attachments.appendAttachment(mailListItem.parts[i]);
                    found = true;
                }
            }
            if (found) {
                this.refreshAttachmentField();
            }
        }
    }

    /**
     * Appends one part to the form, creating the form if needed, and shows the updated attachment
     * row right away.
     */
    public final void addAttachment(final AttachmentItem pendingPart) {
        this.pendingPart = pendingPart;
        if (this.attachments == null) {
            (this.attachments = new AddAttachmentForm(this.client)).setParentScreen(this);
        }
        this.attachments.appendAttachment(this.pendingPart);
        this.refreshAttachmentField();
    }

    /**
     * Every time focus lands on the body, the caret returns to position 0.
     */
    public final void onFocusChanged() {
        if (this.getFocusedItem() == this.bodyField) {
            this.bodyField.caretPosition = 0;
        }
    }

    /**
     * Deletes the locally stored attachment list for the current message, using the same store
     * name openDraft reads. Nothing happens when there is no message.
     */
    private void deleteDraftRecord() {
        if (this.message != null && RecordStoreQueue.storeExists("att_" + this.message.messageId.substring(this.message.messageId.length() - 20))) {
            RecordStoreQueue.deleteStores("att_" + this.message.messageId.substring(this.message.messageId.length() - 20));
        }
    }

    /**
     * Writes one UTF entry per element of attachmentParts: the recordKey when set, otherwise the
     * file path, in the form openDraft reads back. The old store is deleted first so that entries
     * from an earlier save do not remain. When there is no message or the list is empty, nothing
     * is written or deleted, so any existing store stays.
     */
    private void saveAttachmentRecord() {
        if (this.message != null && this.attachmentParts != null && this.attachmentParts.size() > 0) {
            this.deleteDraftRecord();
            RecordStoreQueue recordStore = null;
            RecordOutputStream writer = null;
            try {
                recordStore = RecordStoreQueue.open("att_" + this.message.messageId.substring(this.message.messageId.length() - 20), true);
                writer = recordStore.openWriter();
                for (int i = 0; i < this.attachmentParts.size(); ++i) {
                    final AttachmentItem attachmentItem = (AttachmentItem) this.attachmentParts.elementAt(i);
                    if (attachmentItem.recordKey != null) {
                        writer.writeUTF(attachmentItem.recordKey);
                    }
                    else {
                        writer.writeUTF(attachmentItem.filePath);
                    }
                }
                // Any exception ends the writing silently; the finally block then closes the
                // writer and the store independently.
                writer.flush();
            }
            catch (Exception ex) {}
            finally {
                try {
                    writer.close();
                }
                catch (Exception e) {}
                try {
                    recordStore.close();
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Every command goes through deferCommand first, and when it returns false the command is not
     * handled now.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (!this.client.deferCommand(command, this)) {
            return;
        }
        if (command == this.sendCommand) {
            boolean valid = false;
            if (this.toField.getText().length() > 0 && this.toField.getText().indexOf("@") >= 0 && this.toField.getText().indexOf("@") < this.toField.getText().lastIndexOf(46)) {
                if (this.ccField.getText().length() > 0) {
                    if (this.ccField.getText().indexOf("@") >= 0 && this.ccField.getText().indexOf("@") < this.ccField.getText().lastIndexOf(46)) {
                        if (this.bccField.getText().length() <= 0) {
                            valid = true;
                        }
                        else if (this.bccField.getText().indexOf("@") >= 0 && this.bccField.getText().indexOf("@") < this.bccField.getText().lastIndexOf(46)) {
                            valid = true;
                        }
                    }
                }
                else if (this.bccField.getText().length() <= 0 || (this.bccField.getText().indexOf("@") >= 0 && this.bccField.getText().indexOf("@") < this.bccField.getText().lastIndexOf(46))) {
                    valid = true;
                }
            }
            if (!valid) {
                this.showMessage(Localizer.getText("KTextMalformedTo"));
                return;
            }
            // An empty subject does not block sending. It raises a Yes/No dialog, and Yes reaches
            // the confirmSendYesCommand branch, which repeats the send without this check.
            if (this.subjectField.getText().length() == 0) {
                (this.showMessageWithCommands(Localizer.getText("KTextNoSubjectNotice"), this.confirmSendYesCommand, this.confirmSendNoCommand)).setCommandListener(this);
                return;
            }
            try {
                this.client.showProgress(Localizer.getText("KTextSendingMessage"), this);
                // Real attachments exist when the form's list is non-empty and its head is not
                // placeholderItem. The list is then copied into attachmentParts and only the first
                // upload starts; onResponse code 13 uploads the rest and sends after the last
                // reply.
                if (this.attachments != null && this.attachments.items.size > 0 && this.attachments.items.head.item != this.attachments.placeholderItem) {
                    ListNode node = this.attachments.items.head;
                    this.attachmentIndex = 0;
                    this.attachmentParts.removeAllElements();
                    while (node != null) {
                        this.attachmentParts.addElement(node.item);
                        node = node.next;
                    }
                    this.client.uploadAttachment((AttachmentItem) this.attachmentParts.elementAt(this.attachmentIndex), this);
                }
                else {
                    final String[] toNames = StringUtil.split(StringReplacer.replaceAll(this.toField.getText(), ";", ","), ",");
                    final MailCache[] to = new MailCache[toNames.length];
                    for (int i = 0; i < toNames.length; ++i) {
                        to[i] = new MailCache(toNames[i].trim(), null);
                    }
                    MailCache[] cc = null;
                    if (this.ccField.getText().length() > 0) {
                        final String[] ccNames = StringUtil.split(StringReplacer.replaceAll(this.ccField.getText(), ";", ","), ",");
                        cc = new MailCache[ccNames.length];
                        for (int i = 0; i < ccNames.length; ++i) {
                            cc[i] = new MailCache(ccNames[i].trim(), null);
                        }
                    }
                    MailCache[] bcc = null;
                    if (this.bccField.getText().length() > 0) {
                        final String[] bccNames = StringUtil.split(StringReplacer.replaceAll(this.bccField.getText(), ";", ","), ",");
                        bcc = new MailCache[bccNames.length];
                        for (int i = 0; i < bccNames.length; ++i) {
                            bcc[i] = new MailCache(bccNames[i].trim(), null);
                        }
                    }
                    this.client.sendMessage(new MailCache(CYahooMailClient.getFromAddress(this.client), null), to, cc, bcc, this.subjectField.getText(), this.bodyField.getText(), this);
                }
            }
            catch (Exception ex) {
                // Joining with an empty string turns a null exception message into the text null
                // before it is shown.
                this.showMessage("" + ex.getMessage());
            }
            return;
        }
        // Save uses the same address check as send but no subject check, and it never uploads. It
        // only snapshots the attachments into attachmentParts, so that the save reply can record
        // their keys or paths locally.
        if (command == this.saveCommand) {
            boolean valid = false;
            if (this.toField.getText().length() > 0 && this.toField.getText().indexOf("@") >= 0 && this.toField.getText().indexOf("@") < this.toField.getText().lastIndexOf(46)) {
                if (this.ccField.getText().length() > 0) {
                    if (this.ccField.getText().indexOf("@") >= 0 && this.ccField.getText().indexOf("@") < this.ccField.getText().lastIndexOf(46)) {
                        if (this.bccField.getText().length() <= 0) {
                            valid = true;
                        }
                        else if (this.bccField.getText().indexOf("@") >= 0 && this.bccField.getText().indexOf("@") < this.bccField.getText().lastIndexOf(46)) {
                            valid = true;
                        }
                    }
                }
                else if (this.bccField.getText().length() <= 0 || (this.bccField.getText().indexOf("@") >= 0 && this.bccField.getText().indexOf("@") < this.bccField.getText().lastIndexOf(46))) {
                    valid = true;
                }
            }
            if (!valid) {
                this.showMessage(Localizer.getText("KTextMalformedTo"));
                return;
            }
            try {
                this.client.showProgress(Localizer.getText("KTextSavingMessage"), this);
                if (this.attachments != null && this.attachments.items.size > 0 && this.attachments.items.head.item != this.attachments.placeholderItem) {
                    ListNode node = this.attachments.items.head;
                    this.attachmentParts.removeAllElements();
                    while (node != null) {
                        this.attachmentParts.addElement(node.item);
                        node = node.next;
                    }
                }
                final String[] toNames = StringUtil.split(StringReplacer.replaceAll(this.toField.getText(), ";", ","), ",");
                final MailCache[] to = new MailCache[toNames.length];
                for (int i = 0; i < toNames.length; ++i) {
                    to[i] = new MailCache(toNames[i].trim(), null);
                }
                MailCache[] cc = null;
                if (this.ccField.getText().length() > 0) {
                    final String[] ccNames = StringUtil.split(StringReplacer.replaceAll(this.ccField.getText(), ";", ","), ",");
                    cc = new MailCache[ccNames.length];
                    for (int i = 0; i < ccNames.length; ++i) {
                        cc[i] = new MailCache(ccNames[i].trim(), null);
                    }
                }
                MailCache[] bcc = null;
                if (this.bccField.getText().length() > 0) {
                    final String[] bccNames = StringUtil.split(StringReplacer.replaceAll(this.bccField.getText(), ";", ","), ",");
                    bcc = new MailCache[bccNames.length];
                    for (int i = 0; i < bccNames.length; ++i) {
                        bcc[i] = new MailCache(bccNames[i].trim(), null);
                    }
                }
                // The existing id is passed only when the message came from the server draft
                // folder, so that draft is replaced. Any other origin, or a null folder list,
                // passes null and creates a new draft.
                if (this.folder != null && this.client.folderList != null && this.message != null && this.folder == this.client.folderList.children[CYahooMailClient.draftIndex]) {
                    this.client.saveDraft(this.message.messageId, new MailCache(CYahooMailClient.getFromAddress(this.client), null), to, cc, bcc, this.subjectField.getText(), this.bodyField.getText(), this);
                }
                else {
                    this.client.saveDraft(null, new MailCache(CYahooMailClient.getFromAddress(this.client), null), to, cc, bcc, this.subjectField.getText(), this.bodyField.getText(), this);
                }
            }
            catch (Exception e) {
                this.showMessage("" + e.getMessage());
            }
            return;
        }
        if (command == this.returnCommand) {
            // Back always logs a cancel first. It then asks for confirmation when the To, Subject,
            // body or attachment text is non-empty; Cc and Bcc are not part of that test.
            StyledFont.logCompose("cancel", this.logTag);
            if (this.toField.getText().length() > 0 || this.subjectField.getText().length() > 0 || this.bodyField.getText().length() > 0 || this.attachmentField.getText().length() > 0) {
                (this.showMessageWithCommands(Localizer.getText("KTextBackConfirmation"), this.confirmBackYesCommand, this.confirmBackNoCommand)).setCommandListener(this);
                return;
            }
            // With nothing typed, the focused text field is left through traverseOut before the
            // screen switches.
            if (this.getFocusedItem() instanceof TextInputItem) {
                ((TextInputItem) this.getFocusedItem()).traverseOut();
            }
            this.client.showScreen(this.returnScreen, true);
            return;
        }
        else {
            // The address-book commands all open the shared search form, passing 0 here, 1 for Cc
            // and 2 for Bcc as the second argument.
            if (command == this.addressBookCommand) {
                this.client.showScreen(this.client.textSearchForm, true);
                this.client.textSearchForm.show(this, 0);
                return;
            }
            // Creates the attachment form on first use and shows it with this screen set as its
            // parent.
            if (command == this.addAttachmentCommand) {
                if (this.attachments == null) {
                    (this.attachments = new AddAttachmentForm(this.client)).setParentScreen(this);
                }
                this.client.showScreen(this.attachments, true);
                return;
            }
            // Yes on the back dialog calls this method again with saveCommand, so the save
            // validation applies; a malformed address shows an error instead of leaving.
            if (command == this.confirmBackYesCommand) {
                this.commandAction(this.saveCommand, displayable);
                return;
            }
            if (command == this.confirmBackNoCommand) {
                this.client.showScreen(this.returnScreen, true);
                return;
            }
            if (command == this.editToCommand) {
                this.toField.showDefault();
                return;
            }
            // While they are shown, Cc and Bcc always sit at indices 1 and 2.
            if (command == this.addCcBccCommand) {
                this.ccToggleSlot.item = this.hideCcBccCommand;
                this.insertItem(1, this.ccField);
                this.insertItem(2, this.bccField);
                this.repaintAsync();
                return;
            }
            if (command == this.hideCcBccCommand) {
                this.ccToggleSlot.item = this.addCcBccCommand;
                // Index 2 is removed before index 1. Removing 1 first would shift Bcc to 1, and
                // the second call would then remove Subject.
                this.removeItem(2);
                this.removeItem(1);
                this.repaintAsync();
                return;
            }
            if (command == this.addCcAddressBookCommand) {
                this.client.showScreen(this.client.textSearchForm, true);
                this.client.textSearchForm.show(this, 1);
                return;
            }
            if (command == this.editCcCommand) {
                this.ccField.showDefault();
                return;
            }
            if (command == this.addBccAddressBookCommand) {
                this.client.showScreen(this.client.textSearchForm, true);
                this.client.textSearchForm.show(this, 2);
                return;
            }
            if (command == this.editBccCommand) {
                this.bccField.showDefault();
                return;
            }
            // Stores the draft only on the device, in a local drafts folder, without calling any
            // of the client's send or save methods.
            if (command == this.saveLocalCommand) {
                this.client.showProgress(Localizer.getText("KTextSavingMessage"), this);
                if (this.attachments != null && this.attachments.items.size > 0 && this.attachments.items.head.item != this.attachments.placeholderItem) {
                    ListNode node = this.attachments.items.head;
                    this.attachmentIndex = 0;
                    this.attachmentParts.removeAllElements();
                    while (node != null) {
                        this.attachmentParts.addElement(node.item);
                        node = node.next;
                    }
                }
                // The local id joins the generated value to itself with '_' and drops the first 5
                // characters. Example: abcdefgh gives fgh_abcdefgh.
                final String id = StringUtil.generateId();
                final MailListItem draft = this.buildMessage((id + "_" + id).substring(5));
                // The index before any insert shows whether the folder already existed; -1 means
                // it must be created.
                final int previousMobileDraftsIndex = CYahooMailClient.mobileDraftIndex;
                boolean folderExisted = true;
                if (CYahooMailClient.mobileDraftIndex == -1) {
                    folderExisted = false;
                    final FolderItem folderItem = new FolderItem(new FolderInfo("@Mobile@Draft@", Localizer.getText("KTextMobileDraft"), Localizer.getText("KTextMobileDraft")), 0, 0, 0, true);
                    final FolderNode folderNode = new FolderNode(folderItem, null);
                    folderNode.info.mobile = true;
                    // Example without a conversation folder: 6 children become 7. Entries 0 to 2
                    // stay, the new folder takes 3, and the old 3 to 5 move to 4 to 6. When a
                    // conversation folder exists, the split comes after 4 entries instead.
                    final FolderNode[] children = new FolderNode[this.client.folderList.children.length + 1];
                    // the new local drafts folder goes right after the leading fixed folders
                    if (CYahooMailClient.conversationIndex < 0) {
                        System.arraycopy(this.client.folderList.children, 0, children, 0, 3);
                        children[3] = folderNode;
                        System.arraycopy(this.client.folderList.children, 3, children, 4, this.client.folderList.children.length - 3);
                    }
                    else {
                        System.arraycopy(this.client.folderList.children, 0, children, 0, 4);
                        children[4] = folderNode;
                        System.arraycopy(this.client.folderList.children, 4, children, 5, this.client.folderList.children.length - 4);
                    }
                    this.client.folderList.children = children;
                    // Reindexing sets mobileDraftIndex, which every step below uses.
                    CYahooMailClient.useMobileDraftOffsets();
                }
                // There are three cases. A folder with no loaded list gets a one-entry list. When
                // the folder existed and is the open one, the open message is overwritten field by
                // field without changing the counts. Otherwise the draft goes first in a list one
                // element longer. Only the two cases that add an entry raise unread and count.
                if (this.client.folderList.children[CYahooMailClient.mobileDraftIndex].messages == null) {
                    this.client.folderList.children[CYahooMailClient.mobileDraftIndex].messages = new MailListItem[1];
                    this.client.folderList.children[CYahooMailClient.mobileDraftIndex].messages[0] = draft;
                    ++this.client.folderList.children[CYahooMailClient.mobileDraftIndex].info.unread;
                    ++this.client.folderList.children[CYahooMailClient.mobileDraftIndex].info.count;
                }
                else if (previousMobileDraftsIndex >= 0 && this.client.folderIndex == CYahooMailClient.mobileDraftIndex) {
                    this.message.subject = draft.subject;
                    this.message.sender = draft.sender;
                    this.message.replyTo = draft.replyTo;
                    this.message.to = draft.to;
                    this.message.cc = draft.cc;
                    this.message.bcc = draft.bcc;
                    this.message.parts = draft.parts;
                }
                else {
                    final MailListItem[] messages = new MailListItem[this.client.folderList.children[CYahooMailClient.mobileDraftIndex].messages.length + 1];
                    messages[0] = draft;
                    System.arraycopy(this.client.folderList.children[CYahooMailClient.mobileDraftIndex].messages, 0, messages, 1, this.client.folderList.children[CYahooMailClient.mobileDraftIndex].messages.length);
                    this.client.folderList.children[CYahooMailClient.mobileDraftIndex].messages = messages;
                    ++this.client.folderList.children[CYahooMailClient.mobileDraftIndex].info.unread;
                    ++this.client.folderList.children[CYahooMailClient.mobileDraftIndex].info.count;
                }
                // A newly created folder changes the whole list, so the full list is persisted;
                // otherwise only the one folder is saved.
                this.client.folderScreen.showFolders(this.client.folderList);
                if (!folderExisted) {
                    this.client.folderList.saveToStore();
                }
                else {
                    this.client.folderList.children[CYahooMailClient.mobileDraftIndex].saveToStore();
                }
                // When the mail list shows this folder, currentFolder is cleared before
                // showFolder, and the focus index it had is put back afterwards.
                if (this.client.mailListScreen.currentFolder != null && this.client.mailListScreen.currentFolder.info.folder.folderId.equals(this.client.folderList.children[CYahooMailClient.mobileDraftIndex].info.folder.folderId)) {
                    final int focusIndex = this.client.mailListScreen.getFocusIndex();
                    this.client.mailListScreen.currentFolder = null;
                    this.client.mailListScreen.showFolder(this.client.folderList.children[CYahooMailClient.mobileDraftIndex]);
                    this.client.mailListScreen.focusItem(focusIndex);
                }
                // returnScreen is cast to ItemCanvas for the notice, so it must be one.
                this.client.showScreen(this.returnScreen, true);
                ((ItemCanvas) this.returnScreen).showMessage(Localizer.getText("KTextMessageSaved"));
                return;
            }
            // Sends exactly as the send command does, minus validation and the subject check,
            // which already ran before this dialog appeared.
            if (command == this.confirmSendYesCommand) {
                try {
                    this.client.showProgress(Localizer.getText("KTextSendingMessage"), this);
                    if (this.attachments != null && this.attachments.items.size > 0 && this.attachments.items.head.item != this.attachments.placeholderItem) {
                        ListNode node = this.attachments.items.head;
                        this.attachmentIndex = 0;
                        this.attachmentParts.removeAllElements();
                        while (node != null) {
                            this.attachmentParts.addElement(node.item);
                            node = node.next;
                        }
                        this.client.uploadAttachment((AttachmentItem) this.attachmentParts.elementAt(this.attachmentIndex), this);
                    }
                    else {
                        final String[] toNames = StringUtil.split(StringReplacer.replaceAll(this.toField.getText(), ";", ","), ",");
                        final MailCache[] to = new MailCache[toNames.length];
                        for (int i = 0; i < toNames.length; ++i) {
                            to[i] = new MailCache(toNames[i].trim(), null);
                        }
                        MailCache[] cc = null;
                        if (this.ccField.getText().length() > 0) {
                            final String[] ccNames = StringUtil.split(StringReplacer.replaceAll(this.ccField.getText(), ";", ","), ",");
                            cc = new MailCache[ccNames.length];
                            for (int i = 0; i < ccNames.length; ++i) {
                                cc[i] = new MailCache(ccNames[i].trim(), null);
                            }
                        }
                        MailCache[] bcc = null;
                        if (this.bccField.getText().length() > 0) {
                            final String[] bccNames = StringUtil.split(StringReplacer.replaceAll(this.bccField.getText(), ";", ","), ",");
                            bcc = new MailCache[bccNames.length];
                            for (int i = 0; i < bccNames.length; ++i) {
                                bcc[i] = new MailCache(bccNames[i].trim(), null);
                            }
                        }
                        this.client.sendMessage(new MailCache(CYahooMailClient.getFromAddress(this.client), null), to, cc, bcc, this.subjectField.getText(), this.bodyField.getText(), this);
                    }
                }
                catch (Exception e) {
                    this.showMessage("" + e.getMessage());
                }
                return;
            }
            // No returns to this compose screen with its contents kept.
            if (command == this.confirmSendNoCommand) {
                CYahooMailClient.showScreen(this);
            }
            return;
        }
    }

    /**
     * Builds the attachment row by joining every file name with ', ' and dropping the leading
     * separator. Example: a.txt and b.png give ', a.txt, b.png', then 'a.txt, b.png'. The row goes
     * after Subject, at index 4 when Cc is at index 1 (To, Cc, Bcc, Subject) and at index 2
     * otherwise. It is inserted only if not already there.
     */
    public final void refreshAttachmentField() {
        if (this.attachments.items.size > 0 && this.attachments.items.head.item != this.attachments.placeholderItem) {
            String names = "";
            for (ListNode node = this.attachments.items.head; node != null; node = node.next) {
                names = names + ", " + ((AttachmentItem) node.item).fileName;
            }
            this.attachmentField.setText(names.substring(2));
            boolean alreadyShown = false;
            final ListItem secondItem = this.getItem(1);
            if (secondItem instanceof AddressInputItem && secondItem == this.ccField) {
                final ListItem fifthItem = this.getItem(4);
                if (fifthItem instanceof TextInputItem && fifthItem == this.attachmentField) {
                    alreadyShown = true;
                }
                if (!alreadyShown) {
                    this.insertItem(4, this.attachmentField);
                }
            }
            else {
                final ListItem thirdItem = this.getItem(2);
                if (thirdItem instanceof TextInputItem && thirdItem == this.attachmentField) {
                    alreadyShown = true;
                }
                if (!alreadyShown) {
                    this.insertItem(2, this.attachmentField);
                }
            }
            this.repaintAsync();
        }
        else if (this.attachmentCursor.next.item == this.attachmentField) {
            this.items.remove(this.attachmentField);
        }
    }

    /**
     * Creates the in-memory copy of the composed message with the given id, the current time in
     * whole seconds and the subject. parts always starts with the body as a text/plain part whose
     * key and content id are 1, followed by attachmentParts in order. Example: two attachments
     * give a three-element array. Cc and Bcc stay unset when their field is empty, and the flags
     * start fresh.
     */
    private MailListItem buildMessage(final String messageId) {
        final MailListItem mailListItem = new MailListItem(messageId, System.currentTimeMillis() / 1000L, this.subjectField.getText());
        mailListItem.sender = new MailCache(CYahooMailClient.getFromAddress(this.client), null);
        final String[] toNames = StringUtil.split(StringReplacer.replaceAll(this.toField.getText(), ";", ","), ",");
        final MailCache[] to = new MailCache[toNames.length];
        for (int i = 0; i < toNames.length; ++i) {
            to[i] = new MailCache(toNames[i].trim(), "");
        }
        mailListItem.to = to;
        if (this.ccField.getText().length() > 0) {
            final String[] ccNames = StringUtil.split(StringReplacer.replaceAll(this.ccField.getText(), ";", ","), ",");
            final MailCache[] cc = new MailCache[ccNames.length];
            for (int i = 0; i < ccNames.length; ++i) {
                cc[i] = new MailCache(ccNames[i].trim(), "");
            }
            mailListItem.cc = cc;
        }
        if (this.bccField.getText().length() > 0) {
            final String[] bccNames = StringUtil.split(StringReplacer.replaceAll(this.bccField.getText(), ";", ","), ",");
            final MailCache[] bcc = new MailCache[bccNames.length];
            for (int i = 0; i < bccNames.length; ++i) {
                bcc[i] = new MailCache(bccNames[i].trim(), "");
            }
            mailListItem.bcc = bcc;
        }
        final AttachmentItem[] parts = new AttachmentItem[1 + this.attachmentParts.size()];
        (parts[0] = new AttachmentItem()).recordKey = "1";
        parts[0].contentId = "1";
        parts[0].mainType = "text";
        parts[0].subType = "plain";
        parts[0].text = this.bodyField.getText();
        for (int i = 0; i < this.attachmentParts.size(); ++i) {
            parts[i + 1] = (AttachmentItem) this.attachmentParts.elementAt(i);
        }
        mailListItem.parts = parts;
        mailListItem.flags = new MailFlags();
        return mailListItem;
    }

    /**
     * requestType identifies which request finished. For code 5, the outcome is logged before the
     * error check, so both success and failure are logged.
     */
    public final void onResponse(final Exception ex, final byte[] data, final int requestType) {
        switch (requestType) {
            case 5: {
                StyledFont.logCompose((ex == null) ? "succ" : "fail", this.logTag);
                break;
            }
        }
        // Any failure stops here after its text is shown, so none of the cases below ever sees an
        // exception.
        if (ex != null) {
            this.showMessage("" + ex.getMessage());
            return;
        }
        // The locals keep folder and message as they were on entry. Case 22 may replace
        // this.message and case 5 may replace this.returnScreen, while these locals stay fixed.
        final FolderNode folder = this.folder;
        final MailListItem message = this.message;
        // Code 1 re-runs the command that waited for the sign-in.
        switch (requestType) {
            case 1: {
                this.client.dispatchDeferred(this, this);
                break;
            }
            // Code 8: this.message goes first in the sent list when that list is loaded. The sent
            // count always rises and is saved before the reply is checked with isOk. A failed
            // check shows only the delete-failed text; success removes the current message,
            // reloads the folder in the mail list and shows it with a sent notice.
            case 8: {
                try {
                    if (this.client.folderList.children[CYahooMailClient.sentIndex].messages != null) {
                        final MailListItem[] messages = new MailListItem[this.client.folderList.children[CYahooMailClient.sentIndex].messages.length + 1];
                        messages[0] = this.message;
                        System.arraycopy(this.client.folderList.children[CYahooMailClient.sentIndex].messages, 0, messages, 1, this.client.folderList.children[CYahooMailClient.sentIndex].messages.length);
                        this.client.folderList.children[CYahooMailClient.sentIndex].messages = messages;
                    }
                    ++this.client.folderList.children[CYahooMailClient.sentIndex].info.count;
                    this.client.folderList.children[CYahooMailClient.sentIndex].saveToStore();
                    if (!CYahooMailClient.isOk(data)) {
                        this.showMessage(Localizer.getText("KTextDeleteMessageFailed"));
                    }
                    else {
                        this.client.removeCurrentMessage();
                        this.client.mailListScreen.currentFolder = null;
                        this.client.mailListScreen.showFolder(folder);
                        this.client.showScreen(this.client.mailListScreen, true);
                        this.client.mailListScreen.showMessage(Localizer.getText("KTextMessageSent"));
                    }
                }
                catch (Exception e) {
                    this.showMessage("" + e.getMessage());
                }
                break;
            }
            // Code 5: a parsed error that starts with '@' opens the captcha form with the rest of
            // the text. One that starts with '#' shows the captcha error text followed by the
            // rest, and any other error shows nothing. Without an error, the local attachment
            // record is deleted and the new message id is read.
            case 5: {
                try {
                    final String replyError;
                    if ((replyError = CYahooMailClient.parseError(data)) != null) {
                        if (replyError.charAt(0) == '@') {
                            this.client.captchaForm.show(replyError.substring(1), this, this);
                        }
                        else if (replyError.charAt(0) == '#') {
                            this.showMessage(Localizer.getText("KTextCaptchaError") + replyError.substring(1));
                        }
                    }
                    else {
                        this.deleteDraftRecord();
                        final String newMessageId = CYahooMailClient.parseMid(data);
                        if (!this.isReply) {
                            // A non-reply from the server draft folder with fromDraft set stores
                            // the focus index as messageIndex, deletes the old draft by its old id
                            // and gives the message the new id. No screen changes here.
                            if (folder == this.client.folderList.children[CYahooMailClient.draftIndex] && this.fromDraft) {
                                this.client.messageIndex = this.client.mailListScreen.getFocusIndex();
                                this.client.deleteMessage(folder.info.folder, message.messageId, this);
                                this.message.messageId = newMessageId;
                            }
                            else {
                                // A message from the local drafts folder is removed from it. If
                                // the folder is then empty, it is dropped, the list is saved, the
                                // offsets are reset, and the folder screen becomes the return
                                // screen, because the folder the user came from no longer exists.
                                if (CYahooMailClient.mobileDraftIndex >= 0 && folder == this.client.folderList.children[CYahooMailClient.mobileDraftIndex]) {
                                    this.client.removeCurrentMessage();
                                    this.message.messageId = newMessageId;
                                    if (folder.messages == null || folder.messages.length <= 0) {
                                        this.client.folderList.removeChild(CYahooMailClient.mobileDraftIndex);
                                        this.client.folderList.saveToStore();
                                        CYahooMailClient.useDefaultOffsets();
                                        this.client.folderScreen.showFolders(this.client.folderList);
                                        this.returnScreen = this.client.folderScreen;
                                    }
                                    else {
                                        this.client.mailListScreen.currentFolder = null;
                                        this.client.mailListScreen.showFolder(folder);
                                    }
                                }
                                // The sent copy is built from the form fields, marked read and put
                                // first, but only when the sent list is already loaded; the count
                                // rises either way. When the sent folder is on screen, it is
                                // reloaded with its focus kept.
                                if (this.client.folderList.children[CYahooMailClient.sentIndex].messages != null) {
                                    final MailListItem sentMessage = this.buildMessage(newMessageId);
                                    sentMessage.flags.read = true;
                                    final MailListItem[] messages = new MailListItem[this.client.folderList.children[CYahooMailClient.sentIndex].messages.length + 1];
                                    messages[0] = sentMessage;
                                    System.arraycopy(this.client.folderList.children[CYahooMailClient.sentIndex].messages, 0, messages, 1, this.client.folderList.children[CYahooMailClient.sentIndex].messages.length);
                                    this.client.folderList.children[CYahooMailClient.sentIndex].messages = messages;
                                    if (this.client.folderIndex == CYahooMailClient.sentIndex || (this.client.mailListScreen.currentFolder != null && this.client.folderList.children[CYahooMailClient.sentIndex].info.folder.folderId.equals(this.client.mailListScreen.currentFolder.info.folder.folderId))) {
                                        final int focusIndex = this.client.mailListScreen.getFocusIndex();
                                        this.client.mailListScreen.currentFolder = null;
                                        this.client.mailListScreen.showFolder(this.client.folderList.children[CYahooMailClient.sentIndex]);
                                        this.client.mailListScreen.focusItem(focusIndex);
                                    }
                                }
                                ++this.client.folderList.children[CYahooMailClient.sentIndex].info.count;
                                this.client.folderList.children[CYahooMailClient.sentIndex].saveToStore();
                                this.client.showScreen(this.returnScreen, true);
                                ((ItemCanvas) this.returnScreen).showMessage(Localizer.getText("KTextMessageSent"));
                            }
                        }
                        else {
                            // Replies update the original message on the server through
                            // flagMessage.
                            this.client.flagMessage(folder.info.folder, message.messageId, true, true, this);
                            // Replies get the same sent-list update, but unlike the non-reply path
                            // no screen is switched here.
                            if (this.client.folderList.children[CYahooMailClient.sentIndex].messages != null) {
                                final MailListItem sentMessage = this.buildMessage(newMessageId);
                                sentMessage.flags.read = true;
                                final MailListItem[] messages = new MailListItem[this.client.folderList.children[CYahooMailClient.sentIndex].messages.length + 1];
                                messages[0] = sentMessage;
                                System.arraycopy(this.client.folderList.children[CYahooMailClient.sentIndex].messages, 0, messages, 1, this.client.folderList.children[CYahooMailClient.sentIndex].messages.length);
                                this.client.folderList.children[CYahooMailClient.sentIndex].messages = messages;
                                if (this.client.folderIndex == CYahooMailClient.sentIndex || (this.client.mailListScreen.currentFolder != null && this.client.folderList.children[CYahooMailClient.sentIndex].info.folder.folderId.equals(this.client.mailListScreen.currentFolder.info.folder.folderId))) {
                                    final int focusIndex = this.client.mailListScreen.getFocusIndex();
                                    this.client.mailListScreen.currentFolder = null;
                                    this.client.mailListScreen.showFolder(this.client.folderList.children[CYahooMailClient.sentIndex]);
                                    this.client.mailListScreen.focusItem(focusIndex);
                                }
                            }
                            ++this.client.folderList.children[CYahooMailClient.sentIndex].info.count;
                            this.client.folderList.children[CYahooMailClient.sentIndex].saveToStore();
                        }
                    }
                    // Every path that gets past the parsing, whether an error was reported or not,
                    // ends by restarting the folder screen's refresh timer with 1000 and true.
                    this.client.folderScreen.stopRefreshTimer();
                    this.client.folderScreen.startRefreshTimer(1000, true);
                }
                catch (Exception e) {
                    // Exceptions here, including charAt on an empty error string, show the generic
                    // error text.
                    this.showMessage(Localizer.getText("KTextGenericError"));
                }
                break;
            }
            // Code 7 marks the entry-time message as replied and returns to the saved screen with
            // the sent notice.
            case 7: {
                message.flags.replied = true;
                this.client.showScreen(this.returnScreen, true);
                ((ItemCanvas) this.returnScreen).showMessage(Localizer.getText("KTextMessageSent"));
                break;
            }
            // Code 13: the reply is a JSON array, and the id of its first object becomes the
            // recordKey of the part at attachmentIndex. The index then advances, and while parts
            // remain the next upload starts, so uploads run one at a time. Example: three parts
            // are uploaded at 0, 1 and 2, and only the third reply sends the message with all
            // three parts.
            case 13: {
                try {
                    final String s = new String(data);
                    final JsonArray results = new JsonArray(s);
                    final JsonObject uploaded = results.getObject(0);
                    ((AttachmentItem) this.attachmentParts.elementAt(this.attachmentIndex)).recordKey = uploaded.getString("id");
                    if (++this.attachmentIndex < this.attachmentParts.size()) {
                        this.client.uploadAttachment((AttachmentItem) this.attachmentParts.elementAt(this.attachmentIndex), this);
                    }
                    else {
                        final String[] toNames = StringUtil.split(StringReplacer.replaceAll(this.toField.getText(), ";", ","), ",");
                        final MailCache[] to = new MailCache[toNames.length];
                        for (int i = 0; i < toNames.length; ++i) {
                            to[i] = new MailCache(toNames[i].trim(), null);
                        }
                        final AttachmentItem[] parts = new AttachmentItem[this.attachmentParts.size()];
                        for (int i = 0; i < this.attachmentParts.size(); ++i) {
                            parts[i] = (AttachmentItem) this.attachmentParts.elementAt(i);
                        }
                        MailCache[] cc = null;
                        if (this.ccField.getText().length() > 0) {
                            final String[] ccNames = StringUtil.split(StringReplacer.replaceAll(this.ccField.getText(), ";", ","), ",");
                            cc = new MailCache[ccNames.length];
                            for (int i = 0; i < ccNames.length; ++i) {
                                cc[i] = new MailCache(ccNames[i].trim(), null);
                            }
                        }
                        MailCache[] bcc = null;
                        if (this.bccField.getText().length() > 0) {
                            final String[] bccNames = StringUtil.split(StringReplacer.replaceAll(this.bccField.getText(), ";", ","), ",");
                            bcc = new MailCache[bccNames.length];
                            for (int i = 0; i < bccNames.length; ++i) {
                                bcc[i] = new MailCache(bccNames[i].trim(), null);
                            }
                        }
                        this.client.sendMessageWithAttachments(new MailCache(CYahooMailClient.getFromAddress(this.client), null), to, cc, bcc, this.subjectField.getText(), this.bodyField.getText(), parts, this);
                    }
                }
                catch (Exception e) {
                    this.showMessage(Localizer.format("KTextGenericError", new Object[] { e.getMessage() }));
                }
                break;
            }
            // Code 22: the reply's message id is read. A message from the server draft folder is
            // updated in place with the new id, subject, recipients, a body-only part list and
            // fresh flags marked draft; unread rises but count does not, because no entry is
            // added. Otherwise a new draft built from the fields becomes this.message, goes first
            // in a loaded draft list, and raises both count and unread.
            case 22: {
                try {
                    final String newMessageId = CYahooMailClient.parseMid(data);
                    if (folder != null && message != null && folder == this.client.folderList.children[CYahooMailClient.draftIndex]) {
                        if (this.message != null) {
                            this.message.messageId = newMessageId;
                            this.message.subject = this.subjectField.getText();
                            final String[] toNames = StringUtil.split(StringReplacer.replaceAll(this.toField.getText(), ";", ","), ",");
                            final MailCache[] to = new MailCache[toNames.length];
                            for (int i = 0; i < toNames.length; ++i) {
                                to[i] = new MailCache(toNames[i].trim(), "");
                            }
                            this.message.to = to;
                            if (this.ccField.getText().length() > 0) {
                                final String[] ccNames = StringUtil.split(StringReplacer.replaceAll(this.ccField.getText(), ";", ","), ",");
                                final MailCache[] cc = new MailCache[ccNames.length];
                                for (int i = 0; i < ccNames.length; ++i) {
                                    cc[i] = new MailCache(ccNames[i].trim(), "");
                                }
                                this.message.cc = cc;
                            }
                            if (this.bccField.getText().length() > 0) {
                                final String[] bccNames = StringUtil.split(StringReplacer.replaceAll(this.bccField.getText(), ";", ","), ",");
                                final MailCache[] bcc = new MailCache[bccNames.length];
                                for (int i = 0; i < bccNames.length; ++i) {
                                    bcc[i] = new MailCache(bccNames[i].trim(), "");
                                }
                                this.message.bcc = bcc;
                            }
                            final AttachmentItem[] parts = new AttachmentItem[1];
                            (parts[0] = new AttachmentItem()).recordKey = "1";
                            parts[0].contentId = "1";
                            parts[0].mainType = "text";
                            parts[0].subType = "plain";
                            parts[0].text = this.bodyField.getText();
                            this.message.parts = parts;
                            this.message.flags = new MailFlags();
                            this.message.flags.draft = true;
                            ++this.client.folderList.children[CYahooMailClient.draftIndex].info.unread;
                        }
                    }
                    else {
                        final MailListItem savedMessage = this.buildMessage(newMessageId);
                        this.message = savedMessage;
                        if (this.client.folderList.children[CYahooMailClient.draftIndex].messages != null) {
                            savedMessage.flags.draft = true;
                            final MailListItem[] messages = new MailListItem[this.client.folderList.children[CYahooMailClient.draftIndex].messages.length + 1];
                            messages[0] = savedMessage;
                            System.arraycopy(this.client.folderList.children[CYahooMailClient.draftIndex].messages, 0, messages, 1, this.client.folderList.children[CYahooMailClient.draftIndex].messages.length);
                            this.client.folderList.children[CYahooMailClient.draftIndex].messages = messages;
                            if (this.client.mailListScreen.currentFolder == this.client.folderList.children[CYahooMailClient.draftIndex]) {
                                this.client.mailListScreen.currentFolder = null;
                                this.client.mailListScreen.showFolder(this.client.folderList.children[CYahooMailClient.draftIndex]);
                            }
                        }
                        ++this.client.folderList.children[CYahooMailClient.draftIndex].info.count;
                        ++this.client.folderList.children[CYahooMailClient.draftIndex].info.unread;
                    }
                    // The attachment record is written under the message's id as it now stands,
                    // the whole folder list is saved, and the saved screen shows a saved notice.
                    this.saveAttachmentRecord();
                    this.client.folderList.saveToStore();
                    this.client.showScreen(this.returnScreen, true);
                    ((ItemCanvas) this.returnScreen).showMessage(Localizer.getText("KTextMessageSaved"));
                }
                catch (Exception e) {
                    this.showMessage("" + e.getMessage());
                }
                break;
            }
        }
    }
}
