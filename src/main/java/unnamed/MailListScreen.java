/*
 * Shows the message list of one mail folder and turns menu commands, key presses and drags into
 * work on the shared client, then updates the list when each reply arrives. showFolder builds the
 * menu for the kind of folder and appends the folder's loaded messages. commandAction either edits
 * a local mobile folder directly or starts a request with this screen as listener. onResponse
 * switches on the request type to update flags, counts and stores and to redraw. Before most
 * requests the focus index is copied into client.messageIndex, and only then is
 * client.getCurrentMessage read; pendingAction, pageLoading and currentFolder carry state from a
 * command to its response.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Acts as both the command listener and the response listener, so menu choices and request results
 * come back to the same object. ItemCanvas supplies the items list, focus index, menu list, root
 * item and scroll state used throughout.
 */
public final class MailListScreen extends ItemCanvas
    implements CommandListener, ResponseListener
{

    /**
     * Creates every command once with a localized label. The KeyCommand ones carry a key shortcut.
     * Spam and not spam share '7', read and unread share '9', and add and remove flag share '*',
     * because only one command of each pair sits in its menu slot at a time. The starting menu
     * matches the non-mobile layout built by showFolder.
     */
    public MailListScreen(CYahooMailClient mailClient)
    {
        super("Inbox");
        pendingAction = 0;
        pageLoading = false;
        // Placeholder shown when a folder has no messages; it is made once and reused by every
        // showFolder call.
        emptyItem = new TextItem(Localizer.getText("KTextNoMessage"), 1);
        client = mailClient;
        setCommandListener(this);
        openCommand = new Command(Localizer.getText("KCmdOpen"), Command.OK, 1);
        checkMailCommand = new KeyCommand(Localizer.getText("KCmdCheckMail"), Command.SCREEN, '1');
        okCommand = new Command(Localizer.getText("KCmdOK"), Command.SCREEN, 1);
        composeCommand = new KeyCommand(Localizer.getText("KCmdCompose"), Command.SCREEN, '2');
        deleteCommand = new KeyCommand(Localizer.getText("KCmdDelete"), Command.SCREEN, '3');
        markSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkAsSpam"), Command.SCREEN, '7');
        markNotSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkNotSpam"), Command.SCREEN, '7');
        moveCommand = new KeyCommand(Localizer.getText("KCmdMove"), Command.SCREEN, '8');
        nextPageCommand = new Command(Localizer.getText("KCmdNextPage"), Command.SCREEN, 1);
        markReadCommand = new KeyCommand(Localizer.getText("KCmdMarkRead"), Command.SCREEN, '9');
        markUnreadCommand = new KeyCommand(Localizer.getText("KCmdMarkUnRead"), Command.SCREEN, '9');
        addFlagCommand = new KeyCommand(Localizer.getText("KCmdAddFlag"), Command.SCREEN, '*');
        removeFlagCommand = new KeyCommand(Localizer.getText("KCmdRemoveFlag"), Command.SCREEN, '*');
        returnCommand = new Command(Localizer.getText("KCmdBack"), Command.BACK, 1);
        deleteYesCommand = new Command(Localizer.getText("KCmdYes"), Command.SCREEN, 1);
        deleteNoCommand = new Command(Localizer.getText("KCmdNo"), Command.BACK, 1);
        emptyFolderCommand = new Command(Localizer.getText("KCmdEmpty"), Command.SCREEN, 1);
        emptyYesCommand = new Command(Localizer.getText("KCmdYes"), Command.SCREEN, 1);
        emptyNoCommand = new Command(Localizer.getText("KCmdNo"), Command.BACK, 1);
        showMultipleCommand = new Command(Localizer.getText("KCmdShowMultiple"), Command.SCREEN, 1);
        addCommand(checkMailCommand);
        addCommand(composeCommand);
        addCommand(showMultipleCommand);
        addCommand(deleteCommand);
        // Right after addCommand, menuCommands.tail is the node just appended. Keeping that node
        // lets later code change which command the slot holds, such as read versus unread, without
        // rebuilding the menu. The node only belongs to the current menuCommands list, so
        // showFolder sets these node fields again each time it makes a new list.
        deleteCommandGroup = menuCommands.tail;
        addCommand(markSpamCommand);
        spamCommandGroup = menuCommands.tail;
        addCommand(moveCommand);
        addCommand(markReadCommand);
        readCommandGroup = menuCommands.tail;
        addCommand(addFlagCommand);
        flagCommandGroup = menuCommands.tail;
        addCommand(returnCommand);
    }

    /**
     * Rebuilds the whole screen for a folder. It saves the focus, resets the items, builds a menu
     * for the folder kind, sets the tracking name and header, appends the messages, restores the
     * focus, and finally handles the empty case. Response handlers call it after they change a
     * folder's message array, so the list always reflects that array.
     */
    public final void showFolder(FolderNode folder)
    {
        System.gc();
        // selectionMode is static, so this turns multi-select off for every MailListItem, not just
        // the ones in this list.
        MailListItem.selectionMode = false;
        Object obj = null;
        // Read before reset so the same position can be focused again once the items are rebuilt.
        int index = super.focusIndex;
        reset();
        // A fresh menu list; the slot nodes kept from earlier calls refer to the old list, and the
        // branches below reassign them.
        menuCommands = new ObjectList();
        super.backCommand = null;
        // Mobile folders get a shorter menu without check mail, show multiple, spam or move; their
        // other commands act locally in commandAction.
        if(folder.info.mobile)
        {
            addCommand(composeCommand);
            addCommand(deleteCommand);
            deleteCommandGroup = menuCommands.tail;
            addCommand(markReadCommand);
            readCommandGroup = menuCommands.tail;
            addCommand(addFlagCommand);
            flagCommandGroup = menuCommands.tail;
            addCommand(returnCommand);
        } else
        {
            addCommand(checkMailCommand);
            addCommand(composeCommand);
            addCommand(showMultipleCommand);
            addCommand(deleteCommand);
            deleteCommandGroup = menuCommands.tail;
            addCommand(markSpamCommand);
            spamCommandGroup = menuCommands.tail;
            addCommand(moveCommand);
            addCommand(markReadCommand);
            readCommandGroup = menuCommands.tail;
            addCommand(addFlagCommand);
            flagCommandGroup = menuCommands.tail;
            addCommand(returnCommand);
        }
        // Next page is offered while the server holds more messages than are loaded.
        if(folder.messages != null && folder.info.count > folder.messages.length)
            addCommand(nextPageCommand);
        if(folder != null)
        {

            // The localized folder name is compared with each localized label to pick a fixed
            // English name for tracking; any name that matches none becomes "User Folder". For
            // example, a name equal to Localizer.getText("KTextTrash") gives "Trash".
            String title = null;
            String folderName = folder.info.folder.displayName;
            if(folderName.equals(Localizer.getText("KTextInbox")))
                title = "Inbox";
            else
            if(folderName.equals(Localizer.getText("KTextSent")))
                title = "Sent";
            else
            if(folderName.equals(Localizer.getText("KTextDraft")))
                title = "Drafts";
            else
            if(folderName.equals(Localizer.getText("KTextMobileDraft")))
                title = "Mobile Drafts";
            else
            if(folderName.equals(Localizer.getText("KTextSpam")))
                title = "Spam";
            else
            if(folderName.equals(Localizer.getText("KTextTrash")))
                title = "Trash";
            else
            if(folderName.equals(Localizer.getText("KTextConversation")))
                title = "Conversations";
            else
                title = "User Folder";
            // Read by onActivate as the "screen" parameter.
            this.trackingName = title;
            // The empty-folder command is offered only for Spam or Trash, and only while the
            // folder's count is above zero.
            if(((folderName.compareTo(Localizer.getText("KTextSpam")) == 0) || (folderName.compareTo(Localizer.getText("KTextTrash")) == 0)) && folder.info.count > 0)
            {
                // The node after the delete slot is checked so the command is not inserted when it
                // already sits there. In the non-mobile layout, check mail, compose, show multiple
                // and delete come first, so index 4 is the place right after delete if insert
                // counts from zero.
                if(deleteCommandGroup.next.item != emptyFolderCommand)
                    menuCommands.insert(4, emptyFolderCommand);
            } else
            {
                // Every other folder, and an empty Spam or Trash, has the command taken out.
                menuCommands.remove(emptyFolderCommand);
            }
            // In Spam, the spam slot holds "not spam", so the same menu position and key '7' send
            // the opposite request.
            if(folderName.compareTo(Localizer.getText("KTextSpam")) == 0)
                spamCommandGroup.item = markNotSpamCommand;
            else
                spamCommandGroup.item = markSpamCommand;
            // Sent loses mark spam; Draft also loses move; Conversations lose delete, spam, move
            // and both read commands.
            if(folderName.compareTo(Localizer.getText("KTextSent")) == 0)
                menuCommands.remove(markSpamCommand);
            if(folderName.compareTo(Localizer.getText("KTextDraft")) == 0)
            {
                menuCommands.remove(markSpamCommand);
                menuCommands.remove(moveCommand);
            }
            if(folderName.compareTo(Localizer.getText("KTextConversation")) == 0)
            {
                menuCommands.remove(deleteCommand);
                menuCommands.remove(markSpamCommand);
                menuCommands.remove(moveCommand);
                menuCommands.remove(markReadCommand);
                menuCommands.remove(markUnreadCommand);
            }
            // The header is built from unread count, total count and folder name, passed in that
            // order; where each appears depends on the KHeaderFolder text.
            String header = Localizer.format("KHeaderFolder", new Object[] {
                Integer.toString(folder.info.unread), Integer.toString(folder.info.count), folderName
            });
            // shorten the folder name so the header fits the screen width
            if(TextFonts.fontSmallBold.stringWidth(header) > getWidth())
            {
                // The suffix is taken by skipping as many leading characters as the folder name
                // has, so the name is expected at the start of the header. The name is ellipsized
                // to the screen width minus the suffix width minus 4 pixels, then the suffix is
                // added back. For example, with a 176-pixel screen and a 60-pixel suffix, the name
                // gets 112 pixels.
                String suffix = header.substring(folderName.length());
                int suffixWidth = TextFonts.fontSmallBold.stringWidth(suffix);
                header = TextFonts.ellipsize(folderName, (getWidth() - suffixWidth) - 4, TextFonts.fontSmallBold) + suffix;
            }
            ((MailHeaderItem)rootItem).setTitle(header);
        }
        // append only the messages that are not shown yet
        if(folder != null && folder.messages != null)
        {
            // The loop starts at the current item count, which reset left at 0, so every message
            // is appended once.
            for(int j = items.size; j < folder.messages.length; j++)
                appendItem(folder.messages[j]);

        }
        // Put back the focus index saved before reset, so paging or refreshing does not jump
        // to the top. A negative index means nothing was focused.
        if(index < 0)
            focusItem(0);
        else
            focusItem(index);
        // Set only after the items are appended; commandAction, keyPressed and onResponse all read
        // it.
        currentFolder = folder;
        // With no items, the placeholder is appended and the message commands named below are
        // removed, leaving commands such as check mail, compose and return. When there are items
        // and the first one is a TextItem while the folder holds messages, that first item is
        // removed.
        if(items == null || items.size == 0)
        {
            appendItem(emptyItem);
            menuCommands.remove(showMultipleCommand);
            menuCommands.remove(deleteCommand);
            menuCommands.remove(markSpamCommand);
            menuCommands.remove(moveCommand);
            menuCommands.remove(markReadCommand);
            menuCommands.remove(markUnreadCommand);
            menuCommands.remove(addFlagCommand);
            menuCommands.remove(removeFlagCommand);
        } else
        if((items.head.item instanceof TextItem) && currentFolder.messages != null && currentFolder.messages.length > 0)
            removeItem(0);
    }

    /**
     * Sends a screen-view event with the tracking name and "_li" set to "1" when logged in, "0"
     * otherwise. One event id is used when the open folder index equals the inbox index, and
     * another for all other folders.
     */
    public final void onActivate()
    {
        RequestParams params = new RequestParams();
        params.put("screen", trackingName);
        String loggedIn = "0";
        if(CYahooMailClient.instance.isLoggedIn)
            loggedIn = "1";
        params.put("_li", loggedIn);
        if(client.folderIndex == CYahooMailClient.inboxIndex)
            CYahooMailClient.analytics.trackScreen(954010462, params);
        else
            CYahooMailClient.analytics.trackScreen(954010464, params);
    }

    /**
     * A drag that leaves the list scrolled to its end (scrollOffset equal to maxScroll) in a
     * server folder asks for the next page. pageLoading blocks further drags from asking again
     * until it is cleared by the paging code or by a response.
     */
    protected final void pointerDragged(int x, int y)
    {
        super.pointerDragged(x, y);
        if(super.scrollOffset == maxScroll && !currentFolder.info.mobile && !pageLoading)
        {
            pageLoading = true;
            commandAction(nextPageCommand, this);
        }
    }

    /**
     * Runs before the menu is shown and swaps the read and flag slots to suit the focused message:
     * a read message offers mark unread, and a flagged one offers remove flag. When the focus is
     * not on a MailListItem, such as the empty placeholder, both slots keep their last commands.
     */
    public final void buildMenu(CommandMenu menu)
    {

        if (items != null && items.size > 0 && getFocusedItem() instanceof MailListItem) {
			MailListItem message = (MailListItem)getFocusedItem();
			if (message.flags.read) {
				readCommandGroup.item = markUnreadCommand;
			} else {
				readCommandGroup.item = markReadCommand;
			}
			if (message.flags.flagged) {
				flagCommandGroup.item = removeFlagCommand;
			} else {
				flagCommandGroup.item = addFlagCommand;
			}
		}
    }

    /**
     * Deletes the record stores that hold the focused message's attachments. The store name is
     * "att_" plus the last 20 characters of the message id; for a 25-character id, characters 5 to
     * 24 are used. An id shorter than 20 characters makes substring throw.
     */
    private void clearAttachmentCache()
    {
        if(currentFolder.messages != null)
        {
            MailListItem message = (MailListItem)getFocusedItem();
            if(RecordStoreQueue.storeExists("att_" + message.messageId.substring(message.messageId.length() - 20)))
                RecordStoreQueue.deleteStores("att_" + message.messageId.substring(message.messageId.length() - 20));
        }
    }

    /**
     * Finds the command by identity and acts on it. Every message command first needs a loaded,
     * non-empty message array. For a server folder the usual order is: show progress, copy the
     * focus into client.messageIndex, read the current folder and message, then send a request
     * with this screen as listener, whose reply comes to onResponse.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // When deferCommand returns false, the command goes no further here; onResponse request
        // type 1 calls dispatchDeferred with this screen.
        if(!client.deferCommand(command, this))
            return;
        if(command == openCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                // Opening an unread message clears the header's new-mail icon, which is a static
                // flag shared by every header.
                if(!((MailListItem)getFocusedItem()).flags.read)
                    MailHeaderItem.showMailIcon = false;
                client.showProgress(Localizer.getText("KTextOpeningMessage"), this);
                client.selectMessage(super.focusIndex, this);
            }
        } else
        if(command == markSpamCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                client.showProgress(Localizer.getText("KTextMarkingAsSpam"), this);
                // messageIndex must be set before getCurrentMessage so the request names the
                // focused message rather than the one used last.
                client.messageIndex = super.focusIndex;
                FolderNode folder = client.getCurrentFolder();
                MailListItem message = client.getCurrentMessage();
                // The boolean is true for marking as spam; the not-spam branch passes false to the
                // same call.
                client.markSpam(folder.info.folder, message.messageId, true, this);
            }
        } else
        if(command == markNotSpamCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                client.showProgress(Localizer.getText("KTextMarkingNotSpam"), this);
                client.messageIndex = super.focusIndex;
                FolderNode folder = client.getCurrentFolder();
                MailListItem message = client.getCurrentMessage();
                client.markSpam(folder.info.folder, message.messageId, false, this);
            }
        } else
        if(command == moveCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                client.messageIndex = super.focusIndex;
                // The move form gets the message and its folder; the move itself is started from
                // that form.
                client.moveMessageForm.prepare(client.getCurrentMessage(), client.getCurrentFolder());
                client.showScreen(client.moveMessageForm, true);
            }
        } else
        if(command == markReadCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                // A mobile folder is changed locally: the flag is set, the unread count drops by
                // one, and the folder is saved and redrawn. buildMenu only offers mark read for an
                // unread message, so each use changes the count once.
                if(currentFolder.info.mobile)
                {
                    ((MailListItem)getFocusedItem()).flags.read = true;
                    currentFolder.info.unread--;
                    currentFolder.saveToStore();
                    showFolder(currentFolder);
                    repaintAsync();
                } else
                {
                    client.messageIndex = super.focusIndex;
                    FolderNode folder = client.getCurrentFolder();
                    MailListItem message = client.getCurrentMessage();
                    client.showProgress(Localizer.getText("KTextMarkingRead"), this);
                    // 14 here, or 15 for mark unread, tells the type 7 response to show a result
                    // message and adjust the flag and count; any other value makes it treat the
                    // reply as part of opening a message.
                    pendingAction = 14;
                    // Asks for read set to true and passes the message's current replied flag
                    // along with it.
                    client.flagMessage(folder.info.folder, message.messageId, true, message.flags.replied, this);
                }
            }
        } else
        if(command == markUnreadCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                if(currentFolder.info.mobile)
                {
                    ((MailListItem)getFocusedItem()).flags.read = false;
                    currentFolder.info.unread++;
                    currentFolder.saveToStore();
                    showFolder(currentFolder);
                    repaintAsync();
                } else
                {
                    client.showProgress(Localizer.getText("KTextMarkingUnRead"), this);
                    client.messageIndex = super.focusIndex;
                    FolderNode folder = client.getCurrentFolder();
                    MailListItem message = client.getCurrentMessage();
                    pendingAction = 15;
                    client.flagMessage(folder.info.folder, message.messageId, false, message.flags.replied, this);
                }
            }
        } else
        if(command == addFlagCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                // In a mobile folder the flag is saved on the message alone; the folder is not
                // saved because its counts do not change.
                if(currentFolder.info.mobile)
                {
                    ((MailListItem)getFocusedItem()).flags.flagged = true;
                    ((MailListItem)getFocusedItem()).saveToStore();
                    repaintAsync();
                } else
                {
                    client.messageIndex = super.focusIndex;
                    FolderNode folder = client.getCurrentFolder();
                    MailListItem message = client.getCurrentMessage();
                    client.showProgress(Localizer.getText("KTextAddingFlag"), this);
                    client.messageIndex = super.focusIndex;
                    client.markFlagged(folder.info.folder, message.messageId, true, this);
                }
            }
        } else
        if(command == removeFlagCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                if(currentFolder.info.mobile)
                {
                    ((MailListItem)getFocusedItem()).flags.flagged = false;
                    ((MailListItem)getFocusedItem()).saveToStore();
                    repaintAsync();
                } else
                {
                    client.showProgress(Localizer.getText("KTextRemovingFlag"), this);
                    client.messageIndex = super.focusIndex;
                    FolderNode folder = client.getCurrentFolder();
                    MailListItem message = client.getCurrentMessage();
                    client.markFlagged(folder.info.folder, message.messageId, false, this);
                }
            }
        } else
        if(command == returnCommand)
        {
            // folderIndex -1 leaves no folder open; the list is reset before the folder screen is
            // shown.
            client.folderIndex = -1;
            client.mailListScreen.reset();
            client.showScreen(client.folderScreen, true);
        } else
        if(command == nextPageCommand)
        {
            // When advancePage reports success and a page after the new one is already available,
            // the folder is simply redrawn and pageLoading cleared. Otherwise loadAllMessages asks
            // the server, and pageLoading is cleared in onResponse on failure or for request type
            // 3.
            if(client.advancePage())
            {
                if(client.hasMorePages(client.getPageIndex() + 1))
                {
                    FolderNode folder = client.getCurrentFolder();
                    client.getPageIndex();
                    showFolder(folder);
                    pageLoading = false;
                } else
                {
                    client.loadAllMessages(this);
                }
            }
        } else
        if(command == checkMailCommand)
        {
            try
            {
                // Check mail starts a folder-list request and then restarts the folder screen's
                // refresh timer. An exception thrown while starting it is shown as a generic
                // error.
                client.showProgress(Localizer.getText("KTextCheckingMail"), this);
                client.listFolders(this);
                client.folderScreen.stopRefreshTimer();
                client.folderScreen.restartRefreshTimer(false);
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
        } else
        if(command == okCommand)
        {
            try
            {
                // okCommand only comes from the invalid-list dialog raised while opening a
                // message; it reloads the folders.
                client.showProgress(Localizer.getText("KTextCheckingMail"), this);
                client.reloadFolders(this);
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
        } else
        if(command == deleteCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                // Asks for confirmation; this screen listens to the dialog, so Yes and No come
                // back here as deleteYesCommand and deleteNoCommand.
                showMessageWithCommands(Localizer.getText("KTextDeleteMessageConfirmation"), deleteYesCommand, deleteNoCommand).setCommandListener(this);
            }
        } else
        if(command == deleteYesCommand)
            try
            {
                if(currentFolder.info.mobile)
                {
                    client.showProgress(Localizer.getText("KTextDeletingMessage"), this);
                    // A threaded message is deleted locally only. Once the mobile drafts folder is
                    // empty, it is removed from the folder tree, and the indices and store are
                    // updated.
                    currentFolder.removeMessage((MailListItem)getFocusedItem());
                    // an empty mobile drafts folder is dropped from the folder list
                    if(currentFolder.messages == null || currentFolder.messages.length == 0)
                    {
                        // The folder list is saved and the folder screen redrawn once the folder
                        // is removed and the static offsets are reset.
                        client.folderList.removeChild(CYahooMailClient.mobileDraftIndex);
                        CYahooMailClient.useDefaultOffsets();
                        client.folderList.saveToStore();
                        client.folderScreen.showFolders(client.folderList);
                    }
                    // currentFolder is cleared for the redraw; showFolder sets it again at its
                    // end.
                    FolderNode folder = currentFolder;
                    currentFolder = null;
                    showFolder(folder);
                    client.showScreen(this, false);
                } else
                {
                    client.showProgress(Localizer.getText("KTextDeletingMessage"), this);
                    client.messageIndex = super.focusIndex;
                    // The trash folder is found by identity; in Trash the message is deleted
                    // outright (reply type 8), and elsewhere it is moved to Trash (handled as type
                    // 20).
                    if(client.folderList.children[CYahooMailClient.trashIndex] == currentFolder)
                    {
                        client.deleteMessage(client.getCurrentFolder().info.folder, client.getCurrentMessage().messageId, this);
                    } else
                    {
                        client.moveMessagesTo(currentFolder.info.folder, client.folderList.children[CYahooMailClient.trashIndex].info.folder, client.getCurrentMessage().messageId, this);
                    }
                }
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
         else
        if(command == deleteNoCommand)
        {
            // Cancelling is logged with the same "<5" tag the delete results use in onResponse.
            StyledFont.logDelete("cancel", "<5");
            client.showScreen(this, false);
        } else
        if(command == emptyNoCommand)
            client.showScreen(this, false);
        else
        if(command == composeCommand)
        {
            // Opens a blank compose screen tagged "new_mail" for logging.
            client.composeScreen.populate("", "", "", "", false, this, false);
            client.composeScreen.logTag = "new_mail";
            client.showScreen(client.composeScreen, true);
        } else
        if(command == emptyFolderCommand)
        {
            showMessageWithCommands(Localizer.getText("KTextEmptyConfirmation"), emptyYesCommand, emptyNoCommand).setCommandListener(this);
        } else
        if(command == emptyYesCommand)
            try
            {
                // A mobile folder is emptied locally: its store is removed, messages and both
                // counts are cleared, and the empty state is saved. The redraw then shows the
                // placeholder, since messages is null.
                if(currentFolder.info.mobile)
                {
                    currentFolder.removeFromStore();
                    currentFolder.messages = null;
                    currentFolder.info.count = 0;
                    currentFolder.info.unread = 0;
                    currentFolder.saveToStore();
                    FolderNode folder = currentFolder;
                    currentFolder = null;
                    showFolder(folder);
                    client.showScreen(this, false);
                } else
                {
                    // A server folder is emptied by request; request type 24 clears the local copy
                    // on success.
                    client.showProgress(Localizer.getText("KTextEmptyingFolder"), this);
                    FolderNode folder = client.getCurrentFolder();
                    client.emptyFolder(folder.info.folder, this);
                }
            }
            catch(Exception e)
            {
                showMessage("" + e.getMessage());
            }
        else
        if(command == showMultipleCommand && currentFolder.messages != null && currentFolder.messages.length > 0)
        {
            // Shows the same folder on the multi-select screen.
            client.inboxScreen.showFolder(currentFolder);
            client.showScreen(client.inboxScreen, true);
        }
    }

    /**
     * Pressing down on one of the last three items of a server folder asks for the next page
     * before the normal key handling moves the focus. For example, with 20 items, focus 17 or
     * higher starts the request, once, until pageLoading is cleared.
     */
    protected final void keyPressed(int keyCode)
    {
        if(!currentFolder.info.mobile && getGameAction(keyCode) == DOWN && !pageLoading && super.focusIndex >= items.size - 3)
        {
            pageLoading = true;
            commandAction(nextPageCommand, this);
        }
        super.keyPressed(keyCode);
    }

    /**
     * Runs in two passes: the first switch logs the outcome for some request types, whether or not
     * an exception came; the second switch applies successful results.
     */
    public final void onResponse(Exception exception, byte data[], int requestType)
    {
        switch(requestType)
        {
        // Types 2 and 27 are logged as check-mail outcomes, a success when no exception came.
        case 2: // '\002'
        case 27: // '\033'
            StyledFont.logCheckMail(exception == null);
            break;

        // Types 8 and 20 are logged as delete outcomes, "succ" or "fail".
        case 8: // '\b'
        case 20: // '\024'
            StyledFont.logDelete(exception != null ? "fail" : "succ", "<5");
            break;

        case 30: // '\036'
            StyledFont.logMarkSpam(exception != null ? "fail" : "succ", "spam", "<5");
            break;

        case 31: // '\037'
            StyledFont.logMarkSpam(exception != null ? "fail" : "succ", "not_spam", "<5");
            break;

        default:
            break;
        }
        // Any exception stops processing here, with or without a message, so a failed request
        // never reaches the success handling below.
        if(exception != null)
        {
            showMessage("" + exception.getMessage());
            // Clearing pageLoading lets the next drag or key press ask for the page again after a
            // failure.
            pageLoading = false;
            return;
        }
        // Read once, before any case changes messageIndex or the folder list; the cases keep using
        // these references even after removeCurrentMessage.
        FolderNode folder = client.getCurrentFolder();
        MailListItem message = client.getCurrentMessage();
        switch(requestType)
        {
        case 1: // '\001'
            // Type 1 resumes the commands that deferCommand held back.
            client.dispatchDeferred(this, this);
            break;

        case 2: // '\002'
            try
            {
                // Parses the full folder list and builds a new tree. It compares unread totals to
                // decide whether to notify, sets loaded on folders that grew, detects a change in
                // the folder set, then stores the tree and reopens the folder that was open.
                FolderNode folders[] = client.parseFolders(data);
                // Saved here and written back after showFolders, just before the folder is
                // reopened.
                int index = client.folderIndex;
                // The server list does not include the local mobile drafts folder. It is spliced
                // back in at its old index. For example, with index 2 and five server folders, the
                // result is six folders with the local one at position 2.
                FolderNode tree = new FolderNode(null, folders);
                // keep the local mobile drafts folder at its position
                if(CYahooMailClient.mobileDraftIndex >= 0)
                {
                    folders = new FolderNode[tree.children.length + 1];
                    System.arraycopy(tree.children, 0, folders, 0, CYahooMailClient.mobileDraftIndex);
                    folders[CYahooMailClient.mobileDraftIndex] = client.folderList.children[CYahooMailClient.mobileDraftIndex];
                    // Copies the remaining tree.children.length - mobileDraftIndex folders one
                    // place to the right of the inserted local folder.
                    System.arraycopy(tree.children, CYahooMailClient.mobileDraftIndex, folders, CYahooMailClient.mobileDraftIndex + 1, tree.children.length - CYahooMailClient.mobileDraftIndex);
                    tree.children = folders;
                }
                // Unread counts are summed over all folders, so new mail is signalled only when
                // the total rises. For example, an old total of 3 and a new total of 5 notify;
                // reading one message while one new one arrives leaves the total the same and does
                // not.
                int newUnread = 0;
                int oldUnread = 0;
                for(int j = 0; j < tree.children.length; j++)
                    newUnread += tree.children[j].info.unread;

                for(int j = 0; j < client.folderList.children.length; j++)
                    oldUnread += client.folderList.children[j].info.unread;

                boolean changed = false;
                int matched = 0;
                // Each new folder is matched to an old one by folderId, and the matches are
                // counted. A folder other than the open one whose count grew gets loaded set to
                // true; the open folder is skipped because it is reopened below anyway.
                for(int j = 0; j < tree.children.length; j++)
                {
                    for(int k = 0; k < client.folderList.children.length; k++)
                    {
                        if(tree.children[j].info.folder.folderId.compareTo(client.folderList.children[k].info.folder.folderId) != 0)
                            continue;
                        matched++;
                        if(j != client.folderIndex && tree.children[j].info.count > client.folderList.children[k].info.count)
                            tree.children[j].loaded = true;
                        break;
                    }

                }

                if(newUnread > oldUnread)
                {
                    MailHeaderItem.showMailIcon = true;
                    if(client.currentScreen instanceof ItemCanvas)
                        ((ItemCanvas)client.currentScreen).repaintAsync();
                    // Vibration of 1500 milliseconds is added only while notifyCount is 0.
                    client.playNotification();
                    if(CYahooMailClient.notifyCount == 0)
                        CYahooMailClient.display.vibrate(1500);
                }
                // The set of folders counts as changed when the number of folders differs or any
                // new folder has no old match; the old store is then removed before the new tree
                // is saved.
                if(tree.children.length != client.folderList.children.length || matched < tree.children.length)
                    changed = true;
                // Finds the open folder's entry by id in folders, which is the spliced array when
                // a mobile drafts folder exists and the parsed array otherwise.
                for(int j = 0; j < folders.length; j++)
                {
                    if(folders[j].info.folder.folderId.equals(client.folderList.children[index].info.folder.folderId))
                    {
                        client.folderList.children[index] = folders[j];
                        break;
                    }
                }

                if(changed)
                    client.folderList.removeFromStore();
                client.setFolders(tree);
                client.folderList.saveToStore();
                client.folderScreen.showFolders(client.folderList);
                client.folderIndex = index;
                // Reopens the same folder, with this screen as listener.
                client.openFolder(client.folderIndex, true, this);
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;

        case 3: // '\003'
            // Type 3 is passed on to the folder screen, and page loading is marked as finished.
            client.folderScreen.onResponse(exception, data, requestType);
            pageLoading = false;
            break;

        case 4: // '\004'
            try
            {
                // The detail is parsed into the list's message object and saved. Drafts, both
                // server and mobile, open in the compose screen; all other messages open in the
                // message form.
                client.parseMessageDetail(data, message);
                message.saveToStore();
                // server and mobile drafts open in the compose screen
                if(client.folderIndex == CYahooMailClient.draftIndex || CYahooMailClient.mobileDraftIndex >= 0 && client.folderList.children[CYahooMailClient.mobileDraftIndex] == currentFolder)
                {
                    // Each recipient key is added after a comma and the first character is then
                    // dropped; keys a and b give ",a,b" and then "a,b". cc and bcc may be null,
                    // and any NullPointerException in this case reaches the invalid-list handler
                    // below.
                    String to = "";
                    for(int j = 0; j < message.to.length; j++)
                        to = to + "," + message.to[j].key;

                    if(to.length() > 0)
                        to = to.substring(1);
                    String cc = "";
                    if(message.cc != null)
                    {
                        for(int j = 0; j < message.cc.length; j++)
                            cc = cc + "," + message.cc[j].key;

                        if(cc.length() > 0)
                            cc = cc.substring(1);
                    }
                    String bcc = "";
                    if(message.bcc != null)
                    {
                        for(int j = 0; j < message.bcc.length; j++)
                            bcc = bcc + "," + message.bcc[j].key;

                        if(bcc.length() > 0)
                            bcc = bcc.substring(1);
                    }
                    client.composeScreen.openDraft(folder, message, to, cc, bcc, message.subject, this);
                    // Picks the body text. Parts with no contentId, a HEADER or TEXT id, or no
                    // text are skipped. The first plain part wins, then the first html part, then
                    // the first other part with text. For parts [HEADER, html, plain], index 2 is
                    // used.
                    int plainIndex = -1;
                    int htmlIndex = -1;
                    int otherIndex = -1;
                    for(int j = 0; j < message.parts.length; j++)
                    {
                        if(message.parts[j].contentId == null || message.parts[j].contentId.equals("HEADER") || message.parts[j].contentId.equals("TEXT") || message.parts[j].text == null)
                            continue;
                        if(message.parts[j].subType != null && message.parts[j].subType.toLowerCase().compareTo("plain") == 0 && plainIndex == -1)
                            plainIndex = j;
                        else
                        if(message.parts[j].subType != null && message.parts[j].subType.toLowerCase().compareTo("html") == 0 && htmlIndex == -1)
                            htmlIndex = j;
                        else
                        if(message.parts[j].text != null && otherIndex == -1)
                            otherIndex = j;
                    }

                    String body = "";
                    if(plainIndex != -1)
                        body = message.parts[plainIndex].text;
                    else
                    if(htmlIndex != -1)
                        body = message.parts[htmlIndex].text;
                    else
                    if(otherIndex != -1)
                        body = message.parts[otherIndex].text;
                    client.composeScreen.setBody(body);
                    // Mobile drafts are marked read locally, and the unread count drops
                    // only if the message was unread.
                    if(CYahooMailClient.mobileDraftIndex >= 0 && client.folderList.children[CYahooMailClient.mobileDraftIndex] == currentFolder)
                    {
                        if(!message.flags.read)
                            currentFolder.info.unread--;
                        message.flags.read = true;
                        message.saveToStore();
                        currentFolder.saveToStore();
                        showFolder(currentFolder);
                        client.composeScreen.loadAttachments(message);
                    }
                    // For an unread message, a mark-read request is sent and this case returns
                    // early; pendingAction ends at 0, so the type 7 reply takes its open-message
                    // path and then shows the compose screen or the message form.
                    if(!message.flags.read)
                    {
                        pendingAction = 4;
                        client.lastRpcCode = 4;
                        pendingAction = 0;
                        client.flagMessage(folder.info.folder, message.messageId, true, false, this);
                        return;
                    }
                    // An already read draft goes straight to the compose screen.
                    client.composeScreen.logTag = "new_mail";
                    client.showScreen(client.composeScreen, true);
                    return;
                }
                // The message form is filled first; an unread message waits for the mark-read
                // reply before the form is shown.
                client.messageForm.show(folder, message, this);
                if(!message.flags.read)
                {
                    pendingAction = 4;
                    client.lastRpcCode = 4;
                    pendingAction = 0;
                    client.flagMessage(folder.info.folder, message.messageId, true, false, this);
                    return;
                }
                client.showScreen(client.messageForm, true);
            }
            catch(NullPointerException e)
            {
                // The dialog's OK button is okCommand, which reloads the folders.
                ConfirmDialog dialog = showMessageWithCommand(Localizer.getText("KTextInvalidList"), okCommand);
                dialog.setCommandListener(this);
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;

        case 7: // '\007'
            try
            {
                String resultText = null;
                boolean showResult = false;
                // Without 14 or 15 the reply finishes opening a message. The unread count drops
                // only while it is above zero, the list is redrawn with the same focus, and the
                // compose screen (for the draft folder) or the message form is shown.
                if(pendingAction != 14 && pendingAction != 15)
                {
                    if(folder.info.unread > 0)
                    {
                        folder.info.unread--;
                        message.flags.read = true;
                        int focus = getFocusIndex();
                        // The redraw goes through client.mailListScreen with currentFolder cleared
                        // first; the saved focus is put back afterwards.
                        currentFolder = null;
                        MailListScreen listScreen = client.mailListScreen;
                        client.getPageIndex();
                        listScreen.showFolder(folder);
                        focusItem(focus);
                    }
                } else
                {
                    showResult = true;
                    // The count changes only when the flag actually differs, so a repeated success
                    // does not count twice. For example, marking read a message that is already
                    // read leaves unread unchanged.
                    if(pendingAction == 14)
                    {
                        resultText = Localizer.getText("KTextMarkReadSuccessfully");
                        if(!message.flags.read)
                        {
                            folder.info.unread--;
                            message.flags.read = true;
                        }
                    } else
                    {
                        resultText = Localizer.getText("KTextMarkUnReadSuccessfully");
                        if(message.flags.read)
                        {
                            folder.info.unread++;
                            message.flags.read = false;
                        }
                    }
                    int focus = getFocusIndex();
                    currentFolder = null;
                    MailListScreen listScreen = client.mailListScreen;
                    client.getPageIndex();
                    listScreen.showFolder(folder);
                    focusItem(focus);
                }
                // The folder is saved in both paths, so the new counts persist.
                folder.saveToStore();
                if(showResult)
                {
                    showMessage(resultText);
                    return;
                }
                // In the draft folder the opened message goes to the compose screen, tagged
                // "Compose".
                if(client.folderIndex == CYahooMailClient.draftIndex)
                {
                    client.composeScreen.logTag = "Compose";
                    client.showScreen(client.composeScreen, true);
                    return;
                }
                client.showScreen(client.messageForm, true);
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;

        case 8: // '\b'
            try
            {
                // The server reply must pass isOk. The attachment cache is cleared before
                // removeCurrentMessage and the redraw because clearAttachmentCache reads the
                // focused item.
                if(CYahooMailClient.isOk(data))
                {
                    clearAttachmentCache();
                    client.removeCurrentMessage();
                    currentFolder = null;
                    showFolder(folder);
                    showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", 1));
                    // messageIndex still holds the index from before the removal. The same index
                    // is kept if it still exists, otherwise the last message is focused. For
                    // example, deleting index 4 out of 5 leaves 4 messages, so focus moves to 3.
                    int selected = client.messageIndex;
                    if(folder.messages != null && folder.messages.length > selected)
                    {
                        client.messageIndex = selected;
                        focusItem(selected);
                    } else
                    if(folder.messages != null)
                    {
                        client.messageIndex = folder.messages.length - 1;
                        focusItem(folder.messages.length - 1);
                    }
                    return;
                }
                showMessage(Localizer.getText("KTextDeleteMessageFailed"));
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;

        case 16: // '\020'
        {
            // count stays 0 unless the reply id passes the '_' check, and the plural result text
            // is chosen from it. The message is always removed from the current folder first.
            int count = 0;
            try
            {
                String newId = CYahooMailClient.parseMidList(data);
                int index = client.folderIndex;
                client.removeCurrentMessage();
                if(newId.lastIndexOf('_') > 0)
                {
                    count++;
                    FolderNode spamFolder = client.folderList.children[CYahooMailClient.spamIndex];
                    if(spamFolder.messages != null)
                    {
                        // When the Spam folder's messages are loaded, the moved message is put
                        // first in a new array one element longer. Either way its flags, Spam's
                        // count and Spam's unread count are updated, and the id is replaced when
                        // the reply gave one.
                        MailListItem moved[] = new MailListItem[spamFolder.messages.length + 1];
                        System.arraycopy(spamFolder.messages, 0, moved, 1, spamFolder.messages.length);
                        message.flags.spam = true;
                        message.flags.ham = false;
                        moved[0] = message;
                        spamFolder.messages = moved;
                    } else
                    {
                        message.flags.spam = true;
                        message.flags.ham = false;
                    }
                    spamFolder.info.count++;
                    if(!message.flags.read)
                        spamFolder.info.unread++;
                    if(newId.length() > 0)
                        message.messageId = newId;
                    folder.saveToStore();
                    spamFolder.saveToStore();
                    // showFolders runs before folderIndex is written back from the saved index.
                    client.folderScreen.showFolders(client.folderList);
                    client.folderIndex = index;
                }
                // Focus is put back as after a delete: the same index if it still exists, else the
                // last message.
                int selected = client.messageIndex;
                currentFolder = null;
                client.getPageIndex();
                showFolder(folder);
                if(folder.messages != null && folder.messages.length > selected)
                {
                    client.messageIndex = selected;
                    focusItem(selected);
                } else
                if(folder.messages != null)
                {
                    client.messageIndex = folder.messages.length - 1;
                    focusItem(folder.messages.length - 1);
                }
                showMessage(Localizer.pluralText("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", count));
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;
        }

        // Mirrors the spam case for not spam: the message goes to the Inbox, with ham set and spam
        // cleared.
        case 17: // '\021'
        {
            int count = 0;
            try
            {
                String newId = CYahooMailClient.parseMidList(data);
                int index = client.folderIndex;
                client.removeCurrentMessage();
                if(newId.lastIndexOf('_') > 0)
                {
                    count++;
                    FolderNode inboxFolder = client.folderList.children[CYahooMailClient.inboxIndex];
                    if(inboxFolder.messages != null)
                    {
                        MailListItem moved[] = new MailListItem[inboxFolder.messages.length + 1];
                        System.arraycopy(inboxFolder.messages, 0, moved, 1, inboxFolder.messages.length);
                        message.flags.spam = false;
                        message.flags.ham = true;
                        moved[0] = message;
                        inboxFolder.messages = moved;
                    } else
                    {
                        message.flags.spam = false;
                        message.flags.ham = true;
                    }
                    inboxFolder.info.count++;
                    if(!message.flags.read)
                        inboxFolder.info.unread++;
                    if(newId.length() > 0)
                        message.messageId = newId;
                    folder.saveToStore();
                    inboxFolder.saveToStore();
                    client.folderScreen.showFolders(client.folderList);
                    client.folderIndex = index;
                }
                int selected = client.messageIndex;
                currentFolder = null;
                client.getPageIndex();
                showFolder(folder);
                if(folder.messages != null && folder.messages.length > selected)
                {
                    client.messageIndex = selected;
                    focusItem(selected);
                } else
                if(folder.messages != null)
                {
                    client.messageIndex = folder.messages.length - 1;
                    focusItem(folder.messages.length - 1);
                }
                showMessage(Localizer.pluralText("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple", count));
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;
        }

        case 18: // '\022'
            try
            {
                // Types 18 and 19 set the flag locally only after the server reported success,
                // then save the message.
                message.flags.flagged = true;
                message.saveToStore();
                showMessage(Localizer.getText("KTextFlagAdded"));
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;

        case 19: // '\023'
            try
            {
                message.flags.flagged = false;
                message.saveToStore();
                showMessage(Localizer.getText("KTextFlagRemoved"));
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;

        // The Trash count always rises, but the message is added to Trash's array only when that
        // array is loaded.
        case 20: // '\024'
        {
            int count = 0;
            try
            {
                client.removeCurrentMessage();
                // The id is replaced by the Trash id only once it is checked. A '_' after the first
                // character means the move succeeded.
                String newId = CYahooMailClient.parseMidList(data);
                if(newId.lastIndexOf('_') > 0)
                {
                    message.messageId = newId;
                    count++;
                    FolderNode trashFolder = client.folderList.children[CYahooMailClient.trashIndex];
                    if(trashFolder.messages != null)
                    {
                        MailListItem moved[] = new MailListItem[trashFolder.messages.length + 1];
                        moved[0] = message;
                        System.arraycopy(trashFolder.messages, 0, moved, 1, trashFolder.messages.length);
                        trashFolder.messages = moved;
                    }
                    if(!message.flags.read)
                        trashFolder.info.unread++;
                    trashFolder.info.count++;
                    trashFolder.saveToStore();
                }
                currentFolder = null;
                showFolder(folder);
                showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", count));
                int selected = client.messageIndex;
                if(folder.messages != null && folder.messages.length > selected)
                {
                    client.messageIndex = selected;
                    focusItem(selected);
                } else
                if(folder.messages != null)
                {
                    client.messageIndex = folder.messages.length - 1;
                    focusItem(folder.messages.length - 1);
                }
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;
        }

        case 24: // '\030'
            try
            {
                if(CYahooMailClient.isOk(data))
                {
                    // clearAttachmentCache works on the focused item, so each item is focused in
                    // turn, from the last to the first, to clear every message's attachments.
                    int itemCount = getItemCount();
                    for(int j = itemCount - 1; j >= 0; j--)
                    {
                        focusItem(j);
                        clearAttachmentCache();
                    }

                    // The folder's store is removed and its messages and counts cleared before the
                    // folder screen shows the result.
                    currentFolder.removeFromStore();
                    currentFolder.messages = null;
                    currentFolder.info.count = 0;
                    currentFolder.info.unread = 0;
                    currentFolder = null;
                    client.showScreen(client.folderScreen, true);
                    client.folderScreen.showMessage(Localizer.getText("KTextFolderEmptied"));
                    return;
                }
                showMessage(Localizer.getText("KTextDeleteMessageFailed"));
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;

        case 27: // '\033'
            try
            {
                // Only the open folder is refreshed: its entry is replaced by the parsed folder
                // with the same id, then the folder is reopened.
                FolderNode folders[] = client.parseFolders(data);
                for(int j = 0; j < folders.length; j++)
                {
                    if(folders[j].info.folder.folderId.equals(client.getCurrentFolder().info.folder.folderId))
                    {
                        client.folderList.children[client.folderIndex] = folders[j];
                        break;
                    }
                }

                int index = client.folderIndex;
                client.folderScreen.showFolders(client.folderList);
                client.folderIndex = index;
                client.openFolder(client.folderIndex, true, this);
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;

        // On success, the focused message is moved to Spam or to the Inbox. The result
        // is handled in cases 16 and 17.
        case 30: // '\036'
            // Focus is copied again because the move reply reads client.messageIndex to choose the
            // message to take out of this list.
            client.messageIndex = getFocusIndex();
            client.moveMessages(folder.info.folder, message.messageId, true, this);
            break;

        case 31: // '\037'
            client.messageIndex = getFocusIndex();
            client.moveMessages(folder.info.folder, message.messageId, false, this);
            break;

        default:
            break;
        }
    }

    /**
     * The only public command; commandAction compares against it to open the focused message.
     */
    public Command openCommand;
    private Command checkMailCommand;
    private Command okCommand;
    private Command returnCommand;
    private Command nextPageCommand;
    private Command deleteCommand;
    private Command composeCommand;
    private Command markSpamCommand;
    private Command markNotSpamCommand;
    private Command moveCommand;
    private Command markReadCommand;
    private Command markUnreadCommand;
    private Command addFlagCommand;
    private Command removeFlagCommand;
    private Command deleteYesCommand;
    private Command deleteNoCommand;
    private Command emptyFolderCommand;
    private Command emptyYesCommand;
    private Command emptyNoCommand;
    private Command showMultipleCommand;
    /**
     * Menu nodes whose item is swapped in place: the spam node holds spam or not spam, the read
     * node read or unread, and the flag node add or remove.
     */
    private ListNode spamCommandGroup;
    private ListNode readCommandGroup;
    
    private ListNode flagCommandGroup;
    /**
     * Node of the delete entry; showFolder checks the node after it before inserting the
     * empty-folder command.
     */
    private ListNode deleteCommandGroup;
    private CYahooMailClient client;
    /**
     * 14 means mark read and 15 means mark unread are waiting; every other value makes the type 7
     * reply take the open-message path.
     */
    private int pendingAction;
    /**
     * Set when a drag or key press asks for the next page; cleared by the paging code, by request
     * type 3, or by any failed response.
     */
    private boolean pageLoading;
    /**
     * The folder being shown. Handlers set it to null just before calling showFolder, which sets
     * it again.
     */
    public FolderNode currentFolder;
    /**
     * Shared placeholder item shown for an empty folder.
     */
    private TextItem emptyItem;
    /**
     * Fixed English folder name chosen in showFolder and sent by onActivate.
     */
    private String trackingName;
}
