/*
 * Shows a list of mail items as a focusable canvas and runs menu actions (open, delete, spam,
 * move, read state, flag, paging) on the focused message. Each action sends a request through the
 * mail client with this form as the listener, and onResponse then updates the local array, the
 * owning folder's cached list and counts, and the shown items according to the response type. The
 * messages array, folder.messages and the canvas items are kept in the same order, so focusIndex
 * selects the same message in all three. Paging is started from key presses or drags near the end
 * of the list, guarded by loadingMore until a page response or an error arrives.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class MessageListForm extends ItemCanvas implements CommandListener, ResponseListener {
    
    private CYahooMailClient mailClient;
    public Command openCommand;
    private Command okCommand;
    private Command returnCommand;
    private Command nextPageCommand;
    private Command prevPageCommand;
    private Command deleteCommand;
    private Command markSpamCommand;
    private Command markNotSpamCommand;
    private Command moveCommand;
    private Command markReadCommand;
    private Command markUnreadCommand;
    private Command addFlagCommand;
    private Command removeFlagCommand;
    private Command yesCommand;
    private Command noCommand;
    /**
     * Menu list node that holds either markReadCommand or markUnreadCommand; buildMenu writes into
     * the node directly, so the visible menu changes without re-adding commands.
     */
    private ListNode readCommandSlot;
    /**
     * Menu list node swapped between addFlagCommand and removeFlagCommand in the same way.
     */
    private ListNode flagCommandSlot;
    /**
     * Set to 14 or 15 just before a read-state request from the menu; case 7 of onResponse reads
     * it to tell a menu mark from the automatic mark done after opening an unread message.
     */
    private int pendingAction;
    /**
     * Array shown in the canvas; once a placeholder is gone, its index equals the canvas item
     * index, which the action handlers rely on when they read messages[focusIndex].
     */
    private MailListItem[] messages;
    private FolderNode folder;
    private Displayable returnScreen;
    /**
     * One detail view reused for every opened message.
     */
    private MessageForm messageView;
    /**
     * Placeholder item appended when there is nothing to show.
     */
    private TextItem emptyLabel;
    /**
     * True while a next-page request is outstanding, so repeated key presses or drags do not send
     * duplicate page requests.
     */
    private boolean loadingMore;
    
    /**
     * Builds every command once so that later checks can compare by reference; openCommand, the
     * page commands, okCommand and the yes/no pair are not put in the menu here.
     */
    public MessageListForm(CYahooMailClient mailClient) {
        super(Localizer.getText("KTextSearchResult"));
        this.mailClient = mailClient;
        pendingAction = 0;
        loadingMore = false;
        emptyLabel = new TextItem(Localizer.getText("KTextNoSearchResult"), 1);
        messageView = new MessageForm(this.mailClient);
        setCommandListener(this);
        openCommand = new Command(Localizer.getText("KCmdOpen"),
                Command.OK, 1);
        // KeyCommand ties a keypad character to the command; read and unread share '9', spam and
        // not-spam share '7', and both flag commands share '*', each pair taking one menu slot.
        deleteCommand = new KeyCommand(Localizer.getText("KCmdDelete"),
                Command.SCREEN, '3');
        markSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkAsSpam"),
                Command.SCREEN, '7');
        markNotSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkNotSpam"),
                Command.SCREEN, '7');
        moveCommand = new KeyCommand(Localizer.getText("KCmdMove"),
                Command.SCREEN, '8');
        nextPageCommand = new Command(Localizer.getText("KCmdNextPage"),
                Command.SCREEN, 1);
        prevPageCommand = new Command(Localizer.getText("KCmdPrevPage"),
                Command.SCREEN, 1);
        markReadCommand = new KeyCommand(Localizer.getText("KCmdMarkRead"),
                Command.SCREEN, '9');
        markUnreadCommand = new KeyCommand(Localizer.getText("KCmdMarkUnRead"),
                Command.SCREEN, '9');
        addFlagCommand = new KeyCommand(Localizer.getText("KCmdAddFlag"),
                Command.SCREEN, '*');
        removeFlagCommand = new KeyCommand(Localizer.getText("KCmdRemoveFlag"),
                Command.SCREEN, '*');
        returnCommand = new Command(Localizer.getText("KCmdBack"), Command.BACK, 1);
        yesCommand = new Command(Localizer.getText("KCmdYes"), Command.SCREEN, 1);
        noCommand = new Command(Localizer.getText("KCmdNo"), Command.BACK, 1);
        okCommand = new Command(Localizer.getText("KCmdOK"), Command.SCREEN, 1);
        addCommand(deleteCommand);
        addCommand(markSpamCommand);
        addCommand(moveCommand);
        addCommand(markReadCommand);
        // remember the menu slots whose command is swapped in buildMenu
        readCommandSlot = menuCommands.tail;
        addCommand(addFlagCommand);
        flagCommandSlot = menuCommands.tail;
        addCommand(returnCommand);
    }
    
    /**
     * Rebuilds the canvas from the given array, keeping the focus position when the same folder is
     * shown again and moving it to the top for a different folder. For example, refreshing the
     * same folder with focus at 5 leaves focus at 5.
     */
    public final void showMessages(FolderNode folder, MailListItem[] messages, Displayable returnScreen) {
        // Focus is read before reset so the old position is still available afterwards.
        int focus = focusIndex;
        reset();
        this.messages = messages;
        if (this.messages != null) {
            for (int i = 0; i < this.messages.length; i++) {
                appendItem(this.messages[i]);
            }
            if (this.folder != folder) {
                focusItem(0);
            } else {
                focusItem(focus);
            }
        }
        // Assigned only after the comparison above, which needs the previously shown folder; the
        // folder's cached list then shares this same array.
        this.folder = folder;
        this.folder.messages = this.messages;
        // With no messages, the placeholder is shown and all message actions leave the menu. They
        // are added back below when messages return.
        if ((items == null) || (items.size == 0)) {
            appendItem(emptyLabel);
            menuCommands.remove(deleteCommand);
            menuCommands.remove(markNotSpamCommand);
            menuCommands.remove(markSpamCommand);
            menuCommands.remove(moveCommand);
            menuCommands.remove(markReadCommand);
            menuCommands.remove(markUnreadCommand);
            menuCommands.remove(addFlagCommand);
            menuCommands.remove(removeFlagCommand);
        } else if ((items.head.item instanceof TextItem) && (this.folder.messages != null) && (this.folder.messages.length > 0)) {
            removeItem(0);
        }
        // Commands are re-added only when the menu list is empty, and the slot nodes are captured
        // again because new nodes replace the removed ones.
        if ((this.messages != null) && (this.messages.length > 0) && (menuCommands.size == 0)) {
            addCommand(deleteCommand);
            addCommand(markSpamCommand);
            addCommand(moveCommand);
            addCommand(markReadCommand);
            readCommandSlot = menuCommands.tail;
            addCommand(addFlagCommand);
            flagCommandSlot = menuCommands.tail;
        }
        this.returnScreen = returnScreen;
    }
    
    public final void onActivate() {
    }
    
    /**
     * Builds an array one shorter that skips focusIndex, then redisplays it through showMessages
     * with the same folder so focus stays at the same index. With four messages and focus 1, the
     * result holds old indexes 0, 2 and 3, and focus now lands on what was index 2. The array must
     * not be empty; with zero messages the new length is -1 and the allocation throws.
     */
    public final void removeSelected() {
        MailListItem[] newList = new MailListItem[messages.length - 1];
        int j = 0;
        for (int i = 0; i < messages.length; i++) {
            if (i != focusIndex) {
                newList[j] = messages[i];
                j++;
            }
        }
        showMessages(folder, newList, returnScreen);
    }

    // adjusts the menu commands to the focused message
    public final void buildMenu(CommandMenu menu) {
        // The placeholder of an empty list is an item too, but there is no message to index.
        if ((messages == null) || (messages.length == 0)) {
            return;
        }
        // Read and flag slots are set from the focused message's flags, so a read message offers
        // mark-unread and a flagged one offers remove-flag.
        if ((items != null) && (items.size > 0)) {
            if (getFocusedItem() instanceof MailListItem) {
                MailListItem message;
                if ((message = (MailListItem) getFocusedItem()).flags.read) {
                    readCommandSlot.item = markUnreadCommand;
                } else {
                    readCommandSlot.item = markReadCommand;
                }
                if (message.flags.flagged) {
                    flagCommandSlot.item = removeFlagCommand;
                } else {
                    flagCommandSlot.item = addFlagCommand;
                }
            }
            // For a message whose owner folder id equals this literal, a copy of the menu list
            // loses the move, delete, spam and read-state commands; working on a copy leaves the
            // form's own command list whole for the next message.
            if ((messages[focusIndex].owner != null) && messages[focusIndex].owner.folderId.equals("%40C%40Chats")) {
                ObjectList cmds;
                (cmds = menu.commands.copy()).remove(deleteCommand);
                cmds.remove(markNotSpamCommand);
                cmds.remove(markSpamCommand);
                cmds.remove(moveCommand);
                cmds.remove(markReadCommand);
                cmds.remove(markUnreadCommand);
                menu.setCommands(cmds);
                return;
            }
            // Draft messages keep delete and the read and flag commands, but lose the spam and
            // move commands, again only in the copy given to the menu.
            if ((messages[focusIndex].owner != null) && messages[focusIndex].owner.folderId.equals("Draft")) {
                ObjectList cmds;
                (cmds = menu.commands.copy()).remove(markNotSpamCommand);
                cmds.remove(markSpamCommand);
                cmds.remove(moveCommand);
                menu.setCommands(cmds);
            }
        }
    }
    
    /**
     * Routes every command; each message action first checks that the folder holds messages, since
     * the focused item may be the empty placeholder.
     */
    public final void commandAction(Command c, Displayable d) {
        // When the mail client defers the command, nothing is done now; case 1 of onResponse later
        // calls dispatchDeferred with this form.
        if (!mailClient.deferCommand(c, this)) {
            return;
        }
        if (c == openCommand) {
            if ((folder.messages != null) && (folder.messages.length > 0)) {
                try {
                    mailClient.showProgress(Localizer.getText("KTextOpeningMessage"), this);
                    // Uses the array entry at focusIndex; the type 4 response then fills in the
                    // focused item's detail.
                    mailClient.getMessage(folder.info.folder, messages[focusIndex].messageId, this);
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
        } else if (c == markSpamCommand) {
            if ((folder.messages != null) && (folder.messages.length > 0)) {
                try {
                    mailClient.showProgress(Localizer.getText("KTextMarkingAsSpam"), this);
                    mailClient.markSpam(folder.info.folder, ((MailListItem) getFocusedItem()).messageId, true, this);
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
        } else if (c == markNotSpamCommand) {
            if ((folder.messages != null) && (folder.messages.length > 0)) {
                try {
                    mailClient.showProgress(Localizer.getText("KTextMarkingNotSpam"), this);
                    mailClient.markSpam(folder.info.folder, ((MailListItem) getFocusedItem()).messageId, false, this);
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
        } else if (c == moveCommand) {
            if ((folder.messages != null) && (folder.messages.length > 0)) {
                // The focus index is handed to the mail client so the move screen can work on the
                // same message.
                mailClient.messageIndex = focusIndex;
                mailClient.moveMessageForm.prepare((MailListItem) getFocusedItem(), folder);
                mailClient.showScreen(mailClient.moveMessageForm, true);
            }
        } else if (c == markReadCommand) {
            if ((folder.messages != null) && (folder.messages.length > 0)) {
                MailListItem mailListItem = (MailListItem) getFocusedItem();
                mailClient.showProgress(Localizer.getText("KTextMarkingRead"), this);
                // Recorded before the request so the type 7 response takes the menu branch; these
                // two read-state branches have no try block.
                pendingAction = 14;
                mailClient.flagMessage(folder.info.folder, mailListItem.messageId, true, mailListItem.flags.replied, this);
            }
        } else if (c == markUnreadCommand) {
            if ((folder.messages != null) && (folder.messages.length > 0)) {
                MailListItem mailListItem = (MailListItem) getFocusedItem();
                mailClient.showProgress(Localizer.getText("KTextMarkingUnRead"), this);
                pendingAction = 15;
                mailClient.flagMessage(folder.info.folder, mailListItem.messageId, false, mailListItem.flags.replied, this);
            }
        } else if (c == addFlagCommand) {
            if ((folder.messages != null) && (folder.messages.length > 0)) {
                try {
                    mailClient.showProgress(Localizer.getText("KTextAddingFlag"), this);
                    mailClient.markFlagged(folder.info.folder, ((MailListItem) getFocusedItem()).messageId, true, this);
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
        } else if (c == removeFlagCommand) {
            if ((folder.messages != null) && (folder.messages.length > 0)) {
                try {
                    mailClient.showProgress(Localizer.getText("KTextRemovingFlag"), this);
                    mailClient.markFlagged(folder.info.folder, ((MailListItem) getFocusedItem()).messageId, false, this);
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
        } else if (c == returnCommand) {
            mailClient.showScreen(returnScreen, true);
        } else if (c == nextPageCommand) {
            // The next page starts at the number of messages already loaded and uses the text
            // still in the search screen's field, escaped for the request body as that screen does.
            String query = mailClient.searchScreen.queryField.getText();
            query = StringReplacer.replaceAll(StringReplacer.replaceAll(StringReplacer.replaceAll(query, "\\", "\\\\"), "\"", "\\\""), "/", "\\/");
            mailClient.searchMessagesAt(query, messages.length, this);
        } else if ((c != prevPageCommand) && (c != okCommand)) {
            if (c == deleteCommand) {
                if ((folder.messages != null) && (folder.messages.length > 0)) {
                    // Delete first asks for confirmation; the dialog's commands come back to this
                    // method as yesCommand or noCommand.
                    ConfirmDialog confirm = showMessageWithCommands(Localizer.getText("KTextDeleteMessageConfirmation"),
                            yesCommand, noCommand);
                    confirm.setCommandListener(this);
                    return;
                }
            } else if (c == yesCommand) {
                try {
                    mailClient.showProgress(Localizer.getText("KTextDeletingMessage"), this);
                    // Deleting moves the focused message into the folder at trashIndex of the
                    // client's folder tree.
                    mailClient.moveMessagesTo(folder.info.folder, mailClient.folderList.children[CYahooMailClient.trashIndex].info.folder,
                            ((MailListItem) getFocusedItem()).messageId, this);
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            } else if (c == noCommand) {
                // A cancelled delete is logged and this list is shown again.
                StyledFont.logDelete("cancel", "<5");
                mailClient.showScreen(this, false);
            }
        }
    }
    
    /**
     * Triggers the next page when the user moves down within the last three items and the folder
     * reports more messages than are loaded. With 10 items, focus at 7 or more qualifies, since 7
     * >= 10 - 3.
     */
    protected final void keyPressed(int keyCode) {
        // load the next page when moving down near the end of the list
        if ((this.getGameAction(keyCode) == DOWN) && !loadingMore) {
            if ((focusIndex >= items.size - 3) && (messages.length < folder.info.count)) {
                commandAction(nextPageCommand, this);
                loadingMore = true;
            }
        }
        // The key is still passed on, so focus moves even when a page request was just sent.
        super.keyPressed(keyCode);
    }
    
    /**
     * Requests the next page once a drag leaves the view at its maximum scroll and the folder
     * still has unloaded messages.
     */
    protected final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        if ((scrollOffset == maxScroll) && !loadingMore && (messages.length < folder.info.count)) {
            loadingMore = true;
            commandAction(nextPageCommand, this);
        }
    }    
    
    /**
     * Handles every reply of the requests started above, keyed by response type.
     */
    public final void onResponse(Exception e, byte[] data, int type) {
        // Delete and spam outcomes are logged before the error check, so failed requests are
        // logged as well.
        switch (type) {
            case 8:
            case 20:
                StyledFont.logDelete((e == null) ? "succ" : "fail", "<5");
                break;
            case 30:
                StyledFont.logMarkSpam((e == null) ? "succ" : "fail", "spam", "<5");
                break;
            case 31:
                StyledFont.logMarkSpam((e == null) ? "succ" : "fail", "not_spam", "<5");
                break;
            default:
                break;
        }
        // Any error is shown as its message, and loadingMore is cleared so paging can be tried
        // again.
        if (e != null) {
            showMessage("" + e.getMessage());
            loadingMore = false;
            return;
        }
        FolderNode folder = this.folder;
        // Taken before any removal, so in the move and spam cases it still refers to the message
        // acted on after removeSelected shifts the focus to another entry.
        MailListItem mailListItem = (MailListItem) getFocusedItem();
        switch (type) {
            case 1:
                mailClient.dispatchDeferred(this, this);
                return;
            case 3:
                mailClient.folderScreen.onResponse(e, data, type);
                return;
            case 4:
                // Fills the focused item with the parsed detail and prepares the view; an unread
                // message is first marked read on the server, and the type 7 reply shows the view,
                // with pendingAction left at 0 for that branch.
                try {
                    mailClient.parseMessageDetail(data, mailListItem);
                    messageView.show(folder, mailListItem, this);
                    if (!mailListItem.flags.read) {
                        pendingAction = 4;
                        mailClient.lastRpcCode = 4;
                        pendingAction = 0;
                        mailClient.flagMessage(folder.info.folder, mailListItem.messageId, true, mailListItem.flags.replied, this);
                        return;
                    }
                    mailClient.showScreen(messageView, true);
                    return;
                } catch (JsonException ex) {
                    showMessage(Localizer.getText("KTextInvalidMessageId"));
                    return;
                } catch (NullPointerException ex) {
                    showMessage(Localizer.getText("KTextInvalidMessageId"));
                    return;
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                    return;
                }
            case 7:
                try {
                    // Menu-driven read changes adjust the folder's unread count only when the flag
                    // really changes, so marking an already-read message read leaves the count as
                    // it was.
                    if ((pendingAction == 14) || (pendingAction == 15)) {
                        String statusText;
                        if (pendingAction == 14) {
                            statusText = Localizer.getText("KTextMarkReadSuccessfully");
                            if (!mailListItem.flags.read) {
                                folder.info.unread--;
                                mailListItem.flags.read = true;
                            }
                        } else {
                            statusText = Localizer.getText("KTextMarkUnReadSuccessfully");
                            if (mailListItem.flags.read) {
                                folder.info.unread++;
                                mailListItem.flags.read = false;
                            }
                        }
                        showMessage(statusText);
                        return;
                    }
                    // marked as read after opening the message
                    mailListItem.flags.read = true;
                    // The guard keeps the unread count from going below zero.
                    if (folder.info.unread > 0) {
                        folder.info.unread--;
                    }
                    mailClient.showScreen(messageView, true);
                    return;
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                    return;
                }
            case 8:
                try {
                    // The message is removed from the folder and the list only when the reply is
                    // OK; otherwise a failure text is shown.
                    if (CYahooMailClient.isOk(data)) {
                        if (this.folder.messages != null) {
                            MailListItem deleted = (MailListItem) getFocusedItem();
                            // drop the stored attachments of the deleted message
                            if (RecordStoreQueue.storeExists("att_" + deleted.messageId.substring(deleted.messageId.length() - 20))) {
                                RecordStoreQueue.deleteStores("att_" + deleted.messageId.substring(deleted.messageId.length() - 20));
                            }
                        }
                        this.folder.removeMessageAt(focusIndex);
                        removeSelected();
                        showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", 1));
                        return;
                    }
                    showMessage(Localizer.getText("KTextDeleteMessageFailed"));
                    return;
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                    return;
                }
            case 16: {
                // Counts moved messages for the plural text, so it stays 0 unless the returned id
                // is usable.
                int movedCount = 0;
                try {
                    // The list entry goes first; the parsed id then replaces the held item's id,
                    // and only an id with an underscore after its first character counts as a
                    // move.
                    removeSelected();
                    mailListItem.messageId = CYahooMailClient.parseMidList(data);
                    if (mailListItem.messageId.lastIndexOf('_') > 0) {
                        movedCount++;
                        // When the spam folder has a cached list, the moved message is put at its
                        // front in a new array one longer; in both branches its spam flags are
                        // set.
                        if (mailClient.folderList.children[CYahooMailClient.spamIndex].messages != null) {
                            MailListItem[] messageList = new MailListItem[mailClient.folderList.children[CYahooMailClient.spamIndex].messages.length + 1];
                            System.arraycopy(mailClient.folderList.children[CYahooMailClient.spamIndex].messages, 0, messageList, 1,
                                    mailClient.folderList.children[CYahooMailClient.spamIndex].messages.length);
                            mailListItem.flags.spam = true;
                            mailListItem.flags.ham = false;
                            messageList[0] = mailListItem;
                            mailClient.folderList.children[CYahooMailClient.spamIndex].messages = messageList;
                        } else {
                            mailListItem.flags.spam = true;
                            mailListItem.flags.ham = false;
                        }
                        if (!mailListItem.flags.read) {
                            mailClient.folderList.children[CYahooMailClient.spamIndex].info.unread++;
                        }
                        // The spam folder's totals change and are stored even when it has no
                        // cached list.
                        mailClient.folderList.children[CYahooMailClient.spamIndex].info.count++;
                        mailClient.folderList.children[CYahooMailClient.spamIndex].saveToStore();
                    }
                    showMessage(Localizer.pluralText("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", movedCount));
                    return;
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                    return;
                }
            }
            case 17:
                try {
                    // The refresh of the folder tree may change folderIndex, so it is saved and put
                    // back.
                    int savedFolderIndex = mailClient.folderIndex;
                    folder.removeMessageAt(focusIndex);
                    // The shown list and its array lose the message too.
                    removeSelected();
                    mailListItem.flags.spam = false;
                    mailListItem.flags.ham = true;
                    mailClient.folderList.children[CYahooMailClient.inboxIndex].info.count++;
                    if (!mailListItem.flags.read) {
                        mailClient.folderList.children[CYahooMailClient.inboxIndex].info.unread++;
                    }
                    mailClient.folderList.children[CYahooMailClient.inboxIndex].saveToStore();
                    mailClient.folderScreen.showFolders(mailClient.folderList);
                    mailClient.folderIndex = savedFolderIndex;
                    showMessage(Localizer.pluralText("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple", 1));
                    return;
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                    return;
                }
            case 18:
                try {
                    // The flag is set locally only after the server confirms, and refresh redraws
                    // the item.
                    mailListItem.flags.flagged = true;
                    mailListItem.refresh();
                    showMessage(Localizer.getText("KTextFlagAdded"));
                    return;
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                    return;
                }
            case 19:
                try {
                    mailListItem.flags.flagged = false;
                    mailListItem.refresh();
                    showMessage(Localizer.getText("KTextFlagRemoved"));
                    return;
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                    return;
                }
            // The trash counterpart of the spam case: the item gets the new id, is prepended to a
            // cached trash list if one exists, and trash counts are updated and stored.
            case 20: {
                int movedCount = 0;
                try {
                    removeSelected();
                    String newId = CYahooMailClient.parseMidList(data);
                    // Unlike the spam case, the held item's id is replaced only when the parsed id
                    // passes the underscore check.
                    if (newId.lastIndexOf('_') > 0) {
                        mailListItem.messageId = newId;
                        movedCount++;
                        if (mailClient.folderList.children[CYahooMailClient.trashIndex].messages != null) {
                            MailListItem[] messageList;
                            (messageList = new MailListItem[mailClient.folderList.children[CYahooMailClient.trashIndex].messages.length + 1])[0] = mailListItem;
                            System.arraycopy(mailClient.folderList.children[CYahooMailClient.trashIndex].messages, 0, messageList, 1,
                                    mailClient.folderList.children[CYahooMailClient.trashIndex].messages.length);
                            mailClient.folderList.children[CYahooMailClient.trashIndex].messages = messageList;
                        }
                        if (!mailListItem.flags.read) {
                            mailClient.folderList.children[CYahooMailClient.trashIndex].info.unread++;
                        }
                        mailClient.folderList.children[CYahooMailClient.trashIndex].info.count++;
                        mailClient.folderList.children[CYahooMailClient.trashIndex].saveToStore();
                    }
                    showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", movedCount));
                    return;
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                    return;
                }
            }
            case 21:
                try {
                    MailListItem[] loaded;
                    // Appends the parsed page after the loaded messages: 25 loaded plus 25 new
                    // gives a 50-element array, shared with the folder, and only the new items are
                    // appended to the canvas.
                    MailListItem[] merged = new MailListItem[(loaded = mailClient.parseMessages(data, this.folder)).length + messages.length];
                    System.arraycopy(messages, 0, merged, 0, messages.length);
                    System.arraycopy(loaded, 0, merged, messages.length, loaded.length);
                    messages = merged;
                    this.folder.messages = messages;
                    for (int i = 0; i < loaded.length; i++) {
                        appendItem(loaded[i]);
                    }
                    repaintAsync();
                } catch (Exception ex) {
                    showMessage(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
                // Cleared whether the page parsed or failed, so scrolling can request again.
                loadingMore = false;
                break;
            case 30:
                // Types 30 and 31 come back from markSpam. The spam change is then applied through
                // the mail client for the focused message.
                mailClient.moveMessages(this.folder.info.folder, ((MailListItem) getFocusedItem()).messageId, true, this);
                return;
            case 31:
                // Same as type 30 with the spam flag false.
                mailClient.moveMessages(this.folder.info.folder, ((MailListItem) getFocusedItem()).messageId, false, this);
                return;
            default:
                break;
        }
    }
}
