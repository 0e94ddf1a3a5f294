/*
 * Shows the folders of a FolderNode tree as a list, builds the menu for the focused folder, and
 * turns commands into client requests with this screen as the listener. The replies come back to
 * onResponse, keyed by connection id. onResponse logs the outcome first, then on success updates
 * client.folderList, saves it to the store and redraws the list. Several replies act on
 * client.folderIndex or on this.focusIndex, so those must still name the folder the request was
 * made for. A Timer running a RefreshTask calls runRefresh in the background. The busy flag is
 * shared by that timer thread and the response path: it allows one background check at a time and
 * keeps its errors quiet.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class FolderListScreen extends ItemCanvas implements
  CommandListener,
  ResponseListener {

    private CYahooMailClient client;
    private Command openCommand;
    private Command checkCommand;
    private Command composeCommand;
    private Command createCommand;
    private Command renameCommand;
    private Command deleteCommand;
    private Command searchCommand;
    private Command yesDeleteCommand;
    private Command noDeleteCommand;
    private Command emptyCommand;
    private Command yesEmptyCommand;
    private Command noEmptyCommand;
    private Command reportCommand;
    /**
     * The tree last passed to showFolders. Commands look up its children by focusIndex, so the
     * list items and the children must stay in the same order.
     */
    public FolderNode folders;
    /**
     * True while a timer-started check is running. runRefresh sets it, and onResponse or a failed
     * start clears it. It is read and written both from the timer thread and from response
     * callbacks.
     */
    public boolean busy;
    /**
     * Null when no refresh timer exists. startRefreshTimer uses this to decide between creating a
     * timer and restarting the current one.
     */
    private Timer refreshTimer;
    private RefreshTask refreshTask;

    public FolderListScreen(final CYahooMailClient client) {
        super("");

        this.client = client;
        this.busy = false;

        setCommandListener(this);

        this.openCommand = new Command(Localizer.getText("KCmdOpen"), Command.OK,
         1);
        this.checkCommand = new KeyCommand(Localizer.getText("KCmdCheckMail"),
         Command.SCREEN,
         '1');
        this.composeCommand = new KeyCommand(Localizer.getText("KCmdCompose"),
         Command.SCREEN,
         '2');
        this.createCommand = new Command(Localizer.getText("KCmdCreateFolder"),
         Command.SCREEN,
         1);
        this.renameCommand = new Command(Localizer.getText("KCmdRenameFolder"),
         Command.SCREEN,
         1);
        this.deleteCommand = new Command(Localizer.getText("KCmdDeleteFolder"),
         Command.SCREEN,
         1);
        this.searchCommand = new Command(Localizer.getText("KTextSearchMail"),
         Command.SCREEN,
         1);
        this.reportCommand = new Command(Localizer
         .getText("KReportProblem"),
         Command.SCREEN,
         1);
        // The yes/no pairs are never added to the screen itself. They go onto the confirmation
        // messages built by showMessageWithCommands, whose listener is set back to this screen.
        this.yesDeleteCommand = new Command(Localizer.getText("KCmdYes"),
         Command.OK,
         1);

        this.noDeleteCommand = new Command(Localizer.getText("KCmdNo"),
         Command.EXIT,
         1);
        this.emptyCommand = new Command(Localizer.getText("KCmdEmpty"),
         Command.SCREEN,
         1);
        this.yesEmptyCommand = new Command(Localizer.getText("KCmdYes"),
         Command.SCREEN,
         1);
        this.noEmptyCommand = new Command(Localizer.getText("KCmdNo"),
         Command.BACK,
         1);

        // Open, rename, delete and empty are not added here. buildMenu adds rename, delete and
        // empty for the focused folder, and openSelected issues open.
        addCommand(this.checkCommand);
        addCommand(this.composeCommand);
        addCommand(this.createCommand);
        addCommand(this.searchCommand);
        addCommand(this.client.searchWebCommand);
        addCommand(this.client.helpCommand);
        addCommand(this.client.signOutCommand);
        addCommand(this.client.settingsCommand);
        addCommand(this.reportCommand);
        addCommand(this.client.aboutCommand);
        addCommand(this.client.exitCommand);
    }

    public final void onActivate() {
        RequestParams params = new RequestParams();
        params.put("screen", "Folders");
        // The screen view is reported with a login flag of "1" or "0".
        params.put("_li", CYahooMailClient.instance.isLoggedIn ? "1" : "0");
        CYahooMailClient.analytics.trackScreen(954010461, params);
    }

    public final void showFolders(final FolderNode folders) {
        System.gc();

        ((MailHeaderItem)getRootItem()).setTitle(this.client.getStatus());

        this.folders = folders;
        // The focus index is saved before reset so the same position can be restored once the list
        // is rebuilt.
        final int focus = this.focusIndex;

        reset();

        if (this.folders != null && this.folders.children != null) {
            for (int i = 0; i < this.folders.children.length; i++) {
                appendItem(this.folders.children[i].info);
                this.folders.children[i].info.setListener(this);
            }
        }

        // A tree without folders has nothing to focus. A focus
        // past the end is clamped to the last folder.
        if (this.folders != null && this.folders.children != null && focus >= folders.children.length) {
            focusItem(folders.children.length - 1);
        } else {
            focusItem(focus);
        }
        repaint();
    }

    public final void openSelected(final String url) {
        // The url is ignored. Selecting a folder item always opens the focused folder.
        commandAction(this.openCommand, null);
    }

    public final void buildMenu(final CommandMenu menu) {
        // The menu is left as it is when the list is empty. The cast expects the focused item to
        // be a FolderItem.
        if (this.items != null && this.items.size > 0) {
            final FolderItem item = (FolderItem)getFocusedItem();

            // A copy is changed so the base command set of the menu stays as it was.
            final ObjectList collection = menu.commands.copy();

            // System and mobile folders get only Empty. Other folders get Rename and Delete, and
            // also Empty unless the folder is named Spam or Trash (case-insensitively) and holds
            // messages, that is, count above 0.
            if (item.system || item.mobile) {
                collection.add(this.emptyCommand);
            } else {
                collection.add(this.renameCommand);
                collection.add(this.deleteCommand);
                if (!(item.folder.displayName.equalsIgnoreCase(Localizer.getText("KTextSpam"))
                 || item.folder.displayName.equalsIgnoreCase(Localizer
                 .getText("KTextTrash")))
                 || item.count <= 0) {
                    collection.add(this.emptyCommand);
                }
            }

            menu.setCommands(collection);
        }
    }

    public final void commandAction(
      final Command command,
      final Displayable displayable) {
        // When deferCommand returns false, the command is not handled now. Case 1 of onResponse
        // calls dispatchDeferred after a sign-in.
        if (!this.client.deferCommand(command, this)) {
            return;
        }
        if (command == this.reportCommand) {
            final ReportProblemScreen composeScreen = this.client.feedbackScreen;
            composeScreen.focusItem(0);
            composeScreen.messageField.setText("");
            // The log option starts checked only when logMode is 0.
            composeScreen.logField.checked = CYahooMailClient
             .logMode == 0;
            composeScreen.returnScreen = this;

            this.client.showScreen(this.client.feedbackScreen, true);
        } else if (command == this.openCommand) {
            try {
                // The index is checked against the number of list items, not against the folders
                // array. The inner catch handles the case where the two differ.
                if (this.focusIndex >= 0 && this.focusIndex < this.items.size) {
                    try {
                        this.client.showProgress(Localizer.format("KTextOpening",
                         new Object[] { this.folders.children[this.focusIndex]
                           .info.folder.displayName }),
                         this);

                        // A folder that has cached messages and loaded false is shown at once from
                        // memory, with no request. Every other folder gets a new MailListScreen
                        // and a request through openFolder.
                        if (this.folders.children[this.focusIndex].messages != null
                         && this.folders.children[this.focusIndex].messages.length > 0
                         && !this.folders.children[this.focusIndex].loaded) {
                            this.client.folderIndex = this.focusIndex;
                            this.client.mailListScreen = new MailListScreen(
                             CYahooMailClient.instance);
                            final MailListScreen mailListScreen = this.client.mailListScreen;
                            final FolderNode folder = this.folders.children[this.focusIndex];
                            this.client.getPageIndex();
                            mailListScreen.showFolder(folder);
                            this.client.showScreen(this.client.mailListScreen, true);
                            return;
                        }
                        this.client.mailListScreen = new MailListScreen(
                         CYahooMailClient.instance);
                        this.client.openFolder(this.focusIndex,
                         this.folders.children[this.focusIndex].loaded,
                         this);
                    } catch (final ArrayIndexOutOfBoundsException e) {
                        // The open is retried when the folder array changed under the index; this
                        // call repeats the whole path.
                        // The list is first rebuilt from the current folders, which brings the
                        // index back within them.
                        showFolders(this.client.folderList);
                        this.commandAction(this.openCommand, this);
                    }
                } else {
                    showMessage(Localizer.getText("KTextNoFolder"));
                }
            } catch (final Exception e) {
                showMessage(Localizer.format("KTextGenericError",
                 new Object[] { e.getMessage() }));
            }
        } else if (command == this.checkCommand) {
            try {
                client.showProgress(Localizer.getText("KTextCheckingMail"), this);
                client.listFolders(this);
            } catch (final Exception e) {
                showMessage(Localizer.format("KTextGenericError",
                 new Object[] { e.getMessage() }));
            }
        } else if (command == this.composeCommand) {
            this.client.folderIndex = -1;
            this.client.composeScreen.populate("", "", "", "", false, this, false);
            this.client.composeScreen.logTag = "new_mail";
            this.client.showScreen(this.client.composeScreen, true);
        } else if (command == this.createCommand) {
            final FolderNameForm form = new FolderNameForm("create",
             Localizer.getText("KTextCreateFolder"),
             this,
             client);
            client.showScreen(form, true);
        } else if (command == this.renameCommand) {
            // folderIndex records the folder to rename. Case 11 replaces the child at that index
            // with the parsed reply and then sorts the names again.
            this.client.folderIndex = this.focusIndex;
            final String title = Localizer.getText("KTextRenameFolder");
            final String name = this.folders.children[this.focusIndex].info.folder.displayName;
            final FolderNameForm form = new FolderNameForm("rename",
            title,
            this, client, (byte) 0);
            client.showScreen(form, true);
        } else if (command == this.deleteCommand) {
            showMessageWithCommands(Localizer
             .getText("KTextDeleteFolderConfirmation"),
             this.yesDeleteCommand,
             this.noDeleteCommand).setCommandListener(this);
        } else if (command == this.yesDeleteCommand) {
            // Only a folder whose count is 0 can be deleted. Any other folder gets an error and no
            // request is sent.
            if (this.folders.children[this.focusIndex].info.count == 0) {
                try {
                    this.client.showProgress(Localizer.getText("KTextDeletingFolder"),
                     this);
                    // This must be set before the request, because case 10 removes the child at
                    // folderIndex when the reply is OK.
                    this.client.folderIndex = this.focusIndex;
                    this.client.removeFolder(this.client.getCurrentFolder().info.folder.folderId,
                     this);
                } catch (final Exception e) {
                    showMessage(Localizer.format("KTextGenericError",
                     new Object[] { e.getMessage() }));
                }
            } else {
                showMessage(Localizer.getText("KTextErrorNotEmptyFolder"));
            }
        } else if (command == this.noDeleteCommand) {
            // The cancel is logged, then the screen is shown again with false passed to
            // showScreen.
            StyledFont.logFolderManagement("cancel", "delete");
            client.showScreen(this, false);
        } else if (command == this.noEmptyCommand) {
            client.showScreen(this, false);
        } else if (command == this.emptyCommand) {
            showMessageWithCommands(Localizer.getText("KTextEmptyConfirmation"),
             this.yesEmptyCommand,
             this.noEmptyCommand).setCommandListener(this);
        } else if (command == this.yesEmptyCommand) {
            try {
                this.client.showProgress(Localizer.getText("KTextEmptyingFolder"),
                 this);
                // The focused folder is emptied. Case 24 clears the entry at focusIndex, so the
                // focus must not move until the reply arrives.
                final FolderItem item = (FolderItem)getFocusedItem();
                this.client.emptyFolder(item.folder, this);
            } catch (final Exception e) {
                showMessage(Localizer.format("KTextGenericError",
                 new Object[] { e.getMessage() }));
            }
        } else if (command == this.searchCommand) {
            // The shared search screen is reset to an empty query, and this screen is set as its
            // return screen.
            final SearchScreen searchForm = this.client.searchScreen;
            searchForm.focusItem(0);
            searchForm.queryField.setText("");
            searchForm.returnScreen = this;
            this.client.showScreen(this.client.searchScreen, true);
        } else {
            // Commands not matched here, such as the shared client commands added in the
            // constructor, are passed on to the client.
            this.client.commandAction(command, displayable);
        }
    }

    public final void onResponse(
      final Exception e,
      final byte[] response,
      final int connection) {
        // The outcome is logged before the error check, so both failures and successes are
        // recorded.
        switch (connection) {
            case 2:
            case 27:
                StyledFont.logCheckMail(e == null);
                break;
            case 9:
                StyledFont.logFolderManagement(e == null ? "succ" : "fail",
                 "create");
                break;
            case 10:
                StyledFont.logFolderManagement(e == null ? "succ" : "fail",
                 "delete");
                break;
            case 11:
                StyledFont.logFolderManagement(e == null ? "succ" : "fail",
                 "rename");
                break;
        }

        if (e != null) {
            // A failed background check, or its sign-in, is cleared quietly so the timer does not
            // pop up errors.
            if (busy && (connection == 2 || connection == 1)) {
                busy = false;
                MailHeaderItem.showPostbox = false;
                if (client.currentScreen instanceof ItemCanvas) {
                    ((ItemCanvas)client.currentScreen).repaintAsync();
                }
            } else {
                // Adding "" turns a null message into the text "null" rather than passing null on.
                showMessage(e.getMessage() + "");
            }
            return;
        }

        // The folder is read once, before the switch. Case 3 uses it to store the parsed messages.
        final FolderNode folder = this.client.getCurrentFolder();
        switch (connection) {
            case 1:
                // After a sign-in that a background check needed, that check is made again; no
                // command the user gave earlier is run for it.
                if (busy) {
                    // The list request is made again with busy still true, so its reply is handled
                    // as a background check.
                    this.client.listFolders(this);
                } else {
                    this.client.dispatchDeferred(this, this);
                }
                break;
            case 2:
                try {
                    // Only a check the user started brings this screen to the front. A timer check
                    // updates the data in the background.
                    if (!busy) {
                        this.client.showScreen(this, true);
                    }

                    // Handling of the check reply is passed to loginForm.onResponse. Afterwards
                    // busy is cleared and the postbox indicator is hidden, whichever way the check
                    // was started.
                    this.client.loginForm.onResponse(e, response, connection);

                    busy = false;
                    MailHeaderItem.showPostbox = false;
                    if (this.client.currentScreen instanceof ItemCanvas) {
                        ((ItemCanvas)this.client.currentScreen).repaintAsync();
                    }
                } catch (final Exception ex) {
                    // Errors from a background check are dropped. Only a check the user started
                    // shows an error.
                    if (!busy) {
                        showMessage(Localizer.format("KTextGenericError",
                         new Object[] { ex.getMessage() }));
                    }
                    busy = false;
                    MailHeaderItem.showPostbox = false;
                }
                break;
            case 3:
                try {
                    if (response != null) {
                        final MailListItem[] mails = this.client.parseMessages(response,
                         folder);

                        // When loaded is true, the parsed mails replace the list and the flag is
                        // reset. When it is false, they are added to the messages already held.
                        if (folder.loaded) {
                            folder.loaded = false;
                            folder.messages = mails;
                        } else {
                            folder.addMessages(mails);
                        }
                        folder.saveToStore();
                    }

                    final MailListScreen mailListScreen = this.client.mailListScreen;
                    this.client.getPageIndex();
                    mailListScreen.showFolder(folder);
                    final int selected = this.client.messageIndex;
                    // A negative messageIndex means no mail was selected, so the first item gets
                    // the focus. Otherwise the remembered index is focused again.
                    if (selected < 0) {
                        this.client.mailListScreen.focusFirst();
                    } else {
                        this.client.messageIndex = selected;
                        this.client.mailListScreen.focusItem((short)selected);
                    }
                    this.client.showScreen(this.client.mailListScreen, true);
                } catch (final Exception ex) {
                    showMessage(Localizer.format("KTextGenericError",
                     new Object[] { ex.getMessage() }));
                }
                break;
            case 9:
                try {
                    final FolderNode newFolder = this.client.parseNewFolderInfo(response);
                    this.client.folderList.addChild(newFolder);
                    // Five fixed folders come first, plus Conversations and Mobile Drafts when
                    // present; only names after them are sorted.
                    int i = 5;
                    if (CYahooMailClient.conversationIndex >= 0) {
                        i++;
                    }
                    if (CYahooMailClient.mobileDraftIndex >= 0) {
                        i++;
                    }
                    // insert the new folder by name after the fixed folders
                    for (; i < this.client.folderList.children.length; i++) {
                        // For example, with 5 fixed folders, user folders Alpha and Delta, and a
                        // new folder Beta in the last slot (length 8): at i=5 "alpha" <= "beta",
                        // so the loop continues. At i=6 "delta" > "beta", so j=7 gets Delta and
                        // slot 6 gets Beta. The shift overwrites the last slot, so the new node
                        // must already be there. If no later name sorts after it, nothing moves.
                        if (this.client.folderList.children[i].info.folder.displayName
                         .toLowerCase()
                         .compareTo(newFolder.info.folder.displayName.toLowerCase()) <= 0) {
                            continue;
                        } else {
                            for (int j = this.client.folderList.children.length - 1; j >= i + 1; j--) {
                                this.client.folderList.children[j] = this.client.folderList.children[j - 1];
                            }
                            this.client.folderList.children[i] = newFolder;
                            break;
                        }
                    }
                    // The stored copy is removed and written again, so it matches the new order.
                    this.client.folderList.removeFromStore();
                    this.client.folderList.saveToStore();
                    this.client.folderScreen.showFolders(this.client.folderList);
                    this.client.showScreen(this.client.folderScreen, true);
                    showMessage(Localizer.getText("KTextFolderCreated"));
                } catch (final Exception ex) {
                    showMessage(Localizer.format("KTextGenericError",
                     new Object[] { ex.getMessage() }));
                }
                break;
            case 10:
                try {
                    boolean deleted = false;
                    // The list is changed only when isOk reports success. Otherwise nothing
                    // changes and no message is shown.
                    deleted = CYahooMailClient.isOk(response);
                    if (deleted) {
                        this.client.folderList.removeChild(this.client.folderIndex);
                        this.client.folderList.saveToStore();
                        this.client.folderScreen.showFolders(this.client.folderList);
                        this.client.showScreen(this.client.folderScreen, true);
                        showMessage(Localizer.getText("KTextFolderDeleted"));
                    }
                } catch (final Exception ex) {
                    showMessage(Localizer.format("KTextGenericError",
                     new Object[] { ex.getMessage() }));
                }
                break;
            case 11:
                try {
                    final FolderNode folderNode = this.client.parseFolderInfo(response);
                    this.client.folderList.replaceChild(this.client.folderIndex,
                     folderNode);

                    // Same fixed prefix as in create: five folders plus any Conversations and Mobile Drafts.
                    int first = 5;
                    if (CYahooMailClient.conversationIndex >= 0) {
                        first++;
                    }
                    if (CYahooMailClient.mobileDraftIndex >= 0) {
                        first++;
                    }
                    // bubble-sort the folders after the fixed ones by name
                    for (int i = first; i < this.client.folderList.children.length; i++) {
                        for (int j = first; j < this.client.folderList.children.length
                         - i + first - 1; j++) {
                            if (this.client.folderList.children[j].info.folder.displayName
                             .toLowerCase()
                             .compareTo(this.client.folderList.children[j + 1].info.folder.displayName
                             .toLowerCase()) > 0) {
                                final FolderNode swapped = this.client.folderList.children[j];
                                this.client.folderList.children[j] = this.client.folderList.children[j + 1];
                                this.client.folderList.children[j + 1] = swapped;
                            }
                        }
                    }
                    this.client.folderList.removeFromStore();
                    this.client.folderList.saveToStore();
                    this.client.folderScreen.showFolders(this.client.folderList);
                    this.client.showScreen(this, true);
                    showMessage(Localizer.getText("KTextFolderRenamed"));
                } catch (final Exception ex) {
                    showMessage(Localizer.format("KTextGenericError",
                     new Object[] { ex.getMessage() }));
                }
                break;
            case 23:
                try {
                    // The parsed contacts are wrapped in one root CheckableItem, which is kept in
                    // client.messageList and passed to the contact screen. The folder screen is
                    // then shown.
                    final CheckableItem[] contacts = CYahooMailClient.parseContacts(response);
                    final CheckableItem root = new CheckableItem(contacts);
                    this.client.messageList = root;
                    this.client.contactListScreen.showContacts(this.client.messageList);
                    this.client.showScreen(this.client.folderScreen, true);
                } catch (final Exception ex) {
                    showMessage(Localizer.format("KTextGenericError",
                     new Object[] { ex.getMessage() }));
                }
                break;
            case 24:
                try {
                    boolean status = false;
                    status = CYahooMailClient.isOk(response);
                    // On success, the focused folder's stored copy is removed, its messages and
                    // counts are cleared, and it is saved again before the list is redrawn.
                    if (status) {
                        this.client.folderList.children[this.focusIndex]
                         .removeFromStore();
                        this.client.folderList.children[this.focusIndex].messages = null;
                        this.client.folderList.children[this.focusIndex].info.count = 0;
                        this.client.folderList.children[this.focusIndex].info.unread = 0;
                        this.client.folderList.children[this.focusIndex].saveToStore();
                        showFolders(this.client.folderList);
                        this.client.showScreen(this, true);
                        showMessage(Localizer.getText("KTextFolderEmptied"));
                    } else {
                        showMessage(Localizer.getText("KTextDeleteMessageFailed"));
                    }
                } catch (final Exception ex) {
                    showMessage(Localizer.format("KTextGenericError",
                     new Object[] { ex.getMessage() }));
                }
                break;
            case 27:
                try {
                    // This reply goes to loginForm.onResponse, and any exception from it is shown
                    // as a generic error.
                    this.client.loginForm.onResponse(e, response, connection);
                } catch (final Exception ex) {
                    showMessage(Localizer.format("KTextGenericError",
                     new Object[] { ex.getMessage() }));
                }
                break;
        }
    }

    /**
     * Called from the timer thread. The busy flag allows one check at a time, and it is cleared in
     * onResponse when the check, or the sign-in it needed, ends.
     * It is also cleared here when the check cannot be started.
     */
    public final void runRefresh() {
        try {
            if (busy) {
                return;
            }

            this.busy = true;
            // The postbox animation runs during the check. onResponse hides it by setting
            // showPostbox to false.
            MailHeaderItem.startPostboxAnimation();

            client.listFolders(this);

        } catch (final Exception e) {
            // When listFolders throws, no reply will ever clear the flag, so it is cleared here to
            // let later runs start.
            busy = false;
            MailHeaderItem.showPostbox = false;
        }
    }

    public final void restartRefreshTimer(final boolean fromStartup) {
        // The refresh interval is used as the delay, so the first run comes one full interval
        // after the restart.
        startRefreshTimer(CYahooMailClient.refreshInterval, fromStartup);
    }

    public final void startRefreshTimer(final int delay,
     final boolean fromStartup) {
        // A timer is only ever made when threadMode is 1. In every other mode this does nothing.
        if (client.threadMode == 1) {
            if (this.refreshTimer == null) {
                this.refreshTimer = new Timer();
                this.refreshTask = new RefreshTask(this);
                // A positive interval repeats the check, first after delay and then once per
                // interval. With no interval, only a startup call schedules a single run.
                // Otherwise the timer exists but nothing is scheduled.
                if (CYahooMailClient.refreshInterval > 0) {
                    this.refreshTimer.scheduleAtFixedRate(this.refreshTask,
                     delay,
                     CYahooMailClient.refreshInterval);
                } else if (fromStartup) {
                    this.refreshTimer.schedule(this.refreshTask, delay);
                }
            } else {
                // An existing timer is stopped and rebuilt through restartRefreshTimer, which uses
                // refreshInterval as the delay instead of the delay passed in. For example,
                // startRefreshTimer(500, false) on a running timer restarts it with delay
                // refreshInterval. stopRefreshTimer nulls the timer, so the nested call creates a
                // new one and does not recurse again.
                stopRefreshTimer();
                restartRefreshTimer(fromStartup);
            }
        }
    }

    public final void stopRefreshTimer() {
        if (this.refreshTimer != null) {
            // The flag is set before cancel because Timer.cancel does not stop a run already
            // dispatched. run checks this flag before calling runRefresh.
            this.refreshTask.cancelled = true;
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

}
