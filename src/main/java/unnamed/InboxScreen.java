package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Inbox list screen: applies folder-specific menu rules, builds batch requests from checked
 * messages and handles the server replies for them. It acts as its own command listener and
 * callback.
 */
public final class InboxScreen
extends ItemCanvas
implements CommandListener, ResponseListener
{

    /**
     * Commands with a key character get a numeric or star shortcut, the rest are menu-only. The
     * yes/no pairs for delete and empty are separate objects so commandAction can tell the two
     * confirmations apart.
     */
    public InboxScreen(CYahooMailClient mmcclient)
    {
        super("Inbox");
        client = mmcclient;
        pendingAction = 0;
        nextPageRequested = false;
        emptyNotice = new TextItem(Localizer.getText("KTextNoMessage"), 1);
        setCommandListener(this);
        openCommand = new Command(Localizer.getText("KCmdOpen"), 4, 1);
        checkMailCommand = new KeyCommand(Localizer.getText("KCmdCheckMail"), 1, '1');
        composeCommand = new KeyCommand(Localizer.getText("KCmdCompose"), 1, '2');
        deleteCommand = new KeyCommand(Localizer.getText("KCmdDelete"), 1, '3');
        markSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkAsSpam"), 1, '7');
        markNotSpamCommand = new Command(Localizer.getText("KCmdMarkNotSpam"), 1, 1);
        moveCommand = new KeyCommand(Localizer.getText("KCmdMove"), 1, '8');
        nextPageCommand = new Command(Localizer.getText("KCmdNextPage"), 1, 1);
        markReadCommand = new Command(Localizer.getText("KCmdMarkRead"), 1, 1);
        markUnreadCommand = new KeyCommand(Localizer.getText("KCmdMarkUnRead"), 1, '9');
        addFlagCommand = new KeyCommand(Localizer.getText("KCmdAddFlag"), 1, '*');
        removeFlagCommand = new Command(Localizer.getText("KCmdRemoveFlag"), 1, 1);
        backCommand10 = new Command(Localizer.getText("KCmdBack"), 2, 1);
        confirmDeleteYes = new Command(Localizer.getText("KCmdYes"), 1, 1);
        confirmDeleteNo = new Command(Localizer.getText("KCmdNo"), 2, 1);
        emptyCommand = new Command(Localizer.getText("KCmdEmpty"), 1, 1);
        confirmEmptyYes = new Command(Localizer.getText("KCmdYes"), 1, 1);
        confirmEmptyNo = new Command(Localizer.getText("KCmdNo"), 2, 1);
        // emptySlot is the list node holding the delete command, so the empty command can be
        // checked for and inserted right after it. spamSlot holds the spam entry, which showFolder
        // swaps between mark-spam and mark-not-spam.
        addCommand(deleteCommand);
        emptySlot = menuCommands.tail;
        addCommand(markSpamCommand);
        spamSlot = menuCommands.tail;
        addCommand(moveCommand);
        addCommand(markReadCommand);
        addCommand(markUnreadCommand);
        addCommand(addFlagCommand);
        addCommand(removeFlagCommand);
        addCommand(backCommand10);
    }

    /**
     * Rebuilds the menu for the folder's name and appends only the messages past the items already
     * shown. Callers set currentFolder to null first and then call this to force a full redraw
     * after the folder's messages change.
     */
    public final void showFolder(FolderNode foldernode)
    {
        System.gc();
        MailListItem.selectionMode = true;
        Object obj = null;
        // The focus is saved before reset() so the same row can be focused again after the
        // rebuild.
        int j = super.focusIndex;
        reset();
        // The menu is rebuilt from scratch on every call, so removals made for an earlier folder
        // never carry over.
        menuCommands = new CommandMenu2();
        backCommand = null;
        addCommand(deleteCommand);
        emptySlot = menuCommands.tail;
        addCommand(markSpamCommand);
        spamSlot = menuCommands.tail;
        addCommand(moveCommand);
        addCommand(markReadCommand);
        addCommand(markUnreadCommand);
        addCommand(addFlagCommand);
        addCommand(removeFlagCommand);
        addCommand(backCommand10);
        if(foldernode != null)
        {
            String s;
            // Folder kinds are recognised by comparing the name with localized texts. The empty
            // command is offered only for spam or trash and only when count is above zero.
            if(((s = foldernode.info.folder.displayName).compareTo(Localizer.getText("KTextSpam")) == 0 || s.compareTo(Localizer.getText("KTextTrash")) == 0) && foldernode.info.count > 0)
            {
                // the empty command goes right after the delete command
                if((Command)emptySlot.next.item != emptyCommand)
                    menuCommands.insert(1, emptyCommand);
            } else
            {
                menuCommands.remove(emptyCommand);
            }
            // In the spam folder the same menu slot offers mark-not-spam instead of mark-spam.
            if(s.compareTo(Localizer.getText("KTextSpam")) == 0)
                spamSlot.item = markNotSpamCommand;
            else
                spamSlot.item = markSpamCommand;
            if(s.compareTo(Localizer.getText("KTextSent")) == 0)
                menuCommands.remove(markSpamCommand);
            if(s.compareTo(Localizer.getText("KTextDraft")) == 0)
            {
                menuCommands.remove(markSpamCommand);
                menuCommands.remove(moveCommand);
            }
            // Conversation view keeps only the flag and back commands plus the empty rule above.
            if(s.compareTo(Localizer.getText("KTextConversation")) == 0)
            {
                menuCommands.remove(deleteCommand);
                menuCommands.remove(markSpamCommand);
                menuCommands.remove(moveCommand);
                menuCommands.remove(markReadCommand);
                menuCommands.remove(markUnreadCommand);
            }
            // Header example: 3 unread of 12 in a folder gives the KHeaderFolder pattern filled
            // with "3", "12" and the folder name.
            String s1 = Localizer.format("KHeaderFolder", new Object[] {
                Integer.toString(foldernode.info.unread), Integer.toString(foldernode.info.count), s
            });
            ((MailHeaderItem)getRootItem()).setTitle(s1);
        }
        // This dereferences foldernode even when the null check above was skipped, so callers must
        // pass a non-null folder.
        if(foldernode.messages != null)
        {
            // The loop starts at the current item count, so rows already on screen are not
            // appended twice. Every appended message is unchecked first.
            for(int k = super.items.size; k < foldernode.messages.length; k++)
            {
                foldernode.messages[k].uncheck();
                appendItem(foldernode.messages[k]);
            }

        }
        currentFolder = foldernode;
        // A negative saved focus, meaning nothing was focused, falls back to the first row.
        if(j < 0)
            focusItem(0);
        else
            focusItem(j);
        // With no rows the notice item is shown and the menu is cleared. The notice is removed
        // again once messages exist and it is still at the head.
        if(items == null || items.size == 0)
        {
            appendItem(emptyNotice);
            menuCommands = new CommandMenu2();
        } else
        if((items.head.item instanceof TextItem) && currentFolder.messages != null && currentFolder.messages.length > 0)
            removeItem(0);
    }

    /**
     * Same as showFolder, used after a page load. It differs in three ways: the empty command does
     * not depend on count, conversation folders keep all commands, and appended messages keep
     * their checked state.
     */
    private void refreshFolder(FolderNode foldernode)
    {
        System.gc();
        MailListItem.selectionMode = true;
        Object obj = null;
        int j = super.focusIndex;
        reset();
        menuCommands = new CommandMenu2();
        backCommand = null;
        addCommand(deleteCommand);
        emptySlot = menuCommands.tail;
        addCommand(markSpamCommand);
        spamSlot = menuCommands.tail;
        addCommand(moveCommand);
        addCommand(markReadCommand);
        addCommand(markUnreadCommand);
        addCommand(addFlagCommand);
        addCommand(removeFlagCommand);
        addCommand(backCommand10);
        if(foldernode != null)
        {
            String s;
            if((s = foldernode.info.folder.displayName).compareTo(Localizer.getText("KTextSpam")) == 0 || s.compareTo(Localizer.getText("KTextTrash")) == 0)
            {
                if((Command)emptySlot.next.item != emptyCommand)
                    menuCommands.insert(1, emptyCommand);
            } else
            {
                menuCommands.remove(emptyCommand);
            }
            if(s.compareTo(Localizer.getText("KTextSpam")) == 0)
                spamSlot.item = markNotSpamCommand;
            else
                spamSlot.item = markSpamCommand;
            if(s.compareTo(Localizer.getText("KTextSent")) == 0)
                menuCommands.remove(markSpamCommand);
            if(s.compareTo(Localizer.getText("KTextDraft")) == 0)
            {
                menuCommands.remove(markSpamCommand);
                menuCommands.remove(moveCommand);
            }
            String s1 = Localizer.format("KHeaderFolder", new Object[] {
                Integer.toString(foldernode.info.unread), Integer.toString(foldernode.info.count), s
            });
            ((MailHeaderItem)getRootItem()).setTitle(s1);
        }
        if(foldernode.messages != null)
        {
            // only the messages not shown yet are appended
            for(int k = super.items.size; k < foldernode.messages.length; k++)
            {
                appendItem(foldernode.messages[k]);
            }

        }
        currentFolder = foldernode;
        if(j < 0)
            focusItem(0);
        else
            focusItem(j);
        if(items == null || items.size == 0)
            appendItem(emptyNotice);
        else
        if((items.head.item instanceof TextItem) && currentFolder.messages != null && currentFolder.messages.length > 0)
            removeItem(0);
    }

    public final void onActivate()
    {
    }

    /**
     * True once any message in the current folder is checked. It requires currentFolder.messages
     * to be non-null.
     */
    private boolean hasSelection()
    {
        boolean flag = false;
        for(int i = 0; i < currentFolder.messages.length; i++)
            if(currentFolder.messages[i].isChecked())
            {
                flag = true;
                break;
            }

        return flag;
    }

    /**
     * Every command first goes to the client, and a false return means the client consumed it.
     * Batch actions send the checked message ids as a quoted comma list, for example ids a and b
     * become "a","b".
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(!client.deferCommand(command, this))
            return;
        if(command == openCommand)
        {
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                client.showProgress(Localizer.getText("KTextOpeningMessage"), (ItemCanvas)this);
                CYahooMailClient mmcclient = client;
                Object obj = null;
                mmcclient.selectMessage(super.focusIndex, this);
                return;
            }
        } else
        if(command == markSpamCommand)
        {
            if(hasSelection())
            {
                client.showProgress(Localizer.getText("KTextMarkingAsSpam"), (ItemCanvas)this);
                String s = "";
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        s = (new StringBuffer()).append(s).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

                // Each id is prefixed with a comma, so the first character is dropped. An empty
                // string is left as is.
                if(s.length() > 0)
                    s = s.substring(1);
                client.markSpam(currentFolder.info.folder, s, true, this);
            } else
            {
                showMessage(Localizer.getText("KTextNoMessageSelected"));
                return;
            }
        } else
        if(command == markNotSpamCommand)
        {
            if(hasSelection())
            {
                client.showProgress(Localizer.getText("KTextMarkingNotSpam"), (ItemCanvas)this);
                String s1 = "";
                for(int j = 0; j < currentFolder.messages.length; j++)
                    if(currentFolder.messages[j].isChecked())
                        s1 = (new StringBuffer()).append(s1).append(",\"").append(currentFolder.messages[j].messageId).append("\"").toString();

                if(s1.length() > 0)
                    s1 = s1.substring(1);
                client.markSpam(currentFolder.info.folder, s1, false, this);
            } else
            {
                showMessage(Localizer.getText("KTextNoMessageSelected"));
                return;
            }
        } else
        if(command == moveCommand)
        {
            if(hasSelection())
            {
                MessageGroupItem attachmentlistitem = new MessageGroupItem();
                for(int k = 0; k < currentFolder.messages.length; k++)
                    if(currentFolder.messages[k].isChecked())
                        attachmentlistitem.addMessage(currentFolder.messages[k]);

                client.moveMessagesForm.setMessages(attachmentlistitem, currentFolder);
                client.showScreen(client.moveMessagesForm, true);
            } else
            {
                showMessage(Localizer.getText("KTextNoMessageSelected"));
                return;
            }
        } else
        if(command == markReadCommand)
        {
            if(hasSelection())
            {
                client.showProgress(Localizer.getText("KTextMarkingRead"), (ItemCanvas)this);
                // pendingAction records read versus unread so the reply handler (case 7) knows to
                // update the checked messages.
                pendingAction = 14;
                String s2 = "";
                for(int l = 0; l < currentFolder.messages.length; l++)
                    if(currentFolder.messages[l].isChecked())
                        s2 = (new StringBuffer()).append(s2).append(",\"").append(currentFolder.messages[l].messageId).append("\"").toString();

                if(s2.length() > 0)
                    s2 = s2.substring(1);
                client.flagMessage(currentFolder.info.folder, s2, true, false, this);
            } else
            {
                showMessage(Localizer.getText("KTextNoMessageSelected"));
                return;
            }
        } else
        if(command == markUnreadCommand)
        {
            if(hasSelection())
            {
                client.showProgress(Localizer.getText("KTextMarkingUnRead"), (ItemCanvas)this);
                pendingAction = 15;
                String s3 = "";
                for(int i1 = 0; i1 < currentFolder.messages.length; i1++)
                    if(currentFolder.messages[i1].isChecked())
                        s3 = (new StringBuffer()).append(s3).append(",\"").append(currentFolder.messages[i1].messageId).append("\"").toString();

                if(s3.length() > 0)
                    s3 = s3.substring(1);
                client.flagMessage(currentFolder.info.folder, s3, false, false, this);
            } else
            {
                showMessage(Localizer.getText("KTextNoMessageSelected"));
                return;
            }
        } else
        if(command == addFlagCommand)
        {
            if(hasSelection())
            {
                client.showProgress(Localizer.getText("KTextAddingFlag"), (ItemCanvas)this);
                String s4 = "";
                for(int j1 = 0; j1 < currentFolder.messages.length; j1++)
                    if(currentFolder.messages[j1].isChecked())
                        s4 = (new StringBuffer()).append(s4).append(",\"").append(currentFolder.messages[j1].messageId).append("\"").toString();

                if(s4.length() > 0)
                    s4 = s4.substring(1);
                client.markFlagged(currentFolder.info.folder, s4, true, this);
            } else
            {
                showMessage(Localizer.getText("KTextNoMessageSelected"));
                return;
            }
        } else
        if(command == removeFlagCommand)
        {
            if(hasSelection())
            {
                client.showProgress(Localizer.getText("KTextRemovingFlag"), (ItemCanvas)this);
                String s5 = "";
                for(int k1 = 0; k1 < currentFolder.messages.length; k1++)
                    if(currentFolder.messages[k1].isChecked())
                        s5 = (new StringBuffer()).append(s5).append(",\"").append(currentFolder.messages[k1].messageId).append("\"").toString();

                if(s5.length() > 0)
                    s5 = s5.substring(1);
                client.markFlagged(currentFolder.info.folder, s5, false, this);
            } else
            {
                showMessage(Localizer.getText("KTextNoMessageSelected"));
                return;
            }
        } else
        if(command == backCommand10)
        {
            // Clearing the list screen's folder forces its showFolder to redraw fully before it is
            // shown again.
            client.mailListScreen.currentFolder = null;
            client.mailListScreen.showFolder(currentFolder);
            client.inboxScreen.repaintAsync();
            client.mailListScreen.repaintAsync();
            client.showScreen(client.mailListScreen, true);
        } else
        if(command == nextPageCommand)
        {
            if(client.advancePage())
            {
                // A page already held locally is shown at once, otherwise it is fetched and
                // arrives as response 3.
                if(client.hasMorePages(client.getPageIndex() + 1))
                {
                    refreshFolder(client.getCurrentFolder());
                    // No reply comes for a page shown from local storage, so the paging flag is
                    // cleared here.
                    nextPageRequested = false;
                    return;
                }
                client.loadAllMessages((ResponseListener)this);
                return;
            }
        } else
        if(command == checkMailCommand)
        {
            try
            {
                client.showProgress(Localizer.getText("KTextCheckingMail"), (ItemCanvas)this);
                client.listFolders(this);
                return;
            }
            catch(Exception exception)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception.getMessage()
                }));
                return;
            }
        } else
        if(command == deleteCommand)
        {
            if(hasSelection())
            {
                ConfirmDialog confirmdialog = showMessageWithCommands(Localizer.getText("KTextDeleteMessagesConfirmation"), confirmDeleteYes, confirmDeleteNo);
                Object obj1 = null;
                confirmdialog.setCommandListener(this);
                return;
            } else
            {
                showMessage(Localizer.getText("KTextNoMessageSelected"));
                return;
            }
        } else
        if(command == confirmDeleteYes)
        {
            try
            {
                client.showProgress(Localizer.getText("KTextDeletingMessages"), (ItemCanvas)this);
                CYahooMailClient mmcclient1 = client;
                Object obj2 = null;
                // The focus is kept on the client so it can be restored after the delete reply.
                mmcclient1.messageIndex = super.focusIndex;
                String s6 = "";
                for(int l1 = 0; l1 < currentFolder.messages.length; l1++)
                    if(currentFolder.messages[l1].isChecked())
                        s6 = (new StringBuffer()).append(s6).append(",\"").append(currentFolder.messages[l1].messageId).append("\"").toString();

                if(s6.length() > 0)
                    s6 = s6.substring(1);
                // inside the trash messages are deleted, elsewhere they are moved to the trash
                if(client.folderList.children[CYahooMailClient.trashIndex] == currentFolder)
                {
                    client.deleteMessage(client.getCurrentFolder().info.folder, s6, this);
                    return;
                } else
                {
                    client.moveMessagesTo(currentFolder.info.folder, client.folderList.children[CYahooMailClient.trashIndex].info.folder, s6, this);
                    return;
                }
            }
            catch(Exception exception1)
            {
                showMessage((new StringBuffer()).append("").append(exception1.getMessage()).toString());
                return;
            }
        } else
        if(command == confirmDeleteNo)
        {
            int i2 = 0;
            for(int i3 = 0; i3 < currentFolder.messages.length; i3++)
                if(currentFolder.messages[i3].isChecked())
                    i2++;

            // The cancel is logged with the count bucketed as "<5" or ">=5".
            StyledFont.logDelete("cancel", i2 >= 5 ? ">=5" : "<5");
            client.showScreen(this, false);
            return;
        } else
        if(command == confirmEmptyNo)
        {
            client.showScreen(this, false);
            return;
        } else
        if(command == composeCommand)
        {
            client.composeScreen.populate("", "", "", "", false, this, false);
            client.composeScreen.logTag = "new_mail";
            client.showScreen(client.composeScreen, true);
            return;
        } else
        if(command == emptyCommand)
        {
            ConfirmDialog confirmdialog1 = showMessageWithCommands(Localizer.getText("KTextEmptyConfirmation"), confirmEmptyYes, confirmEmptyNo);
            Object obj3 = null;
            confirmdialog1.setCommandListener(this);
            return;
        } else
        if(command == confirmEmptyYes)
        {
            try
            {
                client.showProgress(Localizer.getText("KTextEmptyingFolder"), (ItemCanvas)this);
                client.emptyFolder(client.getCurrentFolder().info.folder, this);
                return;
            }
            catch(Exception exception2)
            {
                showMessage((new StringBuffer()).append("").append(exception2.getMessage()).toString());
                return;
            }
        }
    }

    /**
     * The paging request fires once per load. nextPageRequested is reset when a reply arrives
     * or fails, so repeated presses near the end do not queue duplicate fetches. Game action 6 is
     * DOWN in the Canvas constants.
     * A page shown from local storage, with no reply to wait for, resets it at once.
     */
    protected final void keyPressed(int i)
    {
        // moving down near the end of the list requests the next page once
        if(getGameAction(i) == 6 && !nextPageRequested && super.focusIndex >= items.size - 3)
        {
            nextPageRequested = true;
            commandAction(nextPageCommand, this);
        }
        super.keyPressed(i);
    }

    /**
     * Dragging to the bottom of a folder that is not fully loaded requests the next page once.
     */
    protected final void pointerDragged(int i, int j)
    {
        super.pointerDragged(i, j);
        if(scrollOffset == maxScroll && !currentFolder.info.allLoaded && !nextPageRequested)
        {
            nextPageRequested = true;
            commandAction(nextPageCommand, this);
        }
    }

    /**
     * Handles the server reply for request type i. Successes and failures are logged first, with
     * the checked count bucketed at 5, before any error is shown.
     */
    public final void onResponse(Exception exception, byte abyte0[], int i)
    {
        int j = 0;
        if(currentFolder.messages != null)
            for(int k = currentFolder.messages.length - 1; k >= 0; k--)
                if(currentFolder.messages[k].isChecked())
                    j++;

        switch(i)
        {
        case 2:
        case 27:
            StyledFont.logCheckMail(exception == null);
            break;

        case 8:
        case 20:
            StyledFont.logDelete(exception != null ? "fail" : "succ", j >= 5 ? ">=5" : "<5");
            break;

        case 30:
            StyledFont.logMarkSpam(exception != null ? "fail" : "succ", "spam", j >= 5 ? ">=5" : "<5");
            break;

        case 31:
            StyledFont.logMarkSpam(exception != null ? "fail" : "succ", "not_spam", j >= 5 ? ">=5" : "<5");
            break;

        case 0:
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 28:
        case 29:
        default:
            break;
        }
        // Any exception aborts, with or without a message, before the
        // normal handling.
        if(exception != null)
        {
            showMessage((new StringBuffer()).append("").append(exception.getMessage()).toString());
            nextPageRequested = false;
            return;
        }
        FolderNode foldernode = client.getCurrentFolder();
        MailListItem maillistitem = client.getCurrentMessage();
        switch(i)
        {
        case 1:
            client.dispatchDeferred(this, this);
            return;

        case 2:
            try
            {
                // The refreshed entry for the current folder replaces the cached one. The index is
                // saved around showFolders because showFolders can change folderIndex.
                FolderNode afoldernode[] = client.parseFolders(abyte0);
                for(int l = 0; l < afoldernode.length; l++)
                    if(afoldernode[l].info.folder.folderId.equals(client.getCurrentFolder().info.folder.folderId))
                    {
                        client.folderList.children[client.folderIndex] = afoldernode[l];
                        break;
                    }

                int l2 = client.folderIndex;
                client.folderScreen.showFolders(client.folderList);
                client.folderIndex = l2;
                client.openFolder(client.folderIndex, true, this);
                return;
            }
            catch(Exception exception1)
            {
                showMessage((new StringBuffer()).append("").append(exception1.getMessage()).toString());
                return;
            }

        case 3:
            try
            {
                // A null body skips the merge but still redraws both list screens, keeping their
                // focus.
                if(abyte0 != null)
                {
                    CYahooMailClient mmcclient = client;
                    foldernode.addMessages(CYahooMailClient.parseMessageList(abyte0));
                    foldernode.saveToStore();
                }
                int i1 = client.mailListScreen.getFocusIndex();
                client.mailListScreen.currentFolder = null;
                MailListScreen mmcmaillistscreen = client.mailListScreen;
                client.getPageIndex();
                mmcmaillistscreen.showFolder(foldernode);
                client.mailListScreen.focusItem(i1);
                int j1 = getFocusIndex();
                // currentFolder is cleared so refreshFolder redraws fully rather than only
                // appending.
                currentFolder = null;
                refreshFolder(foldernode);
                focusItem(j1);
                client.showScreen(client.inboxScreen, true);
            }
            catch(Exception exception2)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception2.getMessage()
                }));
            }
            nextPageRequested = false;
            return;

        case 4:
            try
            {
                client.parseMessageDetail(abyte0, maillistitem);
                maillistitem.saveToStore();
                // messages in the drafts folder open in the composer
                if(client.folderIndex == CYahooMailClient.draftIndex)
                {
                    String s = "";
                    if(maillistitem.to != null)
                    {
                        for(int k1 = 0; k1 < maillistitem.to.length; k1++)
                            s = (new StringBuffer()).append(s).append(",").append(maillistitem.to[k1].key).toString();

                        if(s.length() > 0)
                            s = s.substring(1);
                    }
                    String s2 = "";
                    if(maillistitem.cc != null)
                    {
                        for(int i2 = 0; i2 < maillistitem.cc.length; i2++)
                            s2 = (new StringBuffer()).append(s2).append(",").append(maillistitem.cc[i2].key).toString();

                        if(s2.length() > 0)
                            s2 = s2.substring(1);
                    }
                    String s4 = "";
                    if(maillistitem.bcc != null)
                    {
                        for(int k2 = 0; k2 < maillistitem.bcc.length; k2++)
                            s4 = (new StringBuffer()).append(s4).append(",").append(maillistitem.bcc[k2].key).toString();

                        if(s4.length() > 0)
                            s4 = s4.substring(1);
                    }
                    client.composeScreen.populate(s, s2, s4, maillistitem.subject, false, this, true);
                    int i4 = -1;
                    int k4 = -1;
                    // pick the body part, html preferred over plain text
                    for(int i5 = 0; i5 < maillistitem.parts.length; i5++)
                    {
                        if(!maillistitem.parts[i5].contentId.equals("HEADER") && !maillistitem.parts[i5].contentId.equals("TEXT") && maillistitem.parts[i5].text != null)
                        {
                            if(maillistitem.parts[i5].subType != null && maillistitem.parts[i5].subType.toLowerCase().compareTo("plain") == 0)
                                k4 = i5;
                            else
                            if(maillistitem.parts[i5].subType != null && maillistitem.parts[i5].subType.toLowerCase().compareTo("html") == 0)
                                i4 = i5;
                        }
                    }

                    // If no html or plain part with text exists, k4 stays -1 and the array access
                    // throws, which is then reported as a generic error.
                    String s6;
                    if(i4 != -1)
                        s6 = maillistitem.parts[i4].text;
                    else
                        s6 = maillistitem.parts[k4].text;
                    client.composeScreen.setBody(s6);
                    // An unread message is marked read first. The screen switch then happens in
                    // case 7 once the server confirms.
                    if(!maillistitem.flags.read)
                    {
                        pendingAction = 4;
                        client.lastRpcCode = 4;
                        pendingAction = 0;
                        client.flagMessage(foldernode.info.folder, maillistitem.messageId, true, false, this);
                        return;
                    } else
                    {
                        client.composeScreen.logTag = "new_mail";
                        client.showScreen(client.composeScreen, true);
                        return;
                    }
                }
                client.messageForm.show(foldernode, maillistitem, this);
                if(!maillistitem.flags.read)
                {
                    pendingAction = 4;
                    client.lastRpcCode = 4;
                    pendingAction = 0;
                    client.flagMessage(foldernode.info.folder, maillistitem.messageId, true, false, this);
                    return;
                } else
                {
                    client.showScreen(client.messageForm, true);
                    return;
                }
            }
            catch(Exception exception3)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception3.getMessage()
                }));
            }
            return;

        case 7:
            try
            {
                String s1 = "";
                boolean flag = false;
                // Read or unread batch: local counts are adjusted only for checked messages whose
                // state actually changes. The success text is pluralised by the checked count.
                if(pendingAction == 14 || pendingAction == 15)
                {
                    flag = true;
                    if(pendingAction == 14)
                    {
                        int selected = 0;
                        for(int j2 = 0; j2 < currentFolder.messages.length; j2++)
                        {
                            if(currentFolder.messages[j2].isChecked() && !currentFolder.messages[j2].flags.read)
                            {
                                currentFolder.info.unread--;
                                currentFolder.messages[j2].flags.read = true;
                            }
                            if(currentFolder.messages[j2].isChecked())
                                selected++;
                        }

                        s1 = Localizer.pluralText("KTextMarkReadSuccessfully", "KTextMarkReadSuccessfullyMultiple", selected);
                    } else
                    {
                        int selected = 0;
                        for(int k2 = 0; k2 < currentFolder.messages.length; k2++)
                        {
                            if(currentFolder.messages[k2].isChecked() && currentFolder.messages[k2].flags.read)
                            {
                                currentFolder.info.unread++;
                                currentFolder.messages[k2].flags.read = false;
                            }
                            if(currentFolder.messages[k2].isChecked())
                                selected++;
                        }

                        s1 = Localizer.pluralText("KTextMarkUnReadSuccessfully", "KTextMarkUnReadSuccessfullyMultiple", selected);
                    }
                    int l2 = getFocusIndex();
                    FolderNode foldernode2 = currentFolder;
                    currentFolder = null;
                    showFolder(foldernode2);
                    focusItem((short)l2);
                } else
                if(foldernode.info.unread > 0)
                {
                    foldernode.info.unread--;
                    maillistitem.flags.read = true;
                    int i3 = getFocusIndex();
                    currentFolder = null;
                    client.getPageIndex();
                    showFolder(foldernode);
                    focusItem((short)i3);
                }
                foldernode.saveToStore();
                if(flag)
                {
                    showMessage(s1);
                    return;
                }
                if(client.folderIndex == CYahooMailClient.draftIndex)
                {
                    client.composeScreen.logTag = "new_mail";
                    client.showScreen(client.composeScreen, true);
                    return;
                } else
                {
                    client.showScreen(client.messageForm, true);
                    return;
                }
            }
            catch(Exception exception4)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception4.getMessage()
                }));
            }
            return;

        case 8:
        {
            int deletedCount = 0;
            try
            {
                CYahooMailClient mmcclient6 = client;
                if(CYahooMailClient.isOk(abyte0))
                {
                    // Removal walks from the end so the indexes not yet visited stay valid after
                    // each removeMessageAt.
                    for(int i6 = currentFolder.messages.length - 1; i6 >= 0; i6--)
                        if(currentFolder.messages[i6].isChecked())
                        {
                            currentFolder.removeMessageAt(i6);
                            deletedCount++;
                        }

                    currentFolder = null;
                    int j6 = client.inboxScreen.getFocusIndex();
                    client.mailListScreen.currentFolder = null;
                    client.mailListScreen.showFolder(foldernode);
                    showFolder(foldernode);
                    if(foldernode.messages != null)
                    {
                        // Focus is clamped to the last message when the old row no longer exists.
                        // Example: 10 messages with 4 deleted and focus at 8 moves focus to row 5.
                        if(foldernode.messages.length > j6)
                            client.inboxScreen.focusItem(j6);
                        else
                            client.inboxScreen.focusItem(foldernode.messages.length - 1);
                    }
                    showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", deletedCount));
                    return;
                }
                // This failure text is always prefixed with a count of 0.
                showMessage((new StringBuffer()).append(0).append(" ").append(Localizer.getText("KTextDeleteMessagesFailed")).toString());
                return;
            }
            catch(Exception exception11)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception11.getMessage()
                }));
                return;
            }
        }

        case 16:
            try
            {
                int i3 = 0;
                CYahooMailClient mmcclient2 = client;
                String s8[];
                // The reply lists the new ids, reversed here so they line up with the removal
                // order, which runs from the end.
                String as[] = new String[(s8 = StringUtil.split(CYahooMailClient.parseMidList(abyte0), ",")).length];
                // reverse the returned id list
                int j3 = s8.length - 1;
                for(int i6 = 0; i6 < s8.length; i6++)
                {
                    as[i6] = s8[j3];
                    j3--;
                }

                s8 = as;
                for(int j6 = currentFolder.messages.length - 1; j6 >= 0; j6--)
                    if(currentFolder.messages[j6].isChecked())
                    {
                        MailListItem maillistitem1 = currentFolder.messages[j6];
                        currentFolder.removeMessageAt(j6);
                        // a new id belongs to the message whose id has the same suffix after the last '_'
                        for(int i7 = 0; i7 < s8.length; i7++)
                        {
                            int j8;
                            // The suffix compare includes the '_'. A new id without '_' past
                            // position 0 never matches, and that message is dropped locally
                            // without being counted.
                            if((j8 = s8[i7].lastIndexOf('_')) > 0 && s8[i7].substring(j8).compareTo(maillistitem1.messageId.substring(maillistitem1.messageId.lastIndexOf('_'))) == 0)
                            {
                                maillistitem1.messageId = s8[i7];
                                i3++;
                                if(client.folderList.children[CYahooMailClient.spamIndex].messages != null)
                                {
                                    // The moved message is put at the front of the spam folder's
                                    // list, and the spam folder's counts are adjusted.
                                    MailListItem apart[] = new MailListItem[client.folderList.children[CYahooMailClient.spamIndex].messages.length + 1];
                                    System.arraycopy(client.folderList.children[CYahooMailClient.spamIndex].messages, 0, apart, 1, client.folderList.children[CYahooMailClient.spamIndex].messages.length);
                                    maillistitem1.flags.spam = true;
                                    maillistitem1.flags.ham = false;
                                    apart[0] = maillistitem1;
                                    client.folderList.children[CYahooMailClient.spamIndex].messages = apart;
                                } else
                                {
                                    maillistitem1.flags.spam = true;
                                    maillistitem1.flags.ham = false;
                                }
                                client.folderList.children[CYahooMailClient.spamIndex].info.count++;
                                if(!maillistitem1.flags.read)
                                    client.folderList.children[CYahooMailClient.spamIndex].info.unread++;
                                currentFolder.saveToStore();
                                client.folderList.children[CYahooMailClient.spamIndex].saveToStore();
                            }
                        }

                    }

                int k3 = getFocusIndex();
                FolderNode foldernode1 = currentFolder;
                currentFolder = null;
                client.mailListScreen.currentFolder = null;
                client.mailListScreen.showFolder(foldernode1);
                showFolder(foldernode1);
                if(foldernode1.messages != null && foldernode1.messages.length > k3)
                {
                    focusItem((short)k3);
                    client.inboxScreen.focusItem(k3);
                } else
                if(foldernode1.messages != null)
                {
                    focusItem((short)(foldernode1.messages.length - 1));
                    client.inboxScreen.focusItem(foldernode1.messages.length - 1);
                }
                // Once the folder is empty the screen goes back to the list, and the count comes
                // from the id list rather than from the matches.
                if(foldernode1.messages == null)
                {
                    commandAction(backCommand10, this);
                    client.mailListScreen.showMessage(Localizer.pluralText("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", s8.length));
                    return;
                } else
                {
                    showMessage(Localizer.pluralText("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", i3));
                    return;
                }
            }
            catch(Exception exception5)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception5.getMessage()
                }));
                return;
            }

        case 17:
            try
            {
                int j3 = 0;
                CYahooMailClient mmcclient3 = client;
                String s9[];
                String as1[] = new String[(s9 = StringUtil.split(CYahooMailClient.parseMidList(abyte0), ",")).length];
                int k3 = s9.length - 1;
                for(int j6 = 0; j6 < s9.length; j6++)
                {
                    as1[j6] = s9[k3];
                    k3--;
                }

                s9 = as1;
                for(int k6 = currentFolder.messages.length - 1; k6 >= 0; k6--)
                    if(currentFolder.messages[k6].isChecked())
                    {
                        MailListItem maillistitem2 = currentFolder.messages[k6];
                        currentFolder.removeMessageAt(k6);
                        for(int j7 = 0; j7 < s9.length; j7++)
                        {
                            int k8;
                            if((k8 = s9[j7].lastIndexOf('_')) > 0 && s9[j7].substring(k8).compareTo(maillistitem2.messageId.substring(maillistitem2.messageId.lastIndexOf('_'))) == 0)
                            {
                                maillistitem2.messageId = s9[j7];
                                j3++;
                                if(client.folderList.children[CYahooMailClient.inboxIndex].messages != null)
                                {
                                    MailListItem apart1[] = new MailListItem[client.folderList.children[CYahooMailClient.inboxIndex].messages.length + 1];
                                    System.arraycopy(client.folderList.children[CYahooMailClient.inboxIndex].messages, 0, apart1, 1, client.folderList.children[CYahooMailClient.inboxIndex].messages.length);
                                    maillistitem2.flags.spam = false;
                                    maillistitem2.flags.ham = true;
                                    apart1[0] = maillistitem2;
                                    client.folderList.children[CYahooMailClient.inboxIndex].messages = apart1;
                                } else
                                {
                                    maillistitem2.flags.spam = false;
                                    maillistitem2.flags.ham = true;
                                }
                                client.folderList.children[CYahooMailClient.inboxIndex].info.count++;
                                if(!maillistitem2.flags.read)
                                    client.folderList.children[CYahooMailClient.inboxIndex].info.unread++;
                                currentFolder.saveToStore();
                                client.folderList.children[CYahooMailClient.inboxIndex].saveToStore();
                            }
                        }

                    }

                int l3 = getFocusIndex();
                FolderNode foldernode3 = currentFolder;
                currentFolder = null;
                client.mailListScreen.currentFolder = null;
                client.mailListScreen.showFolder(foldernode3);
                showFolder(foldernode3);
                if(foldernode3.messages != null && foldernode3.messages.length > l3)
                {
                    focusItem((short)l3);
                    client.inboxScreen.focusItem(l3);
                } else
                if(foldernode3.messages != null)
                {
                    focusItem((short)(foldernode3.messages.length - 1));
                    client.inboxScreen.focusItem(foldernode3.messages.length - 1);
                }
                if(foldernode3.messages == null)
                {
                    commandAction(backCommand10, this);
                    client.mailListScreen.showMessage(Localizer.pluralText("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple", s9.length));
                    return;
                } else
                {
                    showMessage(Localizer.pluralText("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple", j3));
                    return;
                }
            }
            catch(Exception exception6)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception6.getMessage()
                }));
                return;
            }

        case 18:
            try
            {
                // The flag change is applied locally only after the server replies, never
                // beforehand.
                for(int k3 = 0; k3 < currentFolder.messages.length; k3++)
                    if(currentFolder.messages[k3].isChecked())
                        currentFolder.messages[k3].flags.flagged = true;

                int l3 = getFocusIndex();
                FolderNode foldernode4 = currentFolder;
                currentFolder = null;
                showFolder(foldernode4);
                focusItem((short)l3);
                foldernode.saveToStore();
                showMessage(Localizer.getText("KTextFlagAdded"));
                return;
            }
            catch(Exception exception7)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception7.getMessage()
                }));
                return;
            }

        case 19:
            try
            {
                for(int l3 = 0; l3 < currentFolder.messages.length; l3++)
                    if(currentFolder.messages[l3].isChecked())
                        currentFolder.messages[l3].flags.flagged = false;

                int i4 = getFocusIndex();
                FolderNode foldernode5 = currentFolder;
                currentFolder = null;
                showFolder(foldernode5);
                focusItem((short)i4);
                foldernode.saveToStore();
                showMessage(Localizer.getText("KTextFlagRemoved"));
                return;
            }
            catch(Exception exception8)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception8.getMessage()
                }));
            }
            return;

        case 20:
        {
            int i5 = 0;
            try
            {
                MessageGroupItem attachmentlistitem = new MessageGroupItem();
                CYahooMailClient mmcclient4 = client;
                String s10[];
                String as2[] = new String[(s10 = StringUtil.split(CYahooMailClient.parseMidList(abyte0), ",")).length];
                int j4 = s10.length - 1;
                for(int l7 = 0; l7 < s10.length; l7++)
                {
                    as2[l7] = s10[j4];
                    j4--;
                }

                s10 = as2;
                for(int i8 = currentFolder.messages.length - 1; i8 >= 0; i8--)
                    if(currentFolder.messages[i8].isChecked())
                    {
                        MailListItem maillistitem3 = currentFolder.messages[i8];
                        currentFolder.removeMessageAt(i8);
                        for(int k8 = 0; k8 < s10.length; k8++)
                        {
                            int l9;
                            if((l9 = s10[k8].lastIndexOf('_')) > 0 && s10[k8].substring(l9).compareTo(maillistitem3.messageId.substring(maillistitem3.messageId.lastIndexOf('_'))) == 0)
                            {
                                maillistitem3.messageId = s10[k8];
                                i5++;
                                attachmentlistitem.addMessage(maillistitem3);
                            }
                        }

                    }

                // moved messages go to the front of the trash folder
                if(i5 > 0 && client.folderList.children[CYahooMailClient.trashIndex].messages != null)
                {
                    MailListItem apart2[] = new MailListItem[client.folderList.children[CYahooMailClient.trashIndex].messages.length + attachmentlistitem.messages.length];
                    System.arraycopy(attachmentlistitem.messages, 0, apart2, 0, attachmentlistitem.messages.length);
                    System.arraycopy(client.folderList.children[CYahooMailClient.trashIndex].messages, 0, apart2, attachmentlistitem.messages.length, client.folderList.children[CYahooMailClient.trashIndex].messages.length);
                    client.folderList.children[CYahooMailClient.trashIndex].messages = apart2;
                }
                for(int j9 = 0; j9 < i5; j9++)
                    if(!attachmentlistitem.messages[j9].flags.read)
                        client.folderList.children[CYahooMailClient.trashIndex].info.unread++;

                client.folderList.children[CYahooMailClient.trashIndex].info.count += i5;
                client.folderList.children[CYahooMailClient.trashIndex].saveToStore();
                currentFolder = null;
                int k9 = client.mailListScreen.getFocusIndex();
                client.mailListScreen.currentFolder = null;
                client.mailListScreen.showFolder(foldernode);
                showFolder(foldernode);
                if(foldernode.messages != null)
                {
                    if(foldernode.messages.length > k9)
                        client.inboxScreen.focusItem(k9);
                    else
                        client.inboxScreen.focusItem(foldernode.messages.length - 1);
                } else
                {
                    client.inboxScreen.focusItem(0);
                }
                showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", i5));
                return;
            }
            catch(Exception exception9)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception9.getMessage()
                }));
            }
            return;
        }

        case 24:
            try
            {
                CYahooMailClient mmcclient5 = client;
                // Only a success reply clears the folder locally, and the app then returns to the
                // folder screen.
                if(CYahooMailClient.isOk(abyte0))
                {
                    currentFolder.messages = null;
                    currentFolder.info.count = 0;
                    currentFolder.info.unread = 0;
                    currentFolder = null;
                    client.showScreen(client.folderScreen, true);
                    client.folderScreen.showMessage(Localizer.getText("KTextFolderEmptied"));
                    return;
                } else
                {
                    showMessage(Localizer.getText("KTextDeleteMessageFailed"));
                    return;
                }
            }
            catch(Exception exception10)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    exception10.getMessage()
                }));
            }
            return;

        case 15:
        case 21:
        case 22:
        case 23:
        case 25:
        case 26:
        case 28:
        case 29:
        default:
            return;

        // Replies 30 and 31 come from the markSpam request, which goes through moveMessages next.
        // Those results arrive as 16 or 17.
        case 30:
            String s3 = "";
            for(int l4 = 0; l4 < currentFolder.messages.length; l4++)
                if(currentFolder.messages[l4].isChecked())
                    s3 = (new StringBuffer()).append(s3).append(",\"").append(currentFolder.messages[l4].messageId).append("\"").toString();

            if(s3.length() > 0)
                s3 = s3.substring(1);
            client.moveMessages(currentFolder.info.folder, s3, true, this);
            return;

        case 31:
            String s5 = "";
            for(int i5 = 0; i5 < currentFolder.messages.length; i5++)
                if(currentFolder.messages[i5].isChecked())
                    s5 = (new StringBuffer()).append(s5).append(",\"").append(currentFolder.messages[i5].messageId).append("\"").toString();

            if(s5.length() > 0)
                s5 = s5.substring(1);
            client.moveMessages(currentFolder.info.folder, s5, false, this);
            break;
        }
    }

    public FolderNode currentFolder;
    private CYahooMailClient client;
    private Command openCommand;
    private Command checkMailCommand;
    private Command backCommand10;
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
    private Command confirmDeleteYes;
    private Command confirmDeleteNo;
    private Command emptyCommand;
    private Command confirmEmptyYes;
    private Command confirmEmptyNo;
    private ListNode spamSlot;
    private ListNode emptySlot;
    private int pendingAction;
    private boolean nextPageRequested;
    private TextItem emptyNotice;
}
