/*
 * Shows one mail message (sender or chat participants, subject, date, optional attachment list and
 * body) on an item canvas, and turns menu commands into client requests such as reply, forward,
 * delete, move, flag, read and spam marking. show fills the fields and rebuilds the menu for each
 * message, and buildMenu swaps the paired toggle entries through ListNode slots when the menu
 * opens. commandAction starts requests with this form as listener, and onResponse applies their
 * results to the shared folder lists, counts and stores before going back to the screen that
 * opened the form. That screen (search results, a mail list or the inbox screen) decides which
 * index is used and where notices appear. The deletePending flag ties a confirmed delete to the
 * later message-list fetch that onResponse handles.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * The Class MessageForm represents an email message and provide options
 * to perform action like reply, delete, forward on it.
 */
public final class MessageForm extends ItemCanvas implements CommandListener, ResponseListener
{
    /** The client. */
    private CYahooMailClient client;
    
    /** The previous displayable. */
    private Displayable previousDisplayable;
    
    /** The message. */
    private MailListItem message;
    
    /** The folder. */
    private FolderNode folder;
    
    /** The spam slot. */
    private ListNode spamSlot;
    
    /** The read slot. */
    private ListNode readSlot;
    
    /** The flag slot. */
    private ListNode flagSlot;
    
    /** The prev command. */
    private Command prevCommand;
    
    /** The next command. */
    private Command nextCommand;
    
    /** The reply command. */
    private Command replyCommand;
    
    /** The delete command. */
    private Command deleteCommand;
    
    /** The back command. */
    private Command returnCommand;
    
    /** The quick reply command. */
    private KeyCommand quickReplyCommand;
    
    /** The download command. */
    private Command downloadCommand;
    
    /** The reply all command. */
    private Command replyAllCommand;
    
    /** The forward command. */
    private Command forwardCommand;
    
    /** The add flag command. */
    private Command addFlagCommand;
    
    /** The remove flag command. */
    private Command removeFlagCommand;
    
    /** The move command. */
    private Command moveCommand;
    
    /** The mark read command. */
    private Command markReadCommand;
    
    /** The mark un read command. */
    private Command markUnreadCommand;
    
    /** The mark spam command. */
    private Command markSpamCommand;
    
    /** The mark not spam command. */
    private Command markNotSpamCommand;
    
    /** The detail command. */
    private Command detailCommand;
    
    /** The yes command. */
    private Command yesCommand;
    
    /** The no command. */
    private Command noCommand;
    
    /** The yes url command. */
    private Command yesUrlCommand;
    
    /** The no url command. */
    private Command noUrlCommand;
    
    /** The subject field. */
    private LabeledTextItem subjectField;
    
    /** The from field. */
    private LabeledTextItem fromField;
    
    /** The date field. */
    private LabeledTextItem dateField;
    
    /** The body item. */
    private LinkTextItem bodyItem;
    
    /** The attachment field. */
    private LabeledTextItem attachmentField;
    
    /** The detail slot. */
    private ListNode detailSlot;
    
    /** The attachment slot. */
    private ListNode attachmentSlot;
    
    /** The url waiting for confirmation. */
    private String pendingUrl;
    
    /** Whether a delete is in progress. */
    private boolean deletePending;
    
    /** Whether the message has attachments. */
    private boolean hasAttachments;

    /**
     * Instantiates a new message form.
     * 
     * @param client the client
     */
    public MessageForm(CYahooMailClient client)
    {
        // The title passed here is only the initial one; show replaces the header title with
        // search or numbering text for each message.
        super("Inbox");
        this.client = client;
        message = null;
        previousDisplayable = null;
        deletePending = false;
        
        // Fields start empty and show fills their text for each message; the attachment field and
        // the body report tapped links back to openLink through this form as link listener.
        fromField = new LabeledTextItem(Localizer.getText("KTextFrom"), "", (byte) 0);
        subjectField = new LabeledTextItem(Localizer.getText("KTextSubject"), "", (byte) 0);
        attachmentField = new LabeledTextItem(Localizer.getText("KTextAttachment"), "", (byte) 0);
        attachmentField.linkEnabled = true;
        attachmentField.setLinkListener(this);
        dateField = new LabeledTextItem(Localizer.getText("KTextDate"), "", (byte) 0);
        bodyItem = new LinkTextItem("");
        bodyItem.setLinkListener(this);        

        // Each KeyCommand gets a char. Pairs that share a char (add/remove flag '*', read/unread
        // '9', spam/not spam '7') never appear together, because a single menu node holds
        // whichever of the pair fits the message.
        returnCommand = new Command(Localizer.getText("KCmdBack"), Command.EXIT, 1);
        
        quickReplyCommand = new KeyCommand(Localizer.getText("KCmdQuickReply"), Command.SCREEN, '0');
        deleteCommand = new KeyCommand(Localizer.getText("KCmdDelete"), Command.SCREEN, '3');
        replyCommand = new KeyCommand(Localizer.getText("KCmdReply"), Command.SCREEN, '4');
        nextCommand = new Command(Localizer.getText("KCmdNextMessage"), Command.SCREEN, 1);
        prevCommand = new Command(Localizer.getText("KCmdPrevMessage"), Command.SCREEN, 1);
        replyAllCommand = new KeyCommand(Localizer.getText("KCmdReplyAll"), Command.SCREEN, '5');
        forwardCommand = new KeyCommand(Localizer.getText("KCmdForward"), Command.SCREEN, '6');
        addFlagCommand = new KeyCommand(Localizer.getText("KCmdAddFlag"), Command.SCREEN, '*');
        removeFlagCommand = new KeyCommand(Localizer.getText("KCmdRemoveFlag"), Command.SCREEN, '*');
        moveCommand = new KeyCommand(Localizer.getText("KCmdMove"), Command.SCREEN, '8');
        markReadCommand = new KeyCommand(Localizer.getText("KCmdMarkRead"), Command.SCREEN, '9');
        markUnreadCommand = new KeyCommand(Localizer.getText("KCmdMarkUnRead"), Command.SCREEN, '9');
        markSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkAsSpam"), Command.SCREEN, '7');
        markNotSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkNotSpam"), Command.SCREEN, '7');
        detailCommand = new KeyCommand(Localizer.getText("KCmdShowDetail"), Command.SCREEN, '#');
        // Two separate yes/no pairs are kept because commandAction tells dialogs apart only by
        // command identity: yesCommand confirms a delete, yesUrlCommand confirms opening a web
        // link.
        yesCommand = new Command(Localizer.getText("KCmdYes"), Command.SCREEN, 1);
        noCommand = new Command(Localizer.getText("KCmdNo"), Command.BACK, 1);
        
        noUrlCommand = new Command(Localizer.getText("KCmdNo"), Command.EXIT, 1);
        yesUrlCommand = new Command(Localizer.getText("KCmdYes"), Command.OK, 1);
        
        downloadCommand = new Command(Localizer.getText("KCmdDownloadAttachment"), Command.SCREEN, 1);
        
        // Items are laid out as from (0), subject (1), date (2), separator, body. attachmentSlot,
        // taken right after the date field, is the date node, so its next node is either the
        // separator or the attachment field that show inserts at index 3.
        appendItem(fromField);
        appendItem(subjectField);
        appendItem(dateField);
        // the attachment field is inserted after this node when needed
        attachmentSlot = items.tail;
        appendItem(new SeparatorItem());
        appendItem(bodyItem);
        
        // This first menu has no next/previous entries; show discards it and builds its own per
        // message, re-taking every slot.
        addCommand(replyCommand);
        addCommand(replyAllCommand);
        addCommand(forwardCommand);
        // detailSlot is the forward node, taken before the detail command is added. flagSlot,
        // readSlot and spamSlot are taken after their command is added, so each is the node
        // holding that command, and buildMenu replaces its item in place.
        detailSlot = menuCommands.tail;
        addCommand(detailCommand);
        addCommand(deleteCommand);
        addCommand(addFlagCommand);
        flagSlot = menuCommands.tail;
        addCommand(moveCommand);
        addCommand(markUnreadCommand);
        readSlot = menuCommands.tail;
        addCommand(markSpamCommand);
        spamSlot = menuCommands.tail;
        addCommand(returnCommand);
        setCommandListener(this);
    }

    /**
     * Show.
     * 
     * @param folder the folder
     * @param message the message
     * @param lastDisplayable the last displayable
     */
    public final void show(FolderNode folder, MailListItem message, Displayable lastDisplayable)
    {
        // These fields are stored even for a null message, so the previous screen stays known;
        // everything after the null check reads the message and is skipped.
        this.folder = folder;
        this.message = message;
        previousDisplayable = lastDisplayable;
        
        if (message == null) {
            return;
        }
        
        // A fresh list replaces the old menu, so commands removed for an earlier chat message or
        // search come back, and the slots re-taken below point into this new list rather than the
        // old one.
        menuCommands = new ObjectList();        
        backCommand = null;

        addCommand(replyCommand);
        addCommand(replyAllCommand);
        addCommand(forwardCommand);
        detailSlot = menuCommands.tail;
        addCommand(detailCommand);
        addCommand(deleteCommand);
        // Same order as in the constructor, but the flag node starts with the command matching the
        // current flagged state, and next/previous are added before back.
        addCommand(message.flags.flagged ? removeFlagCommand : addFlagCommand);
        flagSlot = menuCommands.tail;
        addCommand(moveCommand);
        addCommand(markUnreadCommand);
        readSlot = menuCommands.tail;
        addCommand(markSpamCommand);
        spamSlot = menuCommands.tail;
        addCommand(nextCommand);
        addCommand(prevCommand);
        addCommand(returnCommand);
        // The quick reply entry goes first only for the folder whose id is "Inbox" or for any
        // non-system folder; removing it before inserting keeps it from appearing twice.
        menuCommands.remove(quickReplyCommand);
        if (this.folder.info.folder.folderId.equals("Inbox") || !this.folder.info.system) {
            menuCommands.insert(0, quickReplyCommand);
        }
        
        // A part counts as an attachment when it has a non-empty file name and either an
        // "attachment" disposition or main type "image", case ignored. Names collect with a
        // leading ", ", so "a.pdf" then "b.jpg" gives ", a.pdf, b.jpg".
        hasAttachments = false;
        String attachmentNames = "";
        if (this.message.parts != null) {
            for (int i = 0; i < this.message.parts.length; i++) {
                if (this.message.parts[i].fileName != null && this.message.parts[i].fileName.length() > 0) {

                    if (this.message.parts[i].disposition != null && this.message.parts[i].disposition.toLowerCase().compareTo("attachment") == 0) {
                        attachmentNames += ", " + this.message.parts[i].fileName;
                        hasAttachments = true;
                    }
                    else if (this.message.parts[i].mainType.length() > 0 && this.message.parts[i].mainType.toLowerCase().compareTo("image") == 0) {
                        attachmentNames += ", " + this.message.parts[i].fileName;
                        hasAttachments = true;
                    }
                }
            }
        }
        
        if (hasAttachments) {
            if (detailSlot.next.item != downloadCommand) {
                // The download entry is placed at menu index 3 only if it isn't already the node
                // after detailSlot.
                menuCommands.insert(3, downloadCommand);
            }
            if (attachmentNames.length() > 0) {
                // Dropping the first two chars removes the leading separator: ", a.pdf, b.jpg"
                // becomes "a.pdf, b.jpg".
                attachmentNames = attachmentNames.substring(2);
            }
            attachmentField.text = attachmentNames;
            // A separator right after the date node means the attachment field isn't in the item
            // list yet, so it goes in at index 3; otherwise it is already shown and only its text
            // changed.
            if (attachmentSlot.next.item instanceof SeparatorItem) {
                insertItem(3, attachmentField);
            }
        } else {
            // Without attachments the download entry is removed, and if the attachment field sits
            // after the date node it is unlinked by hand.
            menuCommands.remove(downloadCommand);
            if (attachmentSlot.next.item instanceof LabeledTextItem) {
                // unlink the attachment field
                attachmentSlot.next.next.prev = attachmentSlot;
                attachmentSlot.next = attachmentSlot.next.next;
            }
        }
        
        // Chat view applies when the client is on the conversation folder or the message's owner
        // folder id equals the chat id literal; the same test recurs for the body and the menu
        // below.
        if (this.client.folderIndex == CYahooMailClient.conversationIndex || (this.message.owner != null && this.message.owner.folderId.equals("%40C%40Chats"))) {
            fromField.label = Localizer.getText("KTextParticipant");
            // Participants are the sender, then every to address, then cc and bcc when present,
            // comma-joined and each formatted from key and value; the field is made multi-line to
            // fit the list.
            String participants = AddressFormatter.formatAddress(message.sender.key, message.sender.value);
            for (int i = 0; i < this.message.to.length; i++) {
                participants = participants + "," + AddressFormatter.formatAddress(this.message.to[i].key, this.message.to[i].value);
            }
            if (this.message.cc != null) {
                for (int i = 0; i < this.message.cc.length; i++) {
                    participants = participants + "," + AddressFormatter.formatAddress(this.message.cc[i].key, this.message.cc[i].value);
                }
            }
            if (this.message.bcc != null) {
                for (int i = 0; i < this.message.bcc.length; i++) {
                    participants = participants + "," + AddressFormatter.formatAddress(this.message.bcc[i].key, this.message.bcc[i].value);
                }
            }
            fromField.text = participants;
            fromField.multiLine = true;
        } else {
            fromField.label = Localizer.getText("KTextFrom");
            // Outside chats only the sender is shown: its value when non-null, else its key.
            if (message.sender.value != null) {
                fromField.text = message.sender.value;
            } else {
                fromField.text = message.sender.key;
            }
            fromField.multiLine = false;
        }
                
        subjectField.text = message.subject;
        // The timestamp is in seconds; multiplying by 1000L in long arithmetic gives milliseconds,
        // so 1,000,000 s becomes 1,000,000,000 ms without int overflow.
        dateField.text = CYahooMailClient.formatDatePattern(message.timestamp * 1000L);

        StringBuffer plainTextBodyBuffer = new StringBuffer(message.priority);
        // Each index stays -1 until a matching part is found, and only the first match of each
        // kind is kept.
        int plainTextBodyPartIndex = -1;
        int htmlBodyPartIndex = -1;
        int textBodyPartIndex = -1;
        String jsonMessageBody = null;
        for (int i = 0; i < message.parts.length; i++) {
            // Header and text parts, and parts without text, never compete as plain or html; the
            // first one with text becomes the fallback text part and the rest are skipped.
            if (message.parts[i].contentId.equals("HEADER") || message.parts[i].contentId.equals("TEXT") || message.parts[i].text == null) {
                if (message.parts[i].text == null || textBodyPartIndex != -1) {
                    continue;
                }
                System.out.println(message.parts[i].subType + ": " + message.parts[i].text);
                textBodyPartIndex = i;
                continue;
            }
            // Subtypes compare case-insensitively, so "PLAIN" and "Html" match as well.
            if ((message.parts[i].subType != null) && (message.parts[i].subType.toLowerCase().compareTo("plain") == 0) && (plainTextBodyPartIndex == -1)) {
                plainTextBodyPartIndex = i;
            } else if ((message.parts[i].subType != null) && (message.parts[i].subType.toLowerCase().compareTo("html") == 0) && (htmlBodyPartIndex == -1)) {
                htmlBodyPartIndex = i;
            } else if (((message.parts[i].subType != null) && (message.parts[i].subType.toLowerCase().compareTo("json") == 0) && (jsonMessageBody == null) && (this.client.folderIndex == CYahooMailClient.conversationIndex))
                           || (this.message.owner != null && this.message.owner.folderId.equals("%40C%40Chats"))) {
                // A json subtype reaches this branch only in the conversation folder, while for a
                // message owned by the chat folder any part that is neither plain nor html reaches
                // it, and a later such part replaces the earlier result. jsonToText gives null for
                // text that doesn't parse.
                jsonMessageBody = jsonToText(message.parts[i].text);
            } else if (message.parts[i].text != null && textBodyPartIndex == -1) {
                // Any other part with text becomes the fallback only if no header or text part
                // took that role first.
                textBodyPartIndex = i;
            }
        }

        // Order of preference: converted chat text, then the first plain part, then the first html
        // part, then the fallback part; with none of them, nothing is appended.
        if (jsonMessageBody != null) {
            plainTextBodyBuffer.append(jsonMessageBody);
        } else if (plainTextBodyPartIndex != -1) {
            plainTextBodyBuffer.append(message.parts[plainTextBodyPartIndex].text);
        } else if (htmlBodyPartIndex != -1) {
            plainTextBodyBuffer.append(message.parts[htmlBodyPartIndex].text);
        } else if (textBodyPartIndex != -1) {
            plainTextBodyBuffer.append(message.parts[textBodyPartIndex].text);
        }

        bodyItem.text = plainTextBodyBuffer.toString();
        // Trimming drops leading and trailing whitespace carried over from the part text.
        bodyItem.text = bodyItem.text.trim();
        // Focus and scroll go back to the top so a new message doesn't open where the previous one
        // was left.
        focusItem(0);
        bodyItem.scrollTo(0);

        // Put in the 1-based message index and total number of messages
        if (this.previousDisplayable instanceof MessageListForm) {
            
            ((MailHeaderItem)getRootItem()).setTitle(Localizer.getText("KTextSearchResult"));
            // Next and previous step through a folder's list, which search results are not.
            menuCommands.remove(nextCommand);
            menuCommands.remove(prevCommand);
        } else {                
            // The header shows a 1-based position, so messageIndex 4 is shown as "5".
            String headerText = Localizer.format("KHeaderNumbering", new Object[] { Integer.toString(this.client.messageIndex + 1), Integer.toString(folder.info.count), folder.info.folder.displayName });
            // When the header is wider than the canvas, only the folder name is shortened. The
            // suffix is the text after the first displayName.length() chars, so this relies on the
            // localized pattern starting with the folder name. Example: width 176 and suffix width
            // 60 leave the name 176 - 60 - 4 = 112 px.
            if (TextFonts.fontSmallBold.stringWidth(headerText) > getWidth()) {
                String headerSuffix = headerText.substring(folder.info.folder.displayName.length());
                int headerSuffixLen = TextFonts.fontSmallBold.stringWidth(headerSuffix);
                headerText = TextFonts.ellipsize(folder.info.folder.displayName, getWidth() - headerSuffixLen - 4, TextFonts.fontSmallBold) + headerSuffix;
            }
            ((MailHeaderItem)rootItem).setTitle(headerText);
        }
            
        // In chat view the mail-only entries are removed, leaving flag, next/previous (unless
        // opened from search), back, quick reply when it was added, and download when attachments
        // exist.
        if (this.client.folderIndex == CYahooMailClient.conversationIndex || (this.message.owner != null && this.message.owner.folderId.equals("%40C%40Chats"))) {
            menuCommands.remove(replyCommand);
            menuCommands.remove(replyAllCommand);
            menuCommands.remove(forwardCommand);
            menuCommands.remove(deleteCommand);
            menuCommands.remove(moveCommand);
            menuCommands.remove(markUnreadCommand);
            menuCommands.remove(markSpamCommand);
            menuCommands.remove(detailCommand);
        }
    }

    /**
     * Json to text.
     * 
     * @param body the body
     * @return the string, or null if the body is not valid JSON
     */
    private static String jsonToText(String body)
    {
        // Expects an object whose "messages" array holds entries with "ts", "from" and "txt"; each
        // entry becomes one line "[date] from: txt". For example from "x", txt "hi" and ts -1 give
        // "x: hi\n". A JsonException anywhere in parsing or access is caught and leads to null.
        try {
            StringBuffer text = new StringBuffer();
            JsonObject root = new JsonObject(body);
            JsonObject chatMessage = null;
            
            JsonArray array = root.getArray("messages");
            for (int i = 0; i < array.items.size(); i++) {
                long ts;
                // A ts of -1 gets no date prefix; any other value is taken as seconds and scaled
                // by 1000 to milliseconds.
                if ((ts = (chatMessage = array.getObject(i)).getLong("ts")) != -1) {
                    text.append("[" + CYahooMailClient.formatDate(ts * 1000, false, true) + "] ");
                }
                // A missing from or txt becomes an empty string, so each entry still yields ": "
                // and a newline.
                String from = chatMessage.getString("from", "");
                text.append(from + ": ");
                String message = chatMessage.getString("txt", "");
                text.append(message + "\n");
            }
            return text.toString();
        } catch (JsonException e) {
        }
        return null;
    }

    /**
     * Does nothing.
     */
    public void onActivate()
    {
    }

    /**
     * Opens a link: web addresses are confirmed first, anything else
     * starts a new mail to that address.
     * 
     * @param url the link
     */
    public void openLink(String url)
    {
        if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
            // The dialog answers with yesUrlCommand or noUrlCommand to this form, and pendingUrl
            // keeps the link until yes opens it.
            showMessageWithCommands(Localizer.getText("KTextURLConfirmation"),
                                    yesUrlCommand, noUrlCommand).setCommandListener(this);
            this.pendingUrl = url;
        }
        else
        {
            // Any other link, such as a mail address, opens compose with the link as the only
            // recipient and no subject or body.
            this.client.composeScreen.populate(url, "", "", "", false, this, false);
            this.client.composeScreen.logTag = "new_mail";
            this.client.showScreen(this.client.composeScreen, true);
        }
    }

    /**
     * Updates the toggling menu entries to the message state.
     * 
     * @param menu the menu
     */
    public void buildMenu(CommandMenu menu)
    {
        // Runs when the menu opens, so the toggles reflect flags changed in onResponse since show.
        // The spam node shows "not spam" when the message is flagged spam or the client is on the
        // spam folder.
        if (this.message.flags.spam || CYahooMailClient.instance.folderIndex == CYahooMailClient.spamIndex) {
            spamSlot.item = markNotSpamCommand;
        } else {
            spamSlot.item = markSpamCommand;
        }
        // Writing into a slot node swaps the entry in place, so it keeps its menu position.
        if (this.message.flags.read) {
            readSlot.item = markUnreadCommand;
        } else {
            readSlot.item = markReadCommand;
        }
        if (this.message.flags.flagged) {
            flagSlot.item = removeFlagCommand;
        } else {
            flagSlot.item = addFlagCommand;
        }
    }

    /**
     * Handles the result of a request.
     * 
     * @param error the error, or null on success
     * @param result the response data
     * @param context the request kind
     */
    public void onResponse(Exception error, byte[] result, int context)
    {
        // Logging runs before the error check, so failed requests are logged too; 8 and 20 share
        // the delete log, and 30 and 31 share the spam log with different tags.
        switch (context) {
            case 8:
            case 20:
                StyledFont.logDelete(error == null ? "succ" : "fail", "<5");
                break;
            case 30:
                StyledFont.logMarkSpam(error == null ? "succ" : "fail", "spam", "<5");
                break;
            case 31:
                StyledFont.logMarkSpam(error == null ? "succ" : "fail", "not_spam", "<5");
                break;
        }
        // An error stops here with its message shown, so none of the success handling below runs
        // and no local counts change.
        if (error != null) {
            showMessage("" + error.getMessage());
        } else {

            switch (context) {
            case 1:
                // Context 1 hands control back to the client's deferred dispatch, with this form
                // as both screen and listener.
                this.client.dispatchDeferred(this, this);
                break;
            case 3:
                try {
                    if (result != null) {
                        // A non-null result is parsed as a message list and added to the current
                        // folder before deciding what to show.
                        MailListItem[] messages = CYahooMailClient.parseMessageList(result);
                        client.getCurrentFolder().addMessages(messages);
                    }
                    
                    // deletePending is set after a confirmed delete and cleared by the Next
                    // command, so the same fetch result either reselects after a delete or
                    // continues to the next message.
                    if (deletePending) {
                        MailListScreen listScreen = client.mailListScreen;
                        FolderNode currentFolder = client.getCurrentFolder();
                        client.getPageIndex();
                        listScreen.showFolder(currentFolder);
                        // After a delete, a messageIndex other than -1 reselects that position,
                        // which now holds a following message; with -1, the first message opens if
                        // the folder has any, otherwise the mail list is shown.
                        if (client.messageIndex != -1) {
                            client.selectMessage(client.messageIndex, this);
                        } else {
                            if (client.getCurrentFolder().messages != null) {
                                client.messageIndex = 0;
                                client.selectMessage(client.messageIndex, this);
                            } else {                        
                                client.showScreen(client.mailListScreen, true);
                            }
                        }
                    } else {                    
                        // For a Next fetch, running the Next command again finds the newly loaded
                        // message.
                        commandAction(nextCommand, this);
                    }
                } catch (Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                                                 new Object[] { e.getMessage() }));
                }
                break;
            case 4:
                // Search results keep their own list, so the mail list receives this response only
                // when the form wasn't opened from search.
                if (!(previousDisplayable instanceof MessageListForm)) {
                    client.mailListScreen.onResponse(error, result, context);
                }
                break;
            case 7:
                try {
                    // The success is applied as a toggle of the current read state, with the
                    // folder's unread count kept in step: unread 5 with a read message marked
                    // unread gives 6, and marking an unread one read gives 4.
                    if (message.flags.read) {
                        folder.info.unread++;
                        message.flags.read = false;
                        showMessage(Localizer.getText("KTextMarkUnReadSuccessfully"));
                    } else {
                        folder.info.unread--;
                        message.flags.read = true;
                        showMessage(Localizer.getText("KTextMarkReadSuccessfully"));
                    }
                    // Saving the folder persists the new unread count together with the flag
                    // change.
                    folder.saveToStore();
                } catch (Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                                                 new Object[] { e.getMessage() }));
                }
                break;
            case 8:
                try {
                    // Only an OK result removes the message locally; otherwise the failure text is
                    // shown and nothing changes.
                    if (CYahooMailClient.isOk(result)) {
                        client.removeCurrentMessage();
                        // When hasMorePages reports none for the current page, all messages are
                        // loaded again and the reply returns in context 3, where deletePending
                        // decides the reselection.
                        if (!client.hasMorePages(client.getPageIndex())) {
                            client.loadAllMessages(this);
                        } else {
                            MailListScreen listScreen = client.mailListScreen;
                            FolderNode currentFolder = client.getCurrentFolder();
                            client.getPageIndex();
                            listScreen.showFolder(currentFolder);
                            // With an index left, that message opens; with -1 the form goes back
                            // and the previous screen shows the deleted notice.
                            if (client.messageIndex != -1) {
                                client.selectMessage(client.messageIndex, this);                               
                            } else {
                                commandAction(returnCommand, this);
                                if (previousDisplayable instanceof MailListScreen) {
                                    client.mailListScreen.showMessage(Localizer.format("KTextMessageDeleted",
                                                                    new Object[] { "1" }));
                                } else {
                                    client.inboxScreen.showMessage(Localizer
                                            .getText("KTextMessageDeleted"));
                                }
                            }
                        }
                    } else {
                        showMessage(Localizer
                                .getText("KTextDeleteMessageFailed"));
                    }
                } catch (Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                                                 new Object[] { e.getMessage() }));
                }
                break;
            case 16: {
                int deleteCount = 0;
                try {
                    // Opened from search results, the message is removed at the search selection
                    // rather than at messageIndex.
                    if (previousDisplayable instanceof MessageListForm) {
                        // The returned id replaces the message id below only when it is non-empty.
                        String messageId = CYahooMailClient.parseMidList(result);
                        int messageIndex = client.messageListScreen.getFocusIndex();
                        // From search, the removal index is the search list's focused row, not
                        // messageIndex.
                        folder.removeMessageAt(messageIndex);
                        
                        // If the spam folder's list is loaded, the message is put first in a copy
                        // one longer: a spam list of 3 becomes 4, with this message at 0 and the
                        // old ones at 1 to 3. An unloaded list stays null and only the flags
                        // change.
                        if (client.folderList.children[CYahooMailClient.spamIndex].messages != null) {
                            MailListItem[] spamMessages = new MailListItem[client.folderList.children[CYahooMailClient.spamIndex].messages.length + 1];
                            System.arraycopy(client.folderList.children[CYahooMailClient.spamIndex].messages, 0, spamMessages, 1, client.folderList.children[CYahooMailClient.spamIndex].messages.length);
                            message.flags.spam = true;
                            message.flags.ham = false;
                            spamMessages[0] = message;
                            client.folderList.children[CYahooMailClient.spamIndex].messages = spamMessages;
                        } else {
                            message.flags.spam = true;
                            message.flags.ham = false;
                        }
                        // Counts move one message from this folder to spam; unread moves too, but
                        // only when the message is unread.
                        client.folderList.children[CYahooMailClient.spamIndex].info.count++;
                        folder.info.count--;
                        if (!message.flags.read) {
                            folder.info.unread--;
                            client.folderList.children[CYahooMailClient.spamIndex].info.unread++;
                        }
                        if (messageId.length() > 0) {
                            message.messageId = messageId;
                        }
                        client.folderList.children[CYahooMailClient.spamIndex].saveToStore();
                        // folderIndex is saved and put back around showFolders so the folder
                        // in view stays the same.
                        int savedFolderIndex = client.folderIndex;
                        client.folderScreen.showFolders(client.folderList);
                        client.folderIndex = savedFolderIndex;
                        
                        // The row is removed from search results before going back, so the list
                        // shown matches the folder counts.
                        client.messageListScreen.removeSelected();
                        commandAction(returnCommand, this);
                        int deletedMessages = 1;
                        // deletedMessages is fixed at 1, so the singular text is chosen.
                        String notice = Localizer.pluralText("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", deletedMessages);
                        client.messageListScreen.showMessage(notice);
                    } else {
                        String messageId = CYahooMailClient.parseMidList(result);
                        int savedFolderIndex = client.folderIndex;
                        // Outside search, messageIndex is the row removed from the folder.
                        folder.removeMessageAt(client.messageIndex);
                        
                        // lastIndexOf('_') > 0 needs an underscore after the first char: "a_1"
                        // gives 1 and counts, "_a" gives 0 and "a1" gives -1, and neither of those
                        // counts. Only a counted id puts the message into spam, updates counts and
                        // saves both folders.
                        if (messageId.lastIndexOf('_') > 0) {
                            ++deleteCount;

                            if (client.folderList.children[CYahooMailClient.spamIndex].messages != null) {
                                MailListItem[] spamMessages = new MailListItem[client.folderList.children[CYahooMailClient.spamIndex].messages.length + 1];
                                System.arraycopy(client.folderList.children[CYahooMailClient.spamIndex].messages, 0, spamMessages, 1, client.folderList.children[CYahooMailClient.spamIndex].messages.length);
                                message.flags.spam = true;
                                message.flags.ham = false;
                                spamMessages[0] = message;
                                client.folderList.children[CYahooMailClient.spamIndex].messages = spamMessages;
                            } else {
                                message.flags.spam = true;
                                message.flags.ham = false;
                            }
                            client.folderList.children[CYahooMailClient.spamIndex].info.count++;
                            if (!message.flags.read) {
                                client.folderList.children[CYahooMailClient.spamIndex].info.unread++;
                            }
                            if (messageId.length() > 0) {
                                message.messageId = messageId;
                            }
                            folder.saveToStore();
                            client.folderList.children[CYahooMailClient.spamIndex].saveToStore();
                            client.folderScreen.showFolders(client.folderList);
                            client.folderIndex = savedFolderIndex;
                        }
                        // deleteCount is 0 or 1 and picks the singular or plural notice, which
                        // goes to the mail list screen or the inbox screen, whichever opened the
                        // form.
                        commandAction(returnCommand, this);
                        if (previousDisplayable instanceof MailListScreen) {
                            client.mailListScreen
                            .showMessage(Localizer.pluralText("KTextMarkSpamSuccessfully",
                                                    "KTextMarkSpamSuccessfullyMultiple",
                                                    deleteCount));
                        } else {
                            client.inboxScreen.showMessage(Localizer.pluralText("KTextMarkSpamSuccessfully",
                                                                "KTextMarkSpamSuccessfullyMultiple",
                                                                deleteCount));
                        }
                    }
                } catch (Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                                                 new Object[] { e.getMessage() }));
                }
                break;
            }
            case 17:
                try {
                    if (previousDisplayable instanceof MessageListForm) {
                        // Mirrors the spam case, moving the message into the inbox folder with
                        // spam cleared and ham set.
                        String messageId = CYahooMailClient.parseMidList(result);
                        int savedFolderIndex = client.folderIndex;
                        folder.removeMessageAt(client.messageListScreen.getFocusIndex());
                        // A loaded inbox list grows by one with this message first, so 10 entries
                        // become 11.
                        if (client.folderList.children[CYahooMailClient.inboxIndex].messages != null) {
                            MailListItem[] notSpamMessages = new MailListItem[client.folderList.children[CYahooMailClient.inboxIndex].messages.length + 1];
                            System.arraycopy(client.folderList.children[CYahooMailClient.inboxIndex].messages, 0, notSpamMessages, 1, client.folderList.children[CYahooMailClient.inboxIndex].messages.length);
                            message.flags.spam = false;
                            message.flags.ham = true;
                            notSpamMessages[0] = message;
                            client.folderList.children[CYahooMailClient.inboxIndex].messages = notSpamMessages;
                        } else {
                            message.flags.spam = false;
                            message.flags.ham = true;
                        }
                        client.folderList.children[CYahooMailClient.inboxIndex].info.count++;
                        folder.info.count--;
                        if (!message.flags.read) {
                            folder.info.unread--;
                            client.folderList.children[CYahooMailClient.inboxIndex].info.unread++;
                        }
                        if (messageId.length() > 0) {
                            message.messageId = messageId;
                        }
                        client.folderList.children[CYahooMailClient.inboxIndex].saveToStore();
                        // folderIndex is saved before and restored after showFolders so the folder
                        // in view stays the same.
                        client.folderScreen.showFolders(client.folderList);
                        client.folderIndex = savedFolderIndex;
                        
                        client.messageListScreen.removeSelected();
                        commandAction(returnCommand, this);
                        client.messageListScreen
                        .showMessage(Localizer.getText("KTextMarkNotSpamSuccessfully"));
                    } else {
                        // As with spam, only an id with '_' after its first char counts and moves
                        // the message into the inbox; count stays 0 otherwise.
                        int count = 0;
                        String msgId = CYahooMailClient.parseMidList(result);
                        int savedFolderIndex = client.folderIndex;
                        folder.removeMessageAt(client.messageIndex);
                        if (msgId.lastIndexOf('_') > 0) {
                            ++count;
                            if (client.folderList.children[CYahooMailClient.inboxIndex].messages != null) {
                                MailListItem[] notSpamMessages = new MailListItem[client.folderList.children[CYahooMailClient.inboxIndex].messages.length + 1];
                                System.arraycopy(client.folderList.children[CYahooMailClient.inboxIndex].messages, 0, notSpamMessages, 1, client.folderList.children[CYahooMailClient.inboxIndex].messages.length);
                                message.flags.spam = false;
                                message.flags.ham = true;
                                notSpamMessages[0] = message;
                                
                                client.folderList.children[CYahooMailClient.inboxIndex].messages = notSpamMessages;
                            } else {
                                message.flags.spam = false;
                                message.flags.ham = true;
                            }
                            
                            client.folderList.children[CYahooMailClient.inboxIndex].info.count++;
                            if (!message.flags.read) {
                                client.folderList.children[CYahooMailClient.inboxIndex].info.unread++;
                            }
                            if (msgId.length() > 0) {
                                message.messageId = msgId;
                            }
                            folder.saveToStore();
                            client.folderList.children[CYahooMailClient.inboxIndex].saveToStore();
                            client.folderScreen.showFolders(client.folderList);
                            client.folderIndex = savedFolderIndex;
                        }
                        commandAction(returnCommand, this);
                        if (previousDisplayable instanceof MailListScreen) {
                            client.mailListScreen
                            .showMessage(Localizer.pluralText("KTextMarkNotSpamSuccessfully",
                                                    "KTextMarkNotSpamSuccessfullyMultiple",
                                                    count));
                        } else {
                            client.inboxScreen.showMessage(Localizer.pluralText("KTextMarkNotSpamSuccessfully",
                                                                "KTextMarkNotSpamSuccessfullyMultiple",
                                                                count));
                        }
                    }
                } catch (Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                                                 new Object[] { e.getMessage() }));
                }
                break;
            // Context 18 sets the flag; the menu entry is swapped here only when the menu holds
            // a single command; otherwise buildMenu swaps it when the menu opens.
            case 18:
                try {
                    message.flags.flagged = true;
                    
                    if (menuCommands != null && menuCommands.size == 1) {
                        menuCommands.remove(addFlagCommand);
                        menuCommands.add(removeFlagCommand);
                        flagSlot.item = removeFlagCommand;
                    }
                    
                    // Opened from search results the message isn't saved to store; otherwise its
                    // flag change is persisted.
                    if (!(previousDisplayable instanceof MessageListForm)) {
                        message.saveToStore();
                    }
                    
                    showMessage(Localizer.getText("KTextFlagAdded"));
                } catch (Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                                                 new Object[] { e.getMessage() }));
                }
                break;
            case 19:
                try {
                    // Mirrors context 18, clearing the flag and swapping back to the add entry
                    // under the same single-command rule.
                    message.flags.flagged = false;
                    
                    if (menuCommands != null && menuCommands.size == 1) {
                        menuCommands.remove(removeFlagCommand);
                        menuCommands.add(addFlagCommand);
                        flagSlot.item = addFlagCommand;
                    }
                    
                    if (!(previousDisplayable instanceof MessageListForm)) {
                        message.saveToStore();
                    }
                    
                    showMessage(Localizer.getText("KTextFlagRemoved"));
                } catch (Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                                                 new Object[] { e.getMessage() }));
                }
                break;
            // Context 20 follows a move to trash; when the returned id contains '_' after its first
            // character, it replaces the message id and the message is counted into the trash
            // folder.
            case 20: {
                int deleteCount = 0;

                try {
                    // The current message is removed locally before the id is checked, so it
                    // leaves the folder even when it isn't counted into trash.
                    client.removeCurrentMessage();
                    String messageId = CYahooMailClient.parseMidList(result);
                    if (messageId.lastIndexOf('_') > 0) {
                        message.messageId = messageId;
                        ++deleteCount;
                        
                        // A loaded trash list gets the message first in a copy one longer; an
                        // unloaded one stays null while the counts still grow.
                        if (client.folderList.children[CYahooMailClient.trashIndex].messages != null) {
                            MailListItem[] deletedMessages = new MailListItem[client.folderList.children[CYahooMailClient.trashIndex].messages.length + 1];
                            deletedMessages[0] = message;
                            System.arraycopy(client.folderList.children[CYahooMailClient.trashIndex].messages, 0, deletedMessages, 1, client.folderList.children[CYahooMailClient.trashIndex].messages.length);
                            client.folderList.children[CYahooMailClient.trashIndex].messages = deletedMessages;
                        }
                        
                        if (!message.flags.read) {
                            client.folderList.children[CYahooMailClient.trashIndex].info.unread++;
                        }
                        client.folderList.children[CYahooMailClient.trashIndex].info.count++;
                        
                        client.folderList.children[CYahooMailClient.trashIndex].saveToStore();
                    }
                    // The notice goes to the screen that opened the form: search list, mail list
                    // or inbox screen.
                    commandAction(returnCommand, this);
                    if (previousDisplayable instanceof MessageListForm) {
                        client.messageListScreen.showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", deleteCount));
                    } else if (previousDisplayable instanceof MailListScreen) {
                        client.mailListScreen.showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", deleteCount));
                    } else {
                        client.inboxScreen.showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", deleteCount));
                    }
                } catch (Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                                                 new Object[] { e.getMessage() }));
                }
                break;
            }
            case 30:                
                // Contexts 30 and 31 follow up with a move of the message from this folder,
                // passing true for 30 and false for 31, with this form listening for the result.
                client.moveMessages(folder.info.folder, message.messageId, true, this);
                break;
            case 31:                
                client.moveMessages(folder.info.folder, message.messageId, false, this);
                break;
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command command, Displayable disp)
    {
        // Every command passes through deferCommand first; when it returns false nothing below
        // runs.
        if (client.deferCommand(command, this)) {
            
            // Back to mail list
            //
            if (command == returnCommand) {
                // From search, the search screen is shown again as it was left.
                if (previousDisplayable instanceof MessageListForm) {
                    client.showScreen(previousDisplayable,
                                      true);
                } else {
                    if (previousDisplayable instanceof MailListScreen) {
                        // The folder focused on the folder screen decides: a loaded one is
                        // reopened through openFolder behind a progress screen; otherwise the mail
                        // list is rebuilt for the current folder with focus kept on the same row.
                        if (client.folderList.children[client.folderScreen.getFocusIndex()].loaded) {
                            try {
                                client.showProgress(Localizer.format("KTextOpening",
                                                          new Object[] { folder.info.folder.displayName }), 
                                          this);
                                client.openFolder(client.folderScreen.getFocusIndex(), true, client.folderScreen);
                            }
                            catch (Exception e) {
                                showMessage(Localizer.format("KTextGenericError", new Object[] { e.getMessage() }));
                            }
                        }
                        else
                        {
                            int index = client.mailListScreen.getFocusIndex();
                            client.mailListScreen.currentFolder = null; // force to refresh
                            client.mailListScreen.showFolder(client.getCurrentFolder());
                            client.mailListScreen.focusItem(index);
                            client.showScreen(client.mailListScreen, true);
                        }
                    } else {
                        // Same refresh for the inbox screen, keeping its focused row.
                        int index = client.inboxScreen.getFocusIndex();
                        client.inboxScreen.currentFolder = null; // force to refresh
                        client.inboxScreen.showFolder(client.getCurrentFolder());
                        client.inboxScreen.focusItem(index);
                        client.showScreen(client.inboxScreen, true);
                    }
                }
                
            } else if (command == quickReplyCommand) {
                // Quick reply gets a new box each time, with this form as its return screen.
                QuickReplyBox quickReply = new QuickReplyBox(message, client, this);             
                CYahooMailClient.showScreen(quickReply);
                
            } else if (command == replyCommand) {
                String subject = message.subject;
                // The reply prefix is added only if the subject doesn't already start with it, so
                // replying to a reply doesn't stack prefixes: subject S becomes prefix+S, and
                // prefix+S stays as it is.
                if (subject.indexOf(Localizer.getText("KTextRe")) != 0) {
                    subject = Localizer.getText("KTextRe") + subject;
                }
                // Reply addresses only the sender's address key, with empty cc and bcc.
                client.composeScreen.populate(message.sender.key, "", "", subject, true, this, false);
                
                String body = "";
                // The quote header uses display name and address; with no display name, the
                // address fills both places.
                if (message.sender.value == null || message.sender.value.length() <= 0) {
                    body = Localizer.format("KTextBody",
                            new Object[] { dateField.text, message.sender.key, message.sender.key });
                } else {
                    body = Localizer.format("KTextBody",
                            new Object[] { dateField.text, message.sender.value, message.sender.key });
                }
                
                // The quoted text is the displayed body, so chat text converted by jsonToText is
                // quoted as shown.
                body += bodyItem.text;
                client.composeScreen.setBody(body);
                client.composeScreen.logTag = "reply";
                client.showScreen(client.composeScreen, true);
                
            } else if (command == nextCommand) {
                // nextMessage returns false when it can't move on; more messages are then loaded
                // only when hasMorePages reports none for the next page, and the reply arrives in
                // context 3.
                if (!client.nextMessage(this)) {
                    if (!client.hasMorePages(client.getPageIndex() + 1)) {
                        // This fetch is for Next, not for a delete, so its result moves on to the
                        // next message.
                        deletePending = false;
                        client.loadAllMessages(this);
                    }
                }
                
            } else if (command == prevCommand) {
                if (!client.previousMessage(this)) {
                    // At the first message an info alert is shown and the form stays.
                    client.showAlert("Already at the beginning of message list", AlertType.INFO);
                }
                
            } else if (command == deleteCommand) {
                // Delete only asks for confirmation; the request itself starts from yesCommand.
                showMessageWithCommands(Localizer.getText("KTextDeleteMessageConfirmation"),
                                        yesCommand, noCommand).setCommandListener(this);                
                
            } else if (command == yesCommand) {
                try {
                    client.showProgress(Localizer.getText("KTextDeletingMessage"), this);
                    // In the trash folder the message is deleted outright; elsewhere it is moved
                    // to trash. Both use the client's current folder and message ids.
                    if (folder == client.folderList.children[CYahooMailClient.trashIndex]) {
                        client.deleteMessage(client.getCurrentFolder().info.folder, client.getCurrentMessage().messageId, this);
                    } else {
                        client.moveMessagesTo(folder.info.folder, client.folderList.children[CYahooMailClient.trashIndex].info.folder,
                                client.getCurrentMessage().messageId, this);
                    }
                    // Set only after the request starts without throwing, so the context 3 fetch
                    // after a delete knows to reselect.
                    deletePending = true;
                } catch (Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                                                 new Object[] { e.getMessage() }));
                }
                
            } else if (command == noCommand) {
                // Cancelling logs the cancel and shows this form again.
                StyledFont.logDelete("cancel", "<5");
                client.showScreen(this, false);
                
            } else if (command == downloadCommand) {
                // A new attachment form is created each time and loaded with this folder and
                // message.
                AttachmentForm attachmentForm = new AttachmentForm(client, this);
                attachmentForm.loadParts(folder, message);
                client.showScreen(attachmentForm, true);
                
            } else if (command == replyAllCommand) {
                String subject = message.subject;
                if (subject.indexOf(Localizer.getText("KTextRe")) != 0) {
                    subject = Localizer.getText("KTextRe") + subject;
                }
                // cc and bcc keys are comma-joined and the leading comma dropped: keys a and b
                // give ",a,b", then "a,b"; with no entries the result stays "".
                String cc = "";
                if (message.cc != null) {
                    for (int i = 0; i < message.cc.length; i++) {
                        cc += "," + message.cc[i].key;
                    }
                    if (cc.length() > 0) {
                        cc = cc.substring(1);
                    }
                }
                String bcc = "";
                if (message.bcc != null) {
                    for (int i = 0; i < message.bcc.length; i++) {
                        bcc += "," + message.bcc[i].key;
                    }
                    if (bcc.length() > 0) {
                        bcc = bcc.substring(1);
                    }
                }
                // With one to address only the sender is addressed; with more, the sender plus
                // every to address other than this account's from address.
                if (message.to.length == 1) {
                    client.composeScreen.populate(message.sender.key, cc, bcc, subject, true, this, false);
                }
                else
                {
                    String recipients = message.sender.key;
                    for (int i = 0; i < message.to.length; i++) {
                        if (message.to[i].key.compareTo(CYahooMailClient.getFromAddress(client)) != 0) {
                            recipients += "," + message.to[i].key;
                        }
                    }
                    client.composeScreen.populate(recipients, cc, bcc, subject, true, this, false);
                }
                String body = "";
                if (message.sender.value == null || message.sender.value.length() <= 0) {
                    body = Localizer.format("KTextBody",
                            new Object[] { dateField.text, message.sender.key, message.sender.key });
                } else {
                    body = Localizer.format("KTextBody",
                            new Object[] { dateField.text, message.sender.value, message.sender.key });
                }
                body += bodyItem.text;
                client.composeScreen.setBody(body);
                client.composeScreen.logTag = "reply";
                client.showScreen(client.composeScreen, true);
                }
                else if (command == forwardCommand) {
                    String subject = message.subject;
                    // Same prefix check as reply, using the forward prefix.
                    if (subject.indexOf(Localizer.getText("KTextFwd")) != 0) {
                        subject = Localizer.getText("KTextFwd") + subject;
                    }
                    // Forward starts with no recipients, cc or bcc.
                    client.composeScreen.populate("", "", "", subject,
                            false, this, false);
                    
                    if (hasAttachments && message.parts != null) {
                        for (int i = 0; i < message.parts.length; ++i) {
                            if (message.parts[i].fileName != null && message.parts[i].fileName.length() > 0) {
            
                                if (message.parts[i].disposition != null && message.parts[i].disposition.toLowerCase().compareTo("attachment") == 0) {
                                    AttachmentItem attachment = new AttachmentItem();
                                    attachment.recordKey = "message://"
                                                + StringUtil.urlEncode(folder.info.folder.folderId)
                                                + '/' + StringUtil.urlEncode(message.messageId) + '/'
                                                + StringUtil.urlEncode(message.parts[i].recordKey);
                                    attachment.mainType = message.parts[i].mainType;
                                    attachment.fileName = message.parts[i].fileName;
                                    client.composeScreen.addAttachment(attachment);
                                } else if (message.parts[i].fileName != null && message.parts[i].fileName.length() > 0 && message.parts[i].mainType.length() > 0 && message.parts[i].mainType.toLowerCase().compareTo("image") == 0) {
                                    AttachmentItem attachment = new AttachmentItem();
                                    attachment.recordKey = "message://"
                                                + StringUtil.urlEncode(folder.info.folder.folderId)
                                                + '/' + StringUtil.urlEncode(message.messageId) + '/'
                                                + StringUtil.urlEncode(message.parts[i].recordKey);
                                    attachment.mainType = message.parts[i].mainType;
                                    attachment.fileName = message.parts[i].fileName;
                                    client.composeScreen.addAttachment(attachment);
                                }
                            }
                        }
                    }
                    // The quote header is built as for reply, and the displayed body text follows
                    // it.
                    String body = "";
                    if (message.sender.value == null || message.sender.value.length() <= 0) {
                        body = Localizer.format("KTextBody",
                                                new Object[] { dateField.text, message.sender.key, message.sender.key });
                    }
                    else {
                        body = Localizer.format("KTextBody", new Object[] { dateField.text, message.sender.value, message.sender.key });
                    }
                    body += bodyItem.text;
                    client.composeScreen.setBody(body);
                    client.composeScreen.logTag = "forward";
                    client.showScreen(client.composeScreen, true);
                    
                }
                else if (command == markReadCommand) {
                    // Marking read or unread passes the current replied flag along; the request
                    // reports back to this form.
                    client.showProgress(Localizer.getText("KTextMarkingRead"), this);
                    client.flagMessage(folder.info.folder, message.messageId, true,
                            message.flags.replied, this);
                    
                }
                else if (command == markUnreadCommand) {
                    client.showProgress(Localizer.getText("KTextMarkingUnRead"), this);
                    client.flagMessage(folder.info.folder, message.messageId, false,
                            message.flags.replied, this);
                    
                }
                else if (command == markSpamCommand) {
                    // Spam marking shows progress and reports back to this form.
                    client.showProgress(Localizer.getText("KTextMarkingAsSpam"), this);
                    client.markSpam(folder.info.folder, message.messageId, true, this);
                    
                }
                else if (command == markNotSpamCommand) {
                    client.showProgress(Localizer.getText("KTextMarkingNotSpam"), this);
                    client.markSpam(folder.info.folder, message.messageId, false, this);
                    
                }
                else if (command == moveCommand) {
                    // From search, this form's message and folder are used and the move form
                    // returns to search; otherwise the client's current message and folder are
                    // used, with the mail list as return screen.
                    if (previousDisplayable instanceof MessageListForm) {
                        client.moveMessageForm.prepare(message, folder, previousDisplayable, this);
                    }
                    else
                    {
                        client.moveMessageForm.prepare(client.getCurrentMessage(), client.getCurrentFolder(), client.mailListScreen, this);
                    }
                    client.showScreen(client.moveMessageForm, true);
                    
                }
                else if (command == addFlagCommand) {
                    // Flag requests only start here; onResponse sets the flag, and the menu entry
                    // follows there or in buildMenu.
                    client.showProgress(Localizer.getText("KTextAddingFlag"), this);
                    client.markFlagged(folder.info.folder, message.messageId, true, this);
                    
                }
                else if (command == removeFlagCommand) {
                    client.showProgress(Localizer.getText("KTextRemovingFlag"), this);
                    client.markFlagged(folder.info.folder, message.messageId, false, this);
                    
                }
                else if (command == detailCommand) {
                    // A new details form is created each time for this message.
                    MessageDetailsForm detailForm = new MessageDetailsForm(client);
                    detailForm.showMessage(message);
                    client.showScreen(detailForm, true);
                    
                }
                else if (command == yesUrlCommand) {
                    // Opens the link saved by openLink.
                    CYahooMailClient.instance.openUrl(pendingUrl);
                    
                }
                else if (command == noUrlCommand) {
                    // Declining the link shows this form again.
                    CYahooMailClient.showScreen(this);
                }
        }
    }
}
