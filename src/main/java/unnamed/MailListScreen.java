package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import main.CYahooMailClient;

public final class MailListScreen extends ItemCanvas
    implements CommandListener, ResponseListener
{

    public MailListScreen(CYahooMailClient mailClient)
    {
        super("Inbox");
        pendingAction = 0;
        pageLoading = false;
        emptyItem = new TextItem(Localizer.getText("KTextNoMessage"), 1);
        client = mailClient;
        setCommandListener(this);
        openCommand = new Command(Localizer.getText("KCmdOpen"), 4, 1);
        // Paired commands share a key: spam/not-spam on '7', read/unread on '9', add/remove flag
        // on '*'. This works because only one of each pair sits in the menu at a time.
        checkMailCommand = new KeyCommand(Localizer.getText("KCmdCheckMail"), 1, '1');
        okCommand = new Command(Localizer.getText("KCmdOK"), 1, 1);
        composeCommand = new KeyCommand(Localizer.getText("KCmdCompose"), 1, '2');
        deleteCommand = new KeyCommand(Localizer.getText("KCmdDelete"), 1, '3');
        markSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkAsSpam"), 1, '7');
        markNotSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkNotSpam"), 1, '7');
        moveCommand = new KeyCommand(Localizer.getText("KCmdMove"), 1, '8');
        nextPageCommand = new Command(Localizer.getText("KCmdNextPage"), 1, 1);
        markReadCommand = new KeyCommand(Localizer.getText("KCmdMarkRead"), 1, '9');
        markUnreadCommand = new KeyCommand(Localizer.getText("KCmdMarkUnRead"), 1, '9');
        addFlagCommand = new KeyCommand(Localizer.getText("KCmdAddFlag"), 1, '*');
        removeFlagCommand = new KeyCommand(Localizer.getText("KCmdRemoveFlag"), 1, '*');
        backCommand9 = new Command(Localizer.getText("KCmdBack"), 2, 1);
        deleteYesCommand = new Command(Localizer.getText("KCmdYes"), 1, 1);
        deleteNoCommand = new Command(Localizer.getText("KCmdNo"), 2, 1);
        emptyFolderCommand = new Command(Localizer.getText("KCmdEmpty"), 1, 1);
        emptyYesCommand = new Command(Localizer.getText("KCmdYes"), 1, 1);
        emptyNoCommand = new Command(Localizer.getText("KCmdNo"), 2, 1);
        showMultipleCommand = new Command(Localizer.getText("KCmdShowMultiple"), 1, 1);
        addCommand(checkMailCommand);
        addCommand(composeCommand);
        addCommand(showMultipleCommand);
        addCommand(deleteCommand);
        // Capture the menu node that holds the delete command right after adding it; showFolder
        // checks the node after it to tell whether the empty-folder command is already in place.
        deleteCommandGroup = menuCommands.group;
        addCommand(markSpamCommand);
        spamCommandGroup = menuCommands.group;
        addCommand(moveCommand);
        addCommand(markReadCommand);
        readCommandGroup = menuCommands.group;
        addCommand(addFlagCommand);
        flagCommandGroup = menuCommands.group;
        addCommand(backCommand9);
    }

    public final void showFolder(FolderNode folder)
    {
        // Memory is collected before the menu and list are rebuilt.
        System.gc();
        MailListItem.selectionMode = false;
        Object obj = null;
        int index = super.focusIndex;
        focusFirst();
        // The menu is rebuilt from scratch on every call, so the group nodes must be captured
        // again in the same order as in the constructor.
        menuCommands = new CommandMenu2();
        super.backCommand = null;
        if(folder.info.threaded)
        {
            addCommand(composeCommand);
            addCommand(deleteCommand);
            deleteCommandGroup = menuCommands.group;
            addCommand(markReadCommand);
            readCommandGroup = menuCommands.group;
            addCommand(addFlagCommand);
            flagCommandGroup = menuCommands.group;
            addCommand(backCommand9);
        } else
        {
            addCommand(checkMailCommand);
            addCommand(composeCommand);
            addCommand(showMultipleCommand);
            addCommand(deleteCommand);
            deleteCommandGroup = menuCommands.group;
            addCommand(markSpamCommand);
            spamCommandGroup = menuCommands.group;
            addCommand(moveCommand);
            addCommand(markReadCommand);
            readCommandGroup = menuCommands.group;
            addCommand(addFlagCommand);
            flagCommandGroup = menuCommands.group;
            addCommand(backCommand9);
        }
        if(folder != null)
        {

            String title = null;
            String folderName = folder.info.folderId.name;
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
            this.folderName = title;
            // Only Spam and Trash offer "Empty", and only while they hold at least one message.
            // For every other folder the command is removed.
            if(((folderName.compareTo(Localizer.getText("KTextSpam")) == 0) || (folderName.compareTo(Localizer.getText("KTextTrash")) == 0)) && folder.info.total > 0)
            {
                // Insert the empty command only once. If the node after delete already holds it, a
                // repeat call must not add a second copy.
                if((Command)deleteCommandGroup.next.value != emptyFolderCommand)
                    menuCommands.insertCommand(4, emptyFolderCommand);
            } else
            {
                menuCommands.removeCommand(emptyFolderCommand);
            }
            // Spam and not-spam take turns in the same menu node, so the item keeps its place and
            // key '7'.
            if(folderName.compareTo(Localizer.getText("KTextSpam")) == 0)
                spamCommandGroup.value = markNotSpamCommand;
            else
                spamCommandGroup.value = markSpamCommand;
            if(folderName.compareTo(Localizer.getText("KTextSent")) == 0)
                menuCommands.removeCommand(markSpamCommand);
            if(folderName.compareTo(Localizer.getText("KTextDraft")) == 0)
            {
                menuCommands.removeCommand(markSpamCommand);
                menuCommands.removeCommand(moveCommand);
            }
            if(folderName.compareTo(Localizer.getText("KTextConversation")) == 0)
            {
                menuCommands.removeCommand(deleteCommand);
                menuCommands.removeCommand(markSpamCommand);
                menuCommands.removeCommand(moveCommand);
                menuCommands.removeCommand(markReadCommand);
                menuCommands.removeCommand(markUnreadCommand);
            }
            String header = Localizer.format("KHeaderFolder", new Object[] {
                Integer.toString(folder.info.unread), Integer.toString(folder.info.total), folderName
            });
            // shorten the folder name so the header fits the screen width
            if(TextFonts.fontSmallBold.stringWidth(header) > getWidth())
            {
                // This assumes the formatted header begins with the folder name. Only the name is
                // shortened, and the count suffix is kept whole. For example, if the suffix is 40
                // px wide on a 176 px screen, the name is ellipsized to 176 - 40 - 4 = 132 px.
                String suffix = header.substring(folderName.length());
                int i = TextFonts.fontSmallBold.stringWidth(suffix);
                header = TextFonts.ellipsize(folderName, (getWidth() - i) - 4, TextFonts.fontSmallBold) + suffix;
            }
            ((MailHeaderItem)rootItem).setTitle(header);
        }
        // append only the messages that are not shown yet
        if(folder != null && folder.messages != null)
        {
            // Items already on screen are kept. Only messages past the current item count are
            // appended, so a newly loaded page adds just its new entries.
            int i = items.count;

            for(int j = i; j < folder.messages.length; j++)
                appendItem((Item)folder.messages[j]);

        }
        // Put back the focus index saved before focusFirst, so paging or refreshing does not jump
        // to the top. A negative index means nothing was focused.
        if(index < 0)
            focusItem(0);
        else
            focusItem(index);
        currentFolder = folder;
        if(items == null || items.count == 0)
        {
            appendItem((Item)emptyItem);
            menuCommands.removeCommand(showMultipleCommand);
            menuCommands.removeCommand(deleteCommand);
            menuCommands.removeCommand(markSpamCommand);
            menuCommands.removeCommand(moveCommand);
            menuCommands.removeCommand(markReadCommand);
            menuCommands.removeCommand(markUnreadCommand);
            menuCommands.removeCommand(addFlagCommand);
            menuCommands.removeCommand(removeFlagCommand);
        } else
        if((items.entry.item instanceof TextItem) && currentFolder.messages != null && currentFolder.messages.length > 0)
            removeItem(0);
    }

    public final void onActivate()
    {
        RequestParams paramlist = new RequestParams();
        paramlist.put("screen", folderName);
        String bVal = "0";
        if(CYahooMailClient.session.loggedIn)
            bVal = "1";
        paramlist.put("_li", bVal);
        // Screen tracking uses a different id for the default folder than for other folders.
        if(client.folderIndex == CYahooMailClient.defaultFolderIndex)
            CYahooMailClient.tracker.trackScreen(954010462, paramlist);
        else
            CYahooMailClient.tracker.trackScreen(954010464, paramlist);
    }

    protected final void pointerDragged(int x, int y)
    {
        super.pointerDragged(x, y);
        // Dragging to the bottom loads the next page. pageLoading blocks repeat requests until the
        // page arrives or the request fails.
        if(super.scrollOffset == maxScroll && !currentFolder.info.threaded && !pageLoading)
        {
            pageLoading = true;
            commandAction(nextPageCommand, this);
        }
    }

    public final void buildMenu(CommandMenu menu)
    {

        // The read and flag menu items are relabelled to the opposite of the focused message's
        // current state.
        if (items != null && items.count > 0 && getFocusedItem() instanceof MailListItem) {
			MailListItem mailitem = (MailListItem)getFocusedItem();
			if (mailitem.flags.read) {
				readCommandGroup.value = markUnreadCommand;
			} else {
				readCommandGroup.value = markReadCommand;
			}
			if (mailitem.flags.flagged) {
				flagCommandGroup.value = removeFlagCommand;
			} else {
				flagCommandGroup.value = addFlagCommand;
			}
		}
    }

    private void clearAttachmentCache()
    {
        if(currentFolder.messages != null)
        {
            MailListItem mailitem = (MailListItem)getFocusedItem();
            // The record store name uses the last 20 characters of the message id, so the id must
            // be at least 20 characters long.
            if(RecordStoreQueue.storeExists("att_" + mailitem.messageId.substring(mailitem.messageId.length() - 20)))
                RecordStoreQueue.deleteStores("att_" + mailitem.messageId.substring(mailitem.messageId.length() - 20));
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // The client sees each command first. A false return means it handled the command itself
        // and nothing more happens here.
        if(!client.handleCommand(command, this))
            return;
        if(command == openCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                // Opening an unread message hides the new-mail icon in the header.
                if(!((MailListItem)getFocusedItem()).flags.read)
                    MailHeaderItem.showMailIcon = false;
                client.showProgress(Localizer.getText("KTextOpeningMessage"), (ItemCanvas)this);
                client.openMessage(super.focusIndex, this);
            }
        } else
        if(command == markSpamCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                client.showProgress(Localizer.getText("KTextMarkingAsSpam"), (ItemCanvas)this);
                client.selectedIndex = super.focusIndex;
                FolderNode folder = client.getCurrentFolder();
                MailListItem message = client.getSelectedMessage();
                client.markSpam(folder.info.folderId, message.messageId, true, this);
            }
        } else
        if(command == markNotSpamCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                client.showProgress(Localizer.getText("KTextMarkingNotSpam"), (ItemCanvas)this);
                client.selectedIndex = super.focusIndex;
                FolderNode folder = client.getCurrentFolder();
                MailListItem message = client.getSelectedMessage();
                client.markSpam(folder.info.folderId, message.messageId, false, this);
            }
        } else
        if(command == moveCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                client.selectedIndex = super.focusIndex;
                client.moveScreen.prepare(client.getSelectedMessage(), client.getCurrentFolder());
                client.showScreen(client.moveScreen, true);
            }
        } else
        if(command == markReadCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                // Threaded folders are kept only on the device, so their read state changes
                // locally with no server request.
                if(currentFolder.info.threaded)
                {
                    ((MailListItem)getFocusedItem()).flags.read = true;
                    currentFolder.info.unread--;
                    currentFolder.saveToStore();
                    showFolder(currentFolder);
                    rotateRead();
                } else
                {
                    client.selectedIndex = super.focusIndex;
                    FolderNode folder = client.getCurrentFolder();
                    MailListItem message = client.getSelectedMessage();
                    client.showProgress(Localizer.getText("KTextMarkingRead"), (ItemCanvas)this);
                    // pendingAction 14 or 15 tells the response handler that the user asked for
                    // this change. In that case a result message is shown. The automatic mark-read
                    // after opening a message does not set it.
                    pendingAction = 14;
                    client.markRead(folder.info.folderId, message.messageId, true, message.flags.version, this);
                }
            }
        } else
        if(command == markUnreadCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                if(currentFolder.info.threaded)
                {
                    ((MailListItem)getFocusedItem()).flags.read = false;
                    currentFolder.info.unread++;
                    currentFolder.saveToStore();
                    showFolder(currentFolder);
                    rotateRead();
                } else
                {
                    client.showProgress(Localizer.getText("KTextMarkingUnRead"), (ItemCanvas)this);
                    client.selectedIndex = super.focusIndex;
                    FolderNode folder = client.getCurrentFolder();
                    MailListItem message = client.getSelectedMessage();
                    pendingAction = 15;
                    client.markRead(folder.info.folderId, message.messageId, false, message.flags.version, this);
                }
            }
        } else
        if(command == addFlagCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                if(currentFolder.info.threaded)
                {
                    ((MailListItem)getFocusedItem()).flags.flagged = true;
                    ((MailListItem)getFocusedItem()).saveToStore();
                    rotateRead();
                } else
                {
                    client.selectedIndex = super.focusIndex;
                    FolderNode folder = client.getCurrentFolder();
                    MailListItem message = client.getSelectedMessage();
                    client.showProgress(Localizer.getText("KTextAddingFlag"), (ItemCanvas)this);
                    client.selectedIndex = super.focusIndex;
                    client.markFlagged(folder.info.folderId, message.messageId, true, this);
                }
            }
        } else
        if(command == removeFlagCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                if(currentFolder.info.threaded)
                {
                    ((MailListItem)getFocusedItem()).flags.flagged = false;
                    ((MailListItem)getFocusedItem()).saveToStore();
                    rotateRead();
                } else
                {
                    client.showProgress(Localizer.getText("KTextRemovingFlag"), (ItemCanvas)this);
                    client.selectedIndex = super.focusIndex;
                    FolderNode folder = client.getCurrentFolder();
                    MailListItem message = client.getSelectedMessage();
                    client.markFlagged(folder.info.folderId, message.messageId, false, this);
                }
            }
        } else
        if(command == backCommand9)
        {
            // -1 means no folder is open while the folder list is on screen.
            client.folderIndex = -1;
            client.composeScreen.clearItems();
            client.showScreen(client.folderScreen, true);
        } else
        if(command == nextPageCommand)
        {
            if(client.hasMorePages())
            {
                // true means the page was already stored locally. Otherwise it is requested from
                // the server and shown when the response arrives.
                if(client.loadPage(client.currentPage() + 1))
                {
                    FolderNode folder = client.getCurrentFolder();
                    client.currentPage();
                    showFolder(folder);
                    // A page served from local storage is shown at once, so the loading flag is
                    // cleared here. A network page clears it through the response path.
                    pageLoading = false;
                } else
                {
                    client.requestNextPage(this);
                }
            }
        } else
        if(command == checkMailCommand)
        {
            try
            {
                client.showProgress(Localizer.getText("KTextCheckingMail"), (ItemCanvas)this);
                client.checkMail(this);
                client.folderScreen.prepareRefresh();
                client.folderScreen.setLoaded(false);
            }
            catch(Exception ignored) { }
        } else
        if(command == okCommand)
        {
            try
            {
                client.showProgress(Localizer.getText("KTextCheckingMail"), (ItemCanvas)this);
                client.refreshMail(this);
            }
            catch(Exception ignored) { }
        } else
        if(command == deleteCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                showMessageWithCommands(Localizer.getText("KTextDeleteMessageConfirmation"), deleteYesCommand, deleteNoCommand).setCommandListener(this);
            }
        } else
        if(command == deleteYesCommand)
            try
            {
                if(currentFolder.info.threaded)
                {
                    client.showProgress(Localizer.getText("KTextDeletingMessage"), (ItemCanvas)this);
                    // A threaded message is deleted locally only. Once the conversation folder is
                    // empty, it is removed from the folder tree, and the indices and store are
                    // updated.
                    currentFolder.removeMessage((MailListItem)getFocusedItem());
                    // an empty conversation folder is dropped from the folder list
                    if(currentFolder.messages == null || currentFolder.messages.length == 0)
                    {
                        client.folderTree.removeSubfolder(CYahooMailClient.conversationIndex);
                        CYahooMailClient.updateFolderIndices();
                        client.folderTree.saveToStore();
                        client.folderScreen.setFolders(client.folderTree);
                    }
                    FolderNode folder = currentFolder;
                    currentFolder = null;
                    showFolder(folder);
                    client.showScreen(this, false);
                } else
                {
                    client.showProgress(Localizer.getText("KTextDeletingMessage"), (ItemCanvas)this);
                    client.selectedIndex = super.focusIndex;
                    // A message already in Trash is deleted for good. Messages in any other folder
                    // are moved to Trash.
                    if(client.folderTree.subfolders[CYahooMailClient.trashIndex] == currentFolder)
                    {
                        client.deleteMessage(client.getCurrentFolder().info.folderId, client.getSelectedMessage().messageId, this);
                    } else
                    {
                        client.moveMessage(currentFolder.info.folderId, client.folderTree.subfolders[CYahooMailClient.trashIndex].info.folderId, client.getSelectedMessage().messageId, this);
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
            StyledFont.logDelete("cancel", "<5");
            client.showScreen(this, false);
        } else
        if(command == emptyNoCommand)
            client.showScreen(this, false);
        else
        if(command == composeCommand)
        {
            // Compose opens the compose screen with empty address, subject and body fields.
            client.settingsScreen.setup("", "", "", "", false, this, false);
            client.settingsScreen.screenName = "new_mail";
            client.showScreen(client.settingsScreen, true);
        } else
        if(command == emptyFolderCommand)
        {
            showMessageWithCommands(Localizer.getText("KTextEmptyConfirmation"), emptyYesCommand, emptyNoCommand).setCommandListener(this);
        } else
        if(command == emptyYesCommand)
            try
            {
                // Emptying a threaded folder clears its store and counters locally. Other folders
                // are emptied on the server, and the result is handled in case 24.
                if(currentFolder.info.threaded)
                {
                    currentFolder.removeFromStore();
                    currentFolder.messages = null;
                    currentFolder.info.total = 0;
                    currentFolder.info.unread = 0;
                    currentFolder.saveToStore();
                    FolderNode folder = currentFolder;
                    currentFolder = null;
                    showFolder(folder);
                    client.showScreen(this, false);
                } else
                {
                    client.showProgress(Localizer.getText("KTextEmptyingFolder"), (ItemCanvas)this);
                    FolderNode folder = client.getCurrentFolder();
                    client.emptyFolder(folder.info.folderId, this);
                }
            }
            catch(Exception e)
            {
                showMessage("" + e.getMessage());
            }
        else
        if(command == showMultipleCommand && currentFolder.messages != null && currentFolder.messages.length > 0)
        {
            client.multiSelectScreen.setFolder(currentFolder);
            client.showScreen(client.multiSelectScreen, true);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Game action 6 is DOWN. Moving down within the last three items starts loading the next
        // page ahead of time, once per load.
        if(!currentFolder.info.threaded && getGameAction(keyCode) == 6 && !pageLoading && super.focusIndex >= items.count - 3)
        {
            pageLoading = true;
            commandAction(nextPageCommand, this);
        }
        super.keyPressed(keyCode);
    }

    public final void onMailResponse(Exception exception, byte data[], int requestType)
    {
        // Statistics are logged before the error check, so failed requests are counted too. Codes
        // 2/27 are mail checks, 8/20 are deletes, and 30/31 are spam marks.
        switch(requestType)
        {
        case 2: // '\002'
        case 27: // '\033'
            StyledFont.logCheckMail(exception == null);
            break;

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
        // Only an exception with a message stops processing here. An exception with a null message
        // falls through to the success handling below.
        if(exception != null && exception.getMessage() != null)
        {
            showMessage("" + exception.getMessage());
            pageLoading = false;
            return;
        }
        FolderNode folder = client.getCurrentFolder();
        MailListItem message = client.getSelectedMessage();
        switch(requestType)
        {
        case 1: // '\001'
            client.continueRequest(this, this);
            break;

        case 2: // '\002'
            try
            {
                FolderNode folders[] = client.parseFolders(data);
                int index = client.folderIndex;
                // The server list does not include the local conversation folder. It is spliced
                // back in at its old index. For example, with index 2 and five server folders, the
                // result is six folders with the local one at position 2.
                FolderNode tree = new FolderNode(null, folders);
                // keep the local conversation folder at its position
                if(CYahooMailClient.conversationIndex >= 0)
                {
                    folders = new FolderNode[tree.subfolders.length + 1];
                    System.arraycopy(tree.subfolders, 0, folders, 0, CYahooMailClient.conversationIndex);
                    folders[CYahooMailClient.conversationIndex] = client.folderTree.subfolders[CYahooMailClient.conversationIndex];
                    System.arraycopy(tree.subfolders, CYahooMailClient.conversationIndex, folders, CYahooMailClient.conversationIndex + 1, tree.subfolders.length - CYahooMailClient.conversationIndex);
                    tree.subfolders = folders;
                }
                int newUnread = 0;
                int oldUnread = 0;
                // Unread totals across all folders, before and after the check, decide whether new
                // mail has arrived.
                for(int j = 0; j < tree.subfolders.length; j++)
                    newUnread += tree.subfolders[j].info.unread;

                for(int j = 0; j < client.folderTree.subfolders.length; j++)
                    oldUnread += client.folderTree.subfolders[j].info.unread;

                boolean changed = false;
                int matched = 0;
                for(int j = 0; j < tree.subfolders.length; j++)
                {
                    for(int k = 0; k < client.folderTree.subfolders.length; k++)
                    {
                        if(tree.subfolders[j].info.folderId.id.compareTo(client.folderTree.subfolders[k].info.folderId.id) != 0)
                            continue;
                        matched++;
                        // Only folders other than the open one, whose total grew, are marked as
                        // having new mail.
                        if(j != client.folderIndex && tree.subfolders[j].info.total > client.folderTree.subfolders[k].info.total)
                            tree.subfolders[j].hasNewMail = true;
                        break;
                    }

                }

                // New mail updates the header icon, notifies the user, and vibrates for 1500 ms
                // when vibrateMode is 0.
                if(newUnread > oldUnread)
                {
                    MailHeaderItem.showMailIcon = true;
                    if(client.currentScreen instanceof ItemCanvas)
                        ((ItemCanvas)client.currentScreen).rotateRead();
                    client.notifyNewMail();
                    if(CYahooMailClient.vibrateMode == 0)
                        CYahooMailClient.display.vibrate(1500);
                }
                // If the folder count differs, or a server folder has no local match, the whole
                // stored tree is removed before the new one is saved.
                if(tree.subfolders.length != client.folderTree.subfolders.length || matched < tree.subfolders.length)
                    changed = true;
                for(int j = 0; j < folders.length; j++)
                {
                    if(folders[j].info.folderId.id.equals(client.folderTree.subfolders[index].info.folderId.id))
                    {
                        client.folderTree.subfolders[index] = folders[j];
                        break;
                    }
                }

                // batchUpdate brackets the removal and save so the store writes are made as one
                // batch.
                client.storeManager.batchUpdate = true;
                if(changed)
                    client.folderTree.removeFromStore();
                client.setFolderTree(tree);
                client.foldersChanged = true;
                client.folderTree.saveToStore();
                client.storeManager.batchUpdate = false;
                client.folderScreen.setFolders(client.folderTree);
                // setFolders may change folderIndex, so the saved index is put back before the
                // open folder is reloaded.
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

        case 3: // '\003'
            client.folderScreen.onMailResponse(exception, data, requestType);
            pageLoading = false;
            break;

        case 4: // '\004'
            try
            {
                client.parseMessage(data, message);
                message.saveToStore();
                // drafts and conversation messages open in the compose screen
                if(client.folderIndex == CYahooMailClient.draftIndex || CYahooMailClient.conversationIndex >= 0 && client.folderTree.subfolders[CYahooMailClient.conversationIndex] == currentFolder)
                {
                    String to = "";
                    // Addresses are joined with a leading comma that is stripped afterwards. For
                    // example, "a" and "b" give ",a,b" and then "a,b". An empty list stays "".
                    for(int j = 0; j < message.to.length; j++)
                        to = to + "," + message.to[j].address;

                    if(to.length() > 0)
                        to = to.substring(1);
                    String cc = "";
                    if(message.cc != null)
                    {
                        for(int j = 0; j < message.cc.length; j++)
                            cc = cc + "," + message.cc[j].address;

                        if(cc.length() > 0)
                            cc = cc.substring(1);
                    }
                    String bcc = "";
                    if(message.bcc != null)
                    {
                        for(int j = 0; j < message.bcc.length; j++)
                            bcc = bcc + "," + message.bcc[j].address;

                        if(bcc.length() > 0)
                            bcc = bcc.substring(1);
                    }
                    client.settingsScreen.setupFromMessage(folder, message, to, cc, bcc, message.subject, this);
                    int plainIndex = -1;
                    int htmlIndex = -1;
                    int otherIndex = -1;
                    // The body is the first part that is plain text, then HTML, then any other
                    // part with content. HEADER and TEXT sections, and parts with no content, are
                    // skipped.
                    for(int j = 0; j < message.parts.length; j++)
                    {
                        if(message.parts[j].section == null || message.parts[j].section.equals("HEADER") || message.parts[j].section.equals("TEXT") || message.parts[j].content == null)
                            continue;
                        if(message.parts[j].subtype != null && message.parts[j].subtype.toLowerCase().compareTo("plain") == 0 && plainIndex == -1)
                            plainIndex = j;
                        else
                        if(message.parts[j].subtype != null && message.parts[j].subtype.toLowerCase().compareTo("html") == 0 && htmlIndex == -1)
                            htmlIndex = j;
                        else
                        if(message.parts[j].content != null && otherIndex == -1)
                            otherIndex = j;
                    }

                    String body = "";
                    if(plainIndex != -1)
                        body = message.parts[plainIndex].content;
                    else
                    if(htmlIndex != -1)
                        body = message.parts[htmlIndex].content;
                    else
                    if(otherIndex != -1)
                        body = message.parts[otherIndex].content;
                    client.settingsScreen.setBody(body);
                    // Conversation messages are marked read locally, and the unread count drops
                    // only if the message was unread.
                    if(CYahooMailClient.conversationIndex >= 0 && client.folderTree.subfolders[CYahooMailClient.conversationIndex] == currentFolder)
                    {
                        if(!message.flags.read)
                            currentFolder.info.unread--;
                        message.flags.read = true;
                        message.saveToStore();
                        currentFolder.saveToStore();
                        showFolder(currentFolder);
                        client.settingsScreen.setMessage(message);
                    }
                    if(!message.flags.read)
                    {
                        pendingAction = 4;
                        client.lastRpcCode = 4;
                        pendingAction = 0;
                        client.markRead(folder.info.folderId, message.messageId, true, false, this);
                        return;
                    }
                    client.settingsScreen.screenName = "new_mail";
                    client.showScreen(client.settingsScreen, true);
                    return;
                }
                // An unread message is shown only after the server confirms mark-read (case 7). A
                // read message is shown at once.
                client.messageScreen.open(folder, message, this);
                if(!message.flags.read)
                {
                    pendingAction = 4;
                    client.lastRpcCode = 4;
                    pendingAction = 0;
                    client.markRead(folder.info.folderId, message.messageId, true, false, this);
                    return;
                }
                client.showScreen(client.messageScreen, true);
            }
            catch(NullPointerException e)
            {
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
                // This is the automatic mark-read after opening a message. The unread count never
                // goes below zero.
                if(pendingAction != 14 && pendingAction != 15)
                {
                    if(folder.info.unread > 0)
                    {
                        folder.info.unread--;
                        message.flags.read = true;
                        int focus = getFocusIndex();
                        currentFolder = null;
                        MailListScreen listScreen = client.composeScreen;
                        client.currentPage();
                        listScreen.showFolder(folder);
                        focusItem((short)focus);
                    }
                } else
                {
                    showResult = true;
                    // Counters change only when the flag actually flips, so repeating the same
                    // command leaves the count unchanged.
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
                    // Focus is saved and restored around the rebuild, so the same row stays
                    // selected.
                    int focus = getFocusIndex();
                    currentFolder = null;
                    MailListScreen listScreen = client.composeScreen;
                    client.currentPage();
                    listScreen.showFolder(folder);
                    focusItem((short)focus);
                }
                folder.saveToStore();
                if(showResult)
                {
                    showMessage(resultText);
                    return;
                }
                if(client.folderIndex == CYahooMailClient.draftIndex)
                {
                    client.settingsScreen.screenName = "Compose";
                    client.showScreen(client.settingsScreen, true);
                    return;
                }
                client.showScreen(client.messageScreen, true);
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
                // Code 8 is a permanent delete from Trash. On success, the cached attachments of
                // the message are cleared while it is still the focused item.
                if(CYahooMailClient.isSuccess(data))
                {
                    clearAttachmentCache();
                    client.resetMessageCache();
                    currentFolder = null;
                    showFolder(folder);
                    showMessage(Localizer.formatPlural("KTextMessageDeleted", "KTextMessageDeletedMultiple", 1));
                    // If the old selection is past the end of the shorter list, focus moves to the
                    // last message. For example, with 5 messages left and index 5 selected, focus
                    // goes to 4.
                    int selected = client.selectedIndex;
                    if(folder.messages != null && folder.messages.length > selected)
                    {
                        client.selectedIndex = selected;
                        focusItem((short)selected);
                    } else
                    if(folder.messages != null)
                    {
                        client.selectedIndex = folder.messages.length - 1;
                        focusItem((short)(folder.messages.length - 1));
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
            int count = 0;
            try
            {
                String newId = CYahooMailClient.parseMessageId(data);
                int index = client.folderIndex;
                client.resetMessageCache();
                // A new id containing '_' after its first character counts as success. In that
                // case the message is moved to the front of the Spam list locally and the counters
                // are updated. Otherwise count stays 0.
                if(newId.lastIndexOf('_') > 0)
                {
                    count++;
                    FolderNode spamFolder = client.folderTree.subfolders[CYahooMailClient.spamIndex];
                    if(spamFolder.messages != null)
                    {
                        MailListItem moved[] = new MailListItem[spamFolder.messages.length + 1];
                        System.arraycopy(spamFolder.messages, 0, moved, 1, spamFolder.messages.length);
                        // Flags are updated whether or not the Spam folder list is loaded. Only
                        // the totals and the id change when it is not.
                        message.flags.spam = true;
                        message.flags.inbox = false;
                        moved[0] = message;
                        spamFolder.messages = moved;
                    } else
                    {
                        message.flags.spam = true;
                        message.flags.inbox = false;
                    }
                    spamFolder.info.total++;
                    if(!message.flags.read)
                        spamFolder.info.unread++;
                    // The server returns the message id as it is in its new folder, and that id
                    // replaces the old one when it is not empty.
                    if(newId.length() > 0)
                        message.messageId = newId;
                    folder.saveToStore();
                    spamFolder.saveToStore();
                    client.folderScreen.setFolders(client.folderTree);
                    // setFolders may change folderIndex, so the index is put back.
                    client.folderIndex = index;
                }
                int selected = client.selectedIndex;
                currentFolder = null;
                client.currentPage();
                showFolder(folder);
                if(folder.messages != null && folder.messages.length > selected)
                {
                    client.selectedIndex = selected;
                    focusItem((short)selected);
                } else
                if(folder.messages != null)
                {
                    client.selectedIndex = folder.messages.length - 1;
                    focusItem((short)(folder.messages.length - 1));
                }
                showMessage(Localizer.formatPlural("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", count));
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
            }
            break;
        }

        case 17: // '\021'
        {
            int count = 0;
            try
            {
                String newId = CYahooMailClient.parseMessageId(data);
                int index = client.folderIndex;
                client.resetMessageCache();
                if(newId.lastIndexOf('_') > 0)
                {
                    count++;
                    // This mirrors the spam case, moving the message to the front of the Inbox.
                    FolderNode inboxFolder = client.folderTree.subfolders[CYahooMailClient.inboxIndex];
                    if(inboxFolder.messages != null)
                    {
                        MailListItem moved[] = new MailListItem[inboxFolder.messages.length + 1];
                        System.arraycopy(inboxFolder.messages, 0, moved, 1, inboxFolder.messages.length);
                        message.flags.spam = false;
                        message.flags.inbox = true;
                        moved[0] = message;
                        inboxFolder.messages = moved;
                    } else
                    {
                        message.flags.spam = false;
                        message.flags.inbox = true;
                    }
                    inboxFolder.info.total++;
                    if(!message.flags.read)
                        inboxFolder.info.unread++;
                    if(newId.length() > 0)
                        message.messageId = newId;
                    folder.saveToStore();
                    inboxFolder.saveToStore();
                    client.folderScreen.setFolders(client.folderTree);
                    client.folderIndex = index;
                }
                int selected = client.selectedIndex;
                currentFolder = null;
                client.currentPage();
                showFolder(folder);
                if(folder.messages != null && folder.messages.length > selected)
                {
                    client.selectedIndex = selected;
                    focusItem((short)selected);
                } else
                if(folder.messages != null)
                {
                    client.selectedIndex = folder.messages.length - 1;
                    focusItem((short)(folder.messages.length - 1));
                }
                showMessage(Localizer.formatPlural("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple", count));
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

        case 20: // '\024'
        {
            int count = 0;
            try
            {
                client.resetMessageCache();
                // The id is replaced by the Trash id before it is checked. A '_' after the first
                // character means the move succeeded.
                message.messageId = CYahooMailClient.parseMessageId(data);
                if(message.messageId.lastIndexOf('_') > 0)
                {
                    count++;
                    FolderNode trashFolder = client.folderTree.subfolders[CYahooMailClient.trashIndex];
                    // The message is put at the front of Trash only when its list is loaded. The
                    // counters are updated either way.
                    if(trashFolder.messages != null)
                    {
                        MailListItem moved[] = new MailListItem[trashFolder.messages.length + 1];
                        moved[0] = message;
                        System.arraycopy(trashFolder.messages, 0, moved, 1, trashFolder.messages.length);
                        trashFolder.messages = moved;
                    }
                    if(!message.flags.read)
                        trashFolder.info.unread++;
                    trashFolder.info.total++;
                    trashFolder.saveToStore();
                }
                currentFolder = null;
                showFolder(folder);
                showMessage(Localizer.formatPlural("KTextMessageDeleted", "KTextMessageDeletedMultiple", count));
                int selected = client.selectedIndex;
                if(folder.messages != null && folder.messages.length > selected)
                {
                    client.selectedIndex = selected;
                    focusItem((short)selected);
                } else
                if(folder.messages != null)
                {
                    client.selectedIndex = folder.messages.length - 1;
                    focusItem((short)(folder.messages.length - 1));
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
                if(CYahooMailClient.isSuccess(data))
                {
                    int itemCount = getItemCount();
                    // clearAttachmentCache works on the focused item, so each item is focused in
                    // turn, from last to first, to clear its cache.
                    for(int j = itemCount - 1; j >= 0; j--)
                    {
                        focusItem(j);
                        clearAttachmentCache();
                    }

                    // Once the server confirms, the local folder is cleared and the folder list is
                    // shown.
                    currentFolder.removeFromStore();
                    currentFolder.messages = null;
                    currentFolder.info.total = 0;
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
                // Only the open folder's node is replaced with the refreshed one, and then the
                // folder is reopened.
                FolderNode folders[] = client.parseFolders(data);
                for(int j = 0; j < folders.length; j++)
                {
                    if(folders[j].info.folderId.id.equals(client.getCurrentFolder().info.folderId.id))
                    {
                        client.folderTree.subfolders[client.folderIndex] = folders[j];
                        break;
                    }
                }

                int index = client.folderIndex;
                client.folderScreen.setFolders(client.folderTree);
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

        // On success, these codes send the spam request again for the focused message. The result
        // is handled in cases 16 and 17.
        case 30: // '\036'
            client.selectedIndex = getFocusIndex();
            client.markSpam(folder.info.folderId, message.messageId, true, this);
            break;

        case 31: // '\037'
            client.selectedIndex = getFocusIndex();
            client.markSpam(folder.info.folderId, message.messageId, false, this);
            break;

        default:
            break;
        }
    }

    public Command openCommand;
    private Command checkMailCommand;
    private Command okCommand;
    private Command backCommand9;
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
    private ListNode spamCommandGroup;
    private ListNode readCommandGroup;
    
    private ListNode flagCommandGroup;
    private ListNode deleteCommandGroup;
    private CYahooMailClient client;
    private int pendingAction;
    private boolean pageLoading;
    public FolderNode currentFolder;
    private TextItem emptyItem;
    private String folderName;
}
