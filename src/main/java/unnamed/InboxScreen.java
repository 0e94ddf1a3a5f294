/*
 * Shows one folder's messages as a checkable list and sends batch actions on the checked messages
 * through the client. showFolder and refreshFolder rebuild the menu for the folder kind, set the
 * header and append message items. commandAction turns a command into a progress screen and a
 * client request that names this object as listener. onResponse takes the reply by its connection
 * code, updates counts, flags and message arrays in the client's folder list, saves them, and
 * redraws. currentFolder, pendingAction and nextPageRequested carry state from a request to its
 * reply, so a reply is read against the folder and selection that were current when it was sent.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * A list canvas that is its own command listener and its own response listener, so user commands
 * and server replies both come back into this object.
 */
public final class InboxScreen
extends ItemCanvas
implements CommandListener, ResponseListener
{

    /**
     * Every command is built once here because commandAction tells commands apart by object
     * identity, not by label. Only part of them go into the menu; the open, check-mail, compose,
     * next-page, not-spam and empty commands are kept for direct calls, dialogs or slot swaps.
     */
    public InboxScreen(CYahooMailClient client)
    {
        super("Inbox");
        this.client = client;
        // A value of 0 means no batch read or unread reply is awaited; in the reply handler only
        // 14 and 15 choose the batch path.
        pendingAction = 0;
        nextPageRequested = false;
        // One notice item is reused whenever the list would otherwise be empty, so showing it
        // again adds no new object.
        emptyNotice = new TextItem(Localizer.getText("KTextNoMessage"), 1);
        // Commands raised on this canvas arrive in commandAction.
        setCommandListener(this);
        openCommand = new Command(Localizer.getText("KCmdOpen"), Command.OK, 1);
        checkMailCommand = new KeyCommand(Localizer.getText("KCmdCheckMail"), Command.SCREEN, '1');
        composeCommand = new KeyCommand(Localizer.getText("KCmdCompose"), Command.SCREEN, '2');
        deleteCommand = new KeyCommand(Localizer.getText("KCmdDelete"), Command.SCREEN, '3');
        markSpamCommand = new KeyCommand(Localizer.getText("KCmdMarkAsSpam"), Command.SCREEN, '7');
        markNotSpamCommand = new Command(Localizer.getText("KCmdMarkNotSpam"), Command.SCREEN, 1);
        moveCommand = new KeyCommand(Localizer.getText("KCmdMove"), Command.SCREEN, '8');
        nextPageCommand = new Command(Localizer.getText("KCmdNextPage"), Command.SCREEN, 1);
        markReadCommand = new Command(Localizer.getText("KCmdMarkRead"), Command.SCREEN, 1);
        markUnreadCommand = new KeyCommand(Localizer.getText("KCmdMarkUnRead"), Command.SCREEN, '9');
        addFlagCommand = new KeyCommand(Localizer.getText("KCmdAddFlag"), Command.SCREEN, '*');
        removeFlagCommand = new Command(Localizer.getText("KCmdRemoveFlag"), Command.SCREEN, 1);
        backToListCommand = new Command(Localizer.getText("KCmdBack"), Command.BACK, 1);
        confirmDeleteYes = new Command(Localizer.getText("KCmdYes"), Command.SCREEN, 1);
        confirmDeleteNo = new Command(Localizer.getText("KCmdNo"), Command.BACK, 1);
        emptyCommand = new Command(Localizer.getText("KCmdEmpty"), Command.SCREEN, 1);
        confirmEmptyYes = new Command(Localizer.getText("KCmdYes"), Command.SCREEN, 1);
        confirmEmptyNo = new Command(Localizer.getText("KCmdNo"), Command.BACK, 1);
        // The order of these calls matters: delete must be the first entry because the empty
        // command is later inserted at position 1, right after it.
        addCommand(deleteCommand);
        // emptySlot holds the list node of the delete entry, so the later check can look at the
        // node after it without searching the menu.
        emptySlot = menuCommands.tail;
        addCommand(markSpamCommand);
        // spamSlot holds the node of the spam entry. Its item is later swapped between mark-spam
        // and mark-not-spam, and the command stays in the same menu position.
        spamSlot = menuCommands.tail;
        addCommand(moveCommand);
        addCommand(markReadCommand);
        addCommand(markUnreadCommand);
        addCommand(addFlagCommand);
        addCommand(removeFlagCommand);
        addCommand(backToListCommand);
    }

    /**
     * Rebuilds the whole menu on every call, so commands removed for an earlier folder come back.
     * It then appends the message items that are not yet listed and restores the focused row.
     * Callers that want a full redraw set currentFolder to null first, then call this with the
     * folder to show.
     */
    public final void showFolder(FolderNode folder)
    {
        System.gc();
        // selectionMode is a static field, so this setting applies to every MailListItem,
        // including items shown by other screens.
        MailListItem.selectionMode = true;
        // The focused row is read before reset so the same position can be focused again after the
        // list is rebuilt.
        int focus = super.focusIndex;
        reset();
        // A fresh list drops every entry added or removed for the previous folder. The node fields
        // are then taken again from the new list, because slots from the old list would no longer
        // change the menu.
        menuCommands = new ObjectList();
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
        addCommand(backToListCommand);
        if(folder != null)
        {
            String name;
            // Folder kinds are recognised by comparing the name with localized texts. The empty
            // command is offered only for spam or trash and only when count is above zero.
            if(((name = folder.info.folder.displayName).compareTo(Localizer.getText("KTextSpam")) == 0 || name.compareTo(Localizer.getText("KTextTrash")) == 0) && folder.info.count > 0)
            {
                // the empty command goes right after the delete command
                if(emptySlot.next.item != emptyCommand)
                    menuCommands.insert(1, emptyCommand);
            } else
            {
                menuCommands.remove(emptyCommand);
            }
            // In the spam folder the spam slot offers mark-not-spam, so the same menu position
            // toggles with the folder kind.
            if(name.compareTo(Localizer.getText("KTextSpam")) == 0)
                spamSlot.item = markNotSpamCommand;
            else
                spamSlot.item = markSpamCommand;
            // Sent mail cannot be marked as spam, so that entry is removed. In the spam folder the
            // slot already holds the other command, so this removal touches nothing there.
            if(name.compareTo(Localizer.getText("KTextSent")) == 0)
                menuCommands.remove(markSpamCommand);
            if(name.compareTo(Localizer.getText("KTextDraft")) == 0)
            {
                menuCommands.remove(markSpamCommand);
                menuCommands.remove(moveCommand);
            }
            // A conversation view keeps only the flag commands, back, and the empty command when
            // it applies.
            if(name.compareTo(Localizer.getText("KTextConversation")) == 0)
            {
                menuCommands.remove(deleteCommand);
                menuCommands.remove(markSpamCommand);
                menuCommands.remove(moveCommand);
                menuCommands.remove(markReadCommand);
                menuCommands.remove(markUnreadCommand);
            }
            // The header is formatted from unread count, total count and folder name in that
            // order. For example, 3 unread of 20 gives the arguments "3", "20" and the name.
            String title = Localizer.format("KHeaderFolder", new Object[] {
                Integer.toString(folder.info.unread), Integer.toString(folder.info.count), name
            });
            ((MailHeaderItem)getRootItem()).setTitle(title);
        }
        // Appending starts at the current item count, so rows already listed are not added twice.
        // For example, with 10 items shown and 25 messages, indices 10 to 24 are appended. Each
        // appended message is unchecked first, so the rows added here start without a selection.
        if(folder.messages != null)
        {
            for(int k = super.items.size; k < folder.messages.length; k++)
            {
                folder.messages[k].uncheck();
                appendItem(folder.messages[k]);
            }

        }
        // currentFolder is set only after the items are appended, so the action code always reads
        // the folder that the rows came from.
        currentFolder = folder;
        // A negative saved focus means no row was focused, so the first row gets focus.
        if(focus < 0)
            focusItem(0);
        else
            focusItem(focus);
        // With nothing to list, the notice is appended and the menu is emptied, so no batch
        // command can act on an empty folder. When rows exist but the first one is a text item,
        // such as a notice left from before, and the folder now has messages, that first item is
        // removed.
        if(items == null || items.size == 0)
        {
            appendItem(emptyNotice);
            menuCommands = new ObjectList();
        } else
        if((items.head.item instanceof TextItem) && currentFolder.messages != null && currentFolder.messages.length > 0)
            removeItem(0);
    }

    /**
     * Same as showFolder, used after a page load. It differs in three ways: the empty command does
     * not depend on count, conversation folders keep all commands, and appended messages keep
     * their checked state.
     */
    private void refreshFolder(FolderNode folder)
    {
        // Same steps as showFolder. The differences that matter for callers are listed in the
        // comment above.
        System.gc();
        MailListItem.selectionMode = true;
        int focus = super.focusIndex;
        reset();
        menuCommands = new ObjectList();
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
        addCommand(backToListCommand);
        if(folder != null)
        {
            String name;
            // Spam and trash get the empty command here even when the count is zero, because a
            // page load may run before the count is updated.
            if((name = folder.info.folder.displayName).compareTo(Localizer.getText("KTextSpam")) == 0 || name.compareTo(Localizer.getText("KTextTrash")) == 0)
            {
                if(emptySlot.next.item != emptyCommand)
                    menuCommands.insert(1, emptyCommand);
            } else
            {
                menuCommands.remove(emptyCommand);
            }
            if(name.compareTo(Localizer.getText("KTextSpam")) == 0)
                spamSlot.item = markNotSpamCommand;
            else
                spamSlot.item = markSpamCommand;
            if(name.compareTo(Localizer.getText("KTextSent")) == 0)
                menuCommands.remove(markSpamCommand);
            if(name.compareTo(Localizer.getText("KTextDraft")) == 0)
            {
                menuCommands.remove(markSpamCommand);
                menuCommands.remove(moveCommand);
            }
            String title = Localizer.format("KHeaderFolder", new Object[] {
                Integer.toString(folder.info.unread), Integer.toString(folder.info.count), name
            });
            ((MailHeaderItem)getRootItem()).setTitle(title);
        }
        // Checked state is left as it is, so a selection made before the next page loaded still
        // covers the rows already listed.
        if(folder.messages != null)
        {
            // only the messages not shown yet are appended
            for(int k = super.items.size; k < folder.messages.length; k++)
            {
                appendItem(folder.messages[k]);
            }

        }
        currentFolder = folder;
        if(focus < 0)
            focusItem(0);
        else
            focusItem(focus);
        // Unlike showFolder, the menu is kept when the notice is appended.
        if(items == null || items.size == 0)
            appendItem(emptyNotice);
        else
        if((items.head.item instanceof TextItem) && currentFolder.messages != null && currentFolder.messages.length > 0)
            removeItem(0);
    }

    /**
     * Nothing needs to be done on activation; the list is built only by showFolder and
     * refreshFolder.
     */
    public final void onActivate()
    {
    }

    /**
     * Scans the current folder's messages and stops at the first checked one. An empty array gives
     * false. Every batch command calls this first, so no request goes out with an empty id list.
     */
    private boolean hasSelection()
    {
        boolean found = false;
        for(int i = 0; i < currentFolder.messages.length; i++)
            if(currentFolder.messages[i].isChecked())
            {
                found = true;
                break;
            }

        return found;
    }

    /**
     * Handling goes ahead only when client.deferCommand returns true; otherwise the method returns
     * at once. Each branch either shows a notice, opens another screen, or shows progress and
     * sends one client request that names this object as listener. The reply then comes back
     * through onResponse.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(!client.deferCommand(command, this))
            return;
        if(command == openCommand)
        {
            // The focused row index is passed as the message index, which relies on the rows being
            // in the same order as currentFolder.messages.
            if(currentFolder.messages != null && currentFolder.messages.length > 0)
            {
                client.showProgress(Localizer.getText("KTextOpeningMessage"), this);
                client.selectMessage(super.focusIndex, this);
                return;
            }
        } else
        if(command == markSpamCommand)
        {
            if(hasSelection())
            {
                client.showProgress(Localizer.getText("KTextMarkingAsSpam"), this);
                // Ids are joined as quoted items, each with a leading comma. For example, checked
                // ids a and b build the text ,"a","b", and dropping the first character gives
                // "a","b". The same pattern is used by every batch command below.
                String ids = "";
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        ids = (new StringBuffer()).append(ids).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

                // Only the leading comma is removed; the length check keeps an empty string
                // unchanged.
                if(ids.length() > 0)
                    ids = ids.substring(1);
                // The boolean selects the direction, true here and false in the not-spam branch.
                // onResponse later repeats the id scan for the follow-up move, so the selection
                // must not change while the request runs.
                client.markSpam(currentFolder.info.folder, ids, true, this);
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
                client.showProgress(Localizer.getText("KTextMarkingNotSpam"), this);
                String ids = "";
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        ids = (new StringBuffer()).append(ids).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

                if(ids.length() > 0)
                    ids = ids.substring(1);
                client.markSpam(currentFolder.info.folder, ids, false, this);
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
                // The checked messages are gathered into a new group and handed to the move form
                // with the source folder. No request is sent from this screen; the move form takes
                // over.
                MessageGroupItem checkedMessages = new MessageGroupItem();
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        checkedMessages.addMessage(currentFolder.messages[i]);

                client.moveMessagesForm.setMessages(checkedMessages, currentFolder);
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
                client.showProgress(Localizer.getText("KTextMarkingRead"), this);
                // Setting 14 here and 15 for unread is what makes the flag reply handler walk all
                // checked messages instead of the single opened one.
                pendingAction = 14;
                String ids = "";
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        ids = (new StringBuffer()).append(ids).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

                if(ids.length() > 0)
                    ids = ids.substring(1);
                // The first boolean is true for mark-read and false for mark-unread; both calls
                // pass false as the second.
                client.flagMessage(currentFolder.info.folder, ids, true, false, this);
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
                client.showProgress(Localizer.getText("KTextMarkingUnRead"), this);
                pendingAction = 15;
                String ids = "";
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        ids = (new StringBuffer()).append(ids).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

                if(ids.length() > 0)
                    ids = ids.substring(1);
                client.flagMessage(currentFolder.info.folder, ids, false, false, this);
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
                client.showProgress(Localizer.getText("KTextAddingFlag"), this);
                String ids = "";
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        ids = (new StringBuffer()).append(ids).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

                if(ids.length() > 0)
                    ids = ids.substring(1);
                // markFlagged gets true to add the flag and false to remove it, with the same
                // quoted id list.
                client.markFlagged(currentFolder.info.folder, ids, true, this);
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
                client.showProgress(Localizer.getText("KTextRemovingFlag"), this);
                String ids = "";
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        ids = (new StringBuffer()).append(ids).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

                if(ids.length() > 0)
                    ids = ids.substring(1);
                client.markFlagged(currentFolder.info.folder, ids, false, this);
            } else
            {
                showMessage(Localizer.getText("KTextNoMessageSelected"));
                return;
            }
        } else
        if(command == backToListCommand)
        {
            // The mail list's folder is cleared first so its showFolder redraws fully. Both
            // screens are repainted before the list screen is shown.
            client.mailListScreen.currentFolder = null;
            client.mailListScreen.showFolder(currentFolder);
            client.inboxScreen.repaintAsync();
            client.mailListScreen.repaintAsync();
            client.showScreen(client.mailListScreen, true);
        } else
        if(command == nextPageCommand)
        {
            // When advancePage succeeds and hasMorePages reports data for the page after the new
            // index, the page is shown by refreshFolder without a request. Otherwise
            // loadAllMessages sends a request, and nextPageRequested stays set until onResponse
            // handles the reply or a failure.
            if(client.advancePage())
            {
                if(client.hasMorePages(client.getPageIndex() + 1))
                {
                    refreshFolder(client.getCurrentFolder());
                    // No reply comes for a page shown from local storage, so the paging flag is
                    // cleared here.
                    nextPageRequested = false;
                    return;
                }
                client.loadAllMessages(this);
                return;
            }
        } else
        if(command == checkMailCommand)
        {
            try
            {
                // Any exception from the progress screen or from listFolders is caught and shown
                // through the generic error text.
                client.showProgress(Localizer.getText("KTextCheckingMail"), this);
                client.listFolders(this);
                return;
            }
            catch(Exception e)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    e.getMessage()
                }));
                return;
            }
        } else
        if(command == deleteCommand)
        {
            if(hasSelection())
            {
                // Delete first asks for confirmation. The dialog's listener is set to this screen
                // so Yes and No come back into commandAction as confirmDeleteYes and
                // confirmDeleteNo.
                ConfirmDialog dialog = showMessageWithCommands(Localizer.getText("KTextDeleteMessagesConfirmation"), confirmDeleteYes, confirmDeleteNo);
                dialog.setCommandListener(this);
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
                client.showProgress(Localizer.getText("KTextDeletingMessages"), this);
                // The focused row is stored on the client before the request is sent.
                client.messageIndex = super.focusIndex;
                String ids = "";
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        ids = (new StringBuffer()).append(ids).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

                if(ids.length() > 0)
                    ids = ids.substring(1);
                // inside the trash messages are deleted, elsewhere they are moved to the trash
                if(client.folderList.children[CYahooMailClient.trashIndex] == currentFolder)
                {
                    // In the trash the request uses the client's current folder; elsewhere the
                    // checked ids are moved from currentFolder to the folder at the trash index.
                    client.deleteMessage(client.getCurrentFolder().info.folder, ids, this);
                    return;
                } else
                {
                    client.moveMessagesTo(currentFolder.info.folder, client.folderList.children[CYahooMailClient.trashIndex].info.folder, ids, this);
                    return;
                }
            }
            catch(Exception e)
            {
                showMessage((new StringBuffer()).append("").append(e.getMessage()).toString());
                return;
            }
        } else
        if(command == confirmDeleteNo)
        {
            // Cancelling only logs, with the number of checked messages bucketed at 5: for
            // example, 4 gives "<5" and 5 gives ">=5". The selection is left unchanged.
            int checkedCount = 0;
            for(int i = 0; i < currentFolder.messages.length; i++)
                if(currentFolder.messages[i].isChecked())
                    checkedCount++;

            StyledFont.logDelete("cancel", checkedCount >= 5 ? ">=5" : "<5");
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
            // A new mail starts with empty recipients, subject and body. The last argument is
            // false here but true when a draft is reopened.
            client.composeScreen.populate("", "", "", "", false, this, false);
            client.composeScreen.logTag = "new_mail";
            client.showScreen(client.composeScreen, true);
            return;
        } else
        if(command == emptyCommand)
        {
            // Emptying the folder also goes through a confirmation dialog that reports back to
            // this screen.
            ConfirmDialog dialog = showMessageWithCommands(Localizer.getText("KTextEmptyConfirmation"), confirmEmptyYes, confirmEmptyNo);
            dialog.setCommandListener(this);
            return;
        } else
        if(command == confirmEmptyYes)
        {
            try
            {
                client.showProgress(Localizer.getText("KTextEmptyingFolder"), this);
                // The empty request targets the client's current folder; its reply clears the
                // local message list in onResponse.
                client.emptyFolder(client.getCurrentFolder().info.folder, this);
                return;
            }
            catch(Exception e)
            {
                showMessage((new StringBuffer()).append("").append(e.getMessage()).toString());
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
    protected final void keyPressed(int keyCode)
    {
        // moving down near the end of the list requests the next page once
        if(getGameAction(keyCode) == Canvas.DOWN && !nextPageRequested && super.focusIndex >= items.size - 3)
        {
            nextPageRequested = true;
            commandAction(nextPageCommand, this);
        }
        // The base handler runs after the check, so the paging test uses the focus as it was
        // before the key moves it. For example, with 20 items and focus 17, 17 >= 17 requests the
        // next page.
        super.keyPressed(keyCode);
    }

    /**
     * The base handler runs first so scrollOffset already reflects the drag. A page is then
     * requested only when the view sits at maxScroll, the folder is not fully loaded, and no
     * request is pending.
     */
    protected final void pointerDragged(int x, int y)
    {
        super.pointerDragged(x, y);
        if(scrollOffset == maxScroll && !currentFolder.info.allLoaded && !nextPageRequested)
        {
            nextPageRequested = true;
            commandAction(nextPageCommand, this);
        }
    }

    /**
     * Handles the server reply for the given connection. Successes and failures are logged first, with
     * the checked count bucketed at 5, before any error is shown.
     */
    public final void onResponse(Exception e, byte response[], int connection)
    {
        // The checked count is taken before any handler runs, because the delete and move handlers
        // remove checked messages from the array and would otherwise log a smaller bucket.
        int checkedCount = 0;
        if(currentFolder.messages != null)
            for(int k = currentFolder.messages.length - 1; k >= 0; k--)
                if(currentFolder.messages[k].isChecked())
                    checkedCount++;

        // This first switch only logs. The codes listed without a call fall through to the default
        // and log nothing.
        switch(connection)
        {
        case 2:
        case 27:
            StyledFont.logCheckMail(e == null);
            break;

        case 8:
        case 20:
            StyledFont.logDelete(e != null ? "fail" : "succ", checkedCount >= 5 ? ">=5" : "<5");
            break;

        case 30:
            StyledFont.logMarkSpam(e != null ? "fail" : "succ", "spam", checkedCount >= 5 ? ">=5" : "<5");
            break;

        case 31:
            StyledFont.logMarkSpam(e != null ? "fail" : "succ", "not_spam", checkedCount >= 5 ? ">=5" : "<5");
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
        if(e != null)
        {
            showMessage((new StringBuffer()).append("").append(e.getMessage()).toString());
            // Clearing the paging flag after a failure lets the next scroll or key press request
            // the page again.
            nextPageRequested = false;
            return;
        }
        // Some handlers update the client's current folder and message read here; others work on
        // currentFolder.
        FolderNode folder = client.getCurrentFolder();
        MailListItem message = client.getCurrentMessage();
        switch(connection)
        {
        case 1:
            // The client runs any deferred command with this screen passed as both arguments.
            client.dispatchDeferred(this, this);
            return;

        case 2:
            try
            {
                // The refreshed entry for the current folder replaces the cached one. The index is
                // saved around showFolders because showFolders can change folderIndex.
                FolderNode folders[] = client.parseFolders(response);
                for(int i = 0; i < folders.length; i++)
                    if(folders[i].info.folder.folderId.equals(client.getCurrentFolder().info.folder.folderId))
                    {
                        client.folderList.children[client.folderIndex] = folders[i];
                        break;
                    }

                int savedIndex = client.folderIndex;
                client.folderScreen.showFolders(client.folderList);
                client.folderIndex = savedIndex;
                // After the folder screen is rebuilt, the folder at the saved index is opened
                // again with this screen as listener.
                client.openFolder(client.folderIndex, true, this);
                return;
            }
            catch(Exception ex)
            {
                showMessage((new StringBuffer()).append("").append(ex.getMessage()).toString());
                return;
            }

        case 3:
            try
            {
                // A null reply adds nothing, but the lists are still redrawn.
                if(response != null)
                {
                    folder.addMessages(CYahooMailClient.parseMessageList(response));
                    folder.saveToStore();
                }
                // The mail list keeps its focused row across its rebuild, and this screen does the
                // same around refreshFolder. Nulling currentFolder first makes refreshFolder treat
                // the folder as new.
                int listFocus = client.mailListScreen.getFocusIndex();
                client.mailListScreen.currentFolder = null;
                MailListScreen mailListScreen = client.mailListScreen;
                client.getPageIndex();
                mailListScreen.showFolder(folder);
                client.mailListScreen.focusItem(listFocus);
                int focus = getFocusIndex();
                currentFolder = null;
                refreshFolder(folder);
                focusItem(focus);
                client.showScreen(client.inboxScreen, true);
            }
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
                }));
            }
            // The flag is cleared after both success and failure, so paging can resume.
            nextPageRequested = false;
            return;

        case 4:
            try
            {
                // The parsed detail is written into the client's current message and saved before
                // choosing where to show it.
                client.parseMessageDetail(response, message);
                message.saveToStore();
                // messages in the drafts folder open in the composer
                if(client.folderIndex == CYahooMailClient.draftIndex)
                {
                    // Recipient keys are joined with commas and the leading comma is dropped. For
                    // example, keys x and y give x,y. Cc and bcc are built the same way.
                    String to = "";
                    if(message.to != null)
                    {
                        for(int i = 0; i < message.to.length; i++)
                            to = (new StringBuffer()).append(to).append(",").append(message.to[i].key).toString();

                        if(to.length() > 0)
                            to = to.substring(1);
                    }
                    String cc = "";
                    if(message.cc != null)
                    {
                        for(int i = 0; i < message.cc.length; i++)
                            cc = (new StringBuffer()).append(cc).append(",").append(message.cc[i].key).toString();

                        if(cc.length() > 0)
                            cc = cc.substring(1);
                    }
                    String bcc = "";
                    if(message.bcc != null)
                    {
                        for(int i = 0; i < message.bcc.length; i++)
                            bcc = (new StringBuffer()).append(bcc).append(",").append(message.bcc[i].key).toString();

                        if(bcc.length() > 0)
                            bcc = bcc.substring(1);
                    }
                    client.composeScreen.populate(to, cc, bcc, message.subject, false, this, true);
                    int htmlPart = -1;
                    int plainPart = -1;
                    // pick the body part, html preferred over plain text
                    for(int i = 0; i < message.parts.length; i++)
                    {
                        // Parts with content id HEADER or TEXT, and parts without text, are
                        // skipped. A later matching part overwrites an earlier index, so the last
                        // plain part and the last html part are the ones kept.
                        if(!message.parts[i].contentId.equals("HEADER") && !message.parts[i].contentId.equals("TEXT") && message.parts[i].text != null)
                        {
                            if(message.parts[i].subType != null && message.parts[i].subType.toLowerCase().compareTo("plain") == 0)
                                plainPart = i;
                            else
                            if(message.parts[i].subType != null && message.parts[i].subType.toLowerCase().compareTo("html") == 0)
                                htmlPart = i;
                        }
                    }

                    // If no html or plain part with text exists, plainPart stays -1 and the array access
                    // throws, which is then reported as a generic error.
                    String body;
                    if(htmlPart != -1)
                        body = message.parts[htmlPart].text;
                    else
                        body = message.parts[plainPart].text;
                    client.composeScreen.setBody(body);
                    // An unread draft first sends a read flag. The composer is shown by the flag
                    // reply handler, which checks the draft index again.
                    if(!message.flags.read)
                    {
                        // pendingAction ends as 0, so the flag reply takes the single-message path
                        // rather than the batch path; the client records 4 as its last request
                        // code.
                        pendingAction = 4;
                        client.lastRpcCode = 4;
                        pendingAction = 0;
                        client.flagMessage(folder.info.folder, message.messageId, true, false, this);
                        return;
                    } else
                    {
                        client.composeScreen.logTag = "new_mail";
                        client.showScreen(client.composeScreen, true);
                        return;
                    }
                }
                // For any other folder the message form is prepared now but shown only once the
                // message is known to be read, either here or after the flag reply.
                client.messageForm.show(folder, message, this);
                if(!message.flags.read)
                {
                    pendingAction = 4;
                    client.lastRpcCode = 4;
                    pendingAction = 0;
                    client.flagMessage(folder.info.folder, message.messageId, true, false, this);
                    return;
                } else
                {
                    client.showScreen(client.messageForm, true);
                    return;
                }
            }
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
                }));
            }
            return;

        case 7:
            try
            {
                String notice = "";
                boolean batch = false;
                // The batch path runs for the read and unread commands; the single path runs after
                // a message was opened.
                if(pendingAction == 14 || pendingAction == 15)
                {
                    batch = true;
                    if(pendingAction == 14)
                    {
                        int selected = 0;
                        for(int i = 0; i < currentFolder.messages.length; i++)
                        {
                            // The unread counter changes only for checked messages whose read
                            // state actually flips. For example, with 3 checked messages of which
                            // 1 is unread, unread drops by 1, and selected becomes 3 for the
                            // plural text.
                            if(currentFolder.messages[i].isChecked() && !currentFolder.messages[i].flags.read)
                            {
                                currentFolder.info.unread--;
                                currentFolder.messages[i].flags.read = true;
                            }
                            if(currentFolder.messages[i].isChecked())
                                selected++;
                        }

                        notice = Localizer.pluralText("KTextMarkReadSuccessfully", "KTextMarkReadSuccessfullyMultiple", selected);
                    } else
                    {
                        int selected = 0;
                        for(int i = 0; i < currentFolder.messages.length; i++)
                        {
                            // Mark-unread mirrors this: the counter rises only for checked
                            // messages that were read.
                            if(currentFolder.messages[i].isChecked() && currentFolder.messages[i].flags.read)
                            {
                                currentFolder.info.unread++;
                                currentFolder.messages[i].flags.read = false;
                            }
                            if(currentFolder.messages[i].isChecked())
                                selected++;
                        }

                        notice = Localizer.pluralText("KTextMarkUnReadSuccessfully", "KTextMarkUnReadSuccessfullyMultiple", selected);
                    }
                    // The list is redrawn by nulling currentFolder and calling showFolder with the
                    // same folder; the focus is then restored.
                    int focus = getFocusIndex();
                    FolderNode current = currentFolder;
                    currentFolder = null;
                    showFolder(current);
                    focusItem((short)focus);
                } else
                if(folder.info.unread > 0)
                {
                    folder.info.unread--;
                    message.flags.read = true;
                    int focus = getFocusIndex();
                    currentFolder = null;
                    client.getPageIndex();
                    showFolder(folder);
                    focusItem((short)focus);
                }
                // The folder is saved on both paths. A batch then shows its notice and stays on
                // this screen, while an opened message goes on to the composer or the message
                // form.
                folder.saveToStore();
                if(batch)
                {
                    showMessage(notice);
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
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
                }));
            }
            return;

        case 8:
        {
            int deletedCount = 0;
            try
            {
                // Only an OK reply removes anything. Otherwise a failure notice with a zero count
                // is shown and the list stays as it was.
                if(CYahooMailClient.isOk(response))
                {
                    // Checked messages are removed walking back to front, so removing index i does
                    // not shift the indices still to be visited.
                    for(int i = currentFolder.messages.length - 1; i >= 0; i--)
                        if(currentFolder.messages[i].isChecked())
                        {
                            currentFolder.removeMessageAt(i);
                            deletedCount++;
                        }

                    currentFolder = null;
                    // Both screens are rebuilt and focus is clamped to the last remaining row. For
                    // example, focus 9 with 8 messages left moves to row 7.
                    int focus = client.inboxScreen.getFocusIndex();
                    client.mailListScreen.currentFolder = null;
                    client.mailListScreen.showFolder(folder);
                    showFolder(folder);
                    if(folder.messages != null)
                    {
                        if(folder.messages.length > focus)
                            client.inboxScreen.focusItem(focus);
                        else
                            client.inboxScreen.focusItem(folder.messages.length - 1);
                    }
                    showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", deletedCount));
                    return;
                }
                showMessage((new StringBuffer()).append(0).append(" ").append(Localizer.getText("KTextDeleteMessagesFailed")).toString());
                return;
            }
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
                }));
                return;
            }
        }

        case 16:
            try
            {
                int movedCount = 0;
                String newIds[];
                // The returned id list is split on commas and reversed, so its order matches the
                // back-to-front walk over the checked messages below.
                String reversed[] = new String[(newIds = StringUtil.split(CYahooMailClient.parseMidList(response), ",")).length];
                // reverse the returned id list
                int from = newIds.length - 1;
                for(int i = 0; i < newIds.length; i++)
                {
                    reversed[i] = newIds[from];
                    from--;
                }

                newIds = reversed;
                // Each checked message is removed from the current folder even when no new id
                // matches it; only matched messages are counted and filed elsewhere.
                for(int i = currentFolder.messages.length - 1; i >= 0; i--)
                    if(currentFolder.messages[i].isChecked())
                    {
                        MailListItem moved = currentFolder.messages[i];
                        currentFolder.removeMessageAt(i);
                        // a new id belongs to the message whose id has the same suffix after the last '_'
                        for(int j = 0; j < newIds.length; j++)
                        {
                            int underscore;
                            // A new id matches when it has an underscore past its first character
                            // and the text from its last underscore equals the same tail of the
                            // old id. For example, old a_7 and new b_7 both end in _7 and match.
                            if((underscore = newIds[j].lastIndexOf('_')) > 0 && newIds[j].substring(underscore).compareTo(moved.messageId.substring(moved.messageId.lastIndexOf('_'))) == 0)
                            {
                                moved.messageId = newIds[j];
                                movedCount++;
                                if(client.folderList.children[CYahooMailClient.spamIndex].messages != null)
                                {
                                    // The spam folder's array grows by one with the moved message
                                    // at the front, so the newest move is listed first.
                                    MailListItem spamMessages[] = new MailListItem[client.folderList.children[CYahooMailClient.spamIndex].messages.length + 1];
                                    System.arraycopy(client.folderList.children[CYahooMailClient.spamIndex].messages, 0, spamMessages, 1, client.folderList.children[CYahooMailClient.spamIndex].messages.length);
                                    moved.flags.spam = true;
                                    moved.flags.ham = false;
                                    spamMessages[0] = moved;
                                    client.folderList.children[CYahooMailClient.spamIndex].messages = spamMessages;
                                } else
                                {
                                    moved.flags.spam = true;
                                    moved.flags.ham = false;
                                }
                                // Count and unread are raised even when the spam folder's messages
                                // are not loaded, so its header stays in step with the server.
                                client.folderList.children[CYahooMailClient.spamIndex].info.count++;
                                if(!moved.flags.read)
                                    client.folderList.children[CYahooMailClient.spamIndex].info.unread++;
                                // Both folders are saved after each matched message, not once at
                                // the end.
                                currentFolder.saveToStore();
                                client.folderList.children[CYahooMailClient.spamIndex].saveToStore();
                            }
                        }

                    }

                // Both screens are redrawn from the same folder, and focus is clamped as in the
                // delete handler.
                int focus = getFocusIndex();
                FolderNode current = currentFolder;
                currentFolder = null;
                client.mailListScreen.currentFolder = null;
                client.mailListScreen.showFolder(current);
                showFolder(current);
                if(current.messages != null && current.messages.length > focus)
                {
                    focusItem((short)focus);
                    client.inboxScreen.focusItem(focus);
                } else
                if(current.messages != null)
                {
                    focusItem((short)(current.messages.length - 1));
                    client.inboxScreen.focusItem(current.messages.length - 1);
                }
                // When the folder has no messages left, the screen goes back to the list and shows
                // the notice there, counting the returned ids. Otherwise it counts the matched
                // messages.
                if(current.messages == null)
                {
                    commandAction(backToListCommand, this);
                    client.mailListScreen.showMessage(Localizer.pluralText("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", newIds.length));
                    return;
                } else
                {
                    showMessage(Localizer.pluralText("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", movedCount));
                    return;
                }
            }
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
                }));
                return;
            }

        case 17:
            try
            {
                // Mirrors the spam handler, but files matched messages at the front of the inbox
                // with the spam flag cleared and the ham flag set.
                int movedCount = 0;
                String newIds[];
                String reversed[] = new String[(newIds = StringUtil.split(CYahooMailClient.parseMidList(response), ",")).length];
                int from = newIds.length - 1;
                for(int i = 0; i < newIds.length; i++)
                {
                    reversed[i] = newIds[from];
                    from--;
                }

                newIds = reversed;
                for(int i = currentFolder.messages.length - 1; i >= 0; i--)
                    if(currentFolder.messages[i].isChecked())
                    {
                        MailListItem moved = currentFolder.messages[i];
                        currentFolder.removeMessageAt(i);
                        for(int j = 0; j < newIds.length; j++)
                        {
                            int underscore;
                            if((underscore = newIds[j].lastIndexOf('_')) > 0 && newIds[j].substring(underscore).compareTo(moved.messageId.substring(moved.messageId.lastIndexOf('_'))) == 0)
                            {
                                moved.messageId = newIds[j];
                                movedCount++;
                                if(client.folderList.children[CYahooMailClient.inboxIndex].messages != null)
                                {
                                    MailListItem inboxMessages[] = new MailListItem[client.folderList.children[CYahooMailClient.inboxIndex].messages.length + 1];
                                    System.arraycopy(client.folderList.children[CYahooMailClient.inboxIndex].messages, 0, inboxMessages, 1, client.folderList.children[CYahooMailClient.inboxIndex].messages.length);
                                    moved.flags.spam = false;
                                    moved.flags.ham = true;
                                    inboxMessages[0] = moved;
                                    client.folderList.children[CYahooMailClient.inboxIndex].messages = inboxMessages;
                                } else
                                {
                                    moved.flags.spam = false;
                                    moved.flags.ham = true;
                                }
                                client.folderList.children[CYahooMailClient.inboxIndex].info.count++;
                                if(!moved.flags.read)
                                    client.folderList.children[CYahooMailClient.inboxIndex].info.unread++;
                                currentFolder.saveToStore();
                                client.folderList.children[CYahooMailClient.inboxIndex].saveToStore();
                            }
                        }

                    }

                int focus = getFocusIndex();
                FolderNode current = currentFolder;
                currentFolder = null;
                client.mailListScreen.currentFolder = null;
                client.mailListScreen.showFolder(current);
                showFolder(current);
                if(current.messages != null && current.messages.length > focus)
                {
                    focusItem((short)focus);
                    client.inboxScreen.focusItem(focus);
                } else
                if(current.messages != null)
                {
                    focusItem((short)(current.messages.length - 1));
                    client.inboxScreen.focusItem(current.messages.length - 1);
                }
                if(current.messages == null)
                {
                    commandAction(backToListCommand, this);
                    client.mailListScreen.showMessage(Localizer.pluralText("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple", newIds.length));
                    return;
                } else
                {
                    showMessage(Localizer.pluralText("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple", movedCount));
                    return;
                }
            }
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
                }));
                return;
            }

        case 18:
            try
            {
                // The flag is set on every checked message before the redraw, so the rows show it
                // at once. The client's current folder is then saved.
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        currentFolder.messages[i].flags.flagged = true;

                int focus = getFocusIndex();
                FolderNode current = currentFolder;
                currentFolder = null;
                showFolder(current);
                focusItem((short)focus);
                folder.saveToStore();
                showMessage(Localizer.getText("KTextFlagAdded"));
                return;
            }
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
                }));
                return;
            }

        case 19:
            try
            {
                // The flag is cleared on every checked message, then the list is redrawn and
                // saved.
                for(int i = 0; i < currentFolder.messages.length; i++)
                    if(currentFolder.messages[i].isChecked())
                        currentFolder.messages[i].flags.flagged = false;

                int focus = getFocusIndex();
                FolderNode current = currentFolder;
                currentFolder = null;
                showFolder(current);
                focusItem((short)focus);
                folder.saveToStore();
                showMessage(Localizer.getText("KTextFlagRemoved"));
                return;
            }
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
                }));
            }
            return;

        case 20:
        {
            int movedCount = 0;
            try
            {
                // Matched messages are collected in one group so they can be placed in the trash
                // in a single copy.
                MessageGroupItem movedMessages = new MessageGroupItem();
                String newIds[];
                String reversed[] = new String[(newIds = StringUtil.split(CYahooMailClient.parseMidList(response), ",")).length];
                int from = newIds.length - 1;
                for(int i = 0; i < newIds.length; i++)
                {
                    reversed[i] = newIds[from];
                    from--;
                }

                newIds = reversed;
                for(int i = currentFolder.messages.length - 1; i >= 0; i--)
                    if(currentFolder.messages[i].isChecked())
                    {
                        MailListItem moved = currentFolder.messages[i];
                        currentFolder.removeMessageAt(i);
                        for(int j = 0; j < newIds.length; j++)
                        {
                            int underscore;
                            if((underscore = newIds[j].lastIndexOf('_')) > 0 && newIds[j].substring(underscore).compareTo(moved.messageId.substring(moved.messageId.lastIndexOf('_'))) == 0)
                            {
                                moved.messageId = newIds[j];
                                movedCount++;
                                movedMessages.addMessage(moved);
                            }
                        }

                    }

                // moved messages go to the front of the trash folder
                if(movedCount > 0 && client.folderList.children[CYahooMailClient.trashIndex].messages != null)
                {
                    // The moved group goes first and the existing trash messages follow it; the
                    // trash array is rebuilt only when it is already loaded.
                    MailListItem trashMessages[] = new MailListItem[client.folderList.children[CYahooMailClient.trashIndex].messages.length + movedMessages.messages.length];
                    System.arraycopy(movedMessages.messages, 0, trashMessages, 0, movedMessages.messages.length);
                    System.arraycopy(client.folderList.children[CYahooMailClient.trashIndex].messages, 0, trashMessages, movedMessages.messages.length, client.folderList.children[CYahooMailClient.trashIndex].messages.length);
                    client.folderList.children[CYahooMailClient.trashIndex].messages = trashMessages;
                }
                // The unread count of the trash rises once for each moved message that is still
                // unread, reading the first movedCount entries of the group.
                for(int i = 0; i < movedCount; i++)
                    if(!movedMessages.messages[i].flags.read)
                        client.folderList.children[CYahooMailClient.trashIndex].info.unread++;

                // The trash count grows by the matched number even when its messages are not
                // loaded, and the trash folder is then saved.
                client.folderList.children[CYahooMailClient.trashIndex].info.count += movedCount;
                client.folderList.children[CYahooMailClient.trashIndex].saveToStore();
                currentFolder = null;
                // Here the focus comes from the mail list screen rather than this one. It is
                // clamped to the remaining rows, or set to 0 when the folder has no messages.
                int focus = client.mailListScreen.getFocusIndex();
                client.mailListScreen.currentFolder = null;
                client.mailListScreen.showFolder(folder);
                showFolder(folder);
                if(folder.messages != null)
                {
                    if(folder.messages.length > focus)
                        client.inboxScreen.focusItem(focus);
                    else
                        client.inboxScreen.focusItem(folder.messages.length - 1);
                } else
                {
                    client.inboxScreen.focusItem(0);
                }
                showMessage(Localizer.pluralText("KTextMessageDeleted", "KTextMessageDeletedMultiple", movedCount));
                return;
            }
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
                }));
            }
            return;
        }

        case 24:
            try
            {
                // An OK reply clears the folder's messages and both counts, then leaves for the
                // folder screen with a notice. Any other reply shows a failure and keeps the list.
                if(CYahooMailClient.isOk(response))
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
            catch(Exception ex)
            {
                showMessage(Localizer.format("KTextGenericError", new Object[] {
                    ex.getMessage()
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
        // The remaining codes need no handling on this screen.
        default:
            return;

        // Replies 30 and 31 come from the markSpam request, which goes through moveMessages next.
        // Those results arrive as 16 or 17.
        case 30:
            // The ids are rebuilt from the messages that are still checked, so this follow-up
            // sends the same selection as the mark request.
            String spamIds = "";
            for(int i = 0; i < currentFolder.messages.length; i++)
                if(currentFolder.messages[i].isChecked())
                    spamIds = (new StringBuffer()).append(spamIds).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

            if(spamIds.length() > 0)
                spamIds = spamIds.substring(1);
            // The boolean matches the direction of the mark request: true here, false after a
            // not-spam reply.
            client.moveMessages(currentFolder.info.folder, spamIds, true, this);
            return;

        case 31:
            String notSpamIds = "";
            for(int i = 0; i < currentFolder.messages.length; i++)
                if(currentFolder.messages[i].isChecked())
                    notSpamIds = (new StringBuffer()).append(notSpamIds).append(",\"").append(currentFolder.messages[i].messageId).append("\"").toString();

            if(notSpamIds.length() > 0)
                notSpamIds = notSpamIds.substring(1);
            client.moveMessages(currentFolder.info.folder, notSpamIds, false, this);
            break;
        }
    }

    /**
     * Folder whose messages are listed and whose checked state drives every batch action. Handlers
     * set it to null before redrawing; showFolder and refreshFolder set it again.
     */
    public FolderNode currentFolder;
    /**
     * All requests, other screens and shared folder data are reached through this client.
     */
    private CYahooMailClient client;
    private Command openCommand;
    private Command checkMailCommand;
    private Command backToListCommand;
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
    /**
     * Menu node whose item is swapped between the two spam commands; taken again each time the
     * menu is rebuilt.
     */
    private ListNode spamSlot;
    /**
     * Menu node of the delete entry, used to check whether the empty command already follows it.
     */
    private ListNode emptySlot;
    /**
     * Set to 14 or 15 by the read and unread commands and read by the flag reply handler; the open
     * path leaves it at 0.
     */
    private int pendingAction;
    /**
     * True from the moment a page is requested until it is shown from storage, its reply arrives,
     * or a request fails, which blocks duplicate page requests.
     */
    private boolean nextPageRequested;
    /**
     * Notice shown in place of rows when the folder has no messages.
     */
    private TextItem emptyNotice;
}
