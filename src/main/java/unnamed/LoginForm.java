/*
 * Shows the sign-in screen and handles what the mail client reports back while signing in and
 * while refreshing folders. The constructor fills the fields from the saved account when the login
 * record store exists. commandAction checks the input and starts the login thread or the SMS
 * sign-up tasks, while onResponse dispatches on a context number: 1 finishes a login, 26 stores
 * the sending address, and 2 and 27 merge a freshly parsed folder list into the current one.
 * Static helpers keep the sending address in its own store only while the login store exists, and
 * static accessors expose the SMS fields and commands.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Login form.
 */
public final class LoginForm extends ItemCanvas implements CommandListener, ResponseListener {
    /**
     * Parent mail client.
     */
    CYahooMailClient mailClient;

    /**
     * Username field.
     */
    public TextInputItem usernameField;
    /**
     * Password field.
     */
    public TextInputItem passwordField;
    /**
     * Save credentials on this device check-box.
     */
    public CheckBoxItem rememberMeBox;
    private ActionButton signInButton;
    private ActionButton signUpButton;

    private Command signInCommand;
    private Command signUpCommand;
    /**
     * The SMS yes/no commands can be reached from outside only through the static accessors at the
     * end of the class, and they are handled in commandAction.
     */
    private Command smsYesCommand;
    private Command smsNoCommand;
    /**
     * Last used username.
     */
    private String lastUser;
    /**
     * Whether editing the fields no longer needs to reset the password and login state.
     */
    public boolean clearOnEdit = true;
    /**
     * Whether mailbox is being updated right now.
     */
    public boolean updatingMailbox = false;
    /**
     * SMS shortcode.
     */
    private String smsShortcode = null;
    /**
     * SMS command.
     */
    private String smsCommand = null;

    /**
     * Constructs login form.
     * @param mailClient parent mail client.
     */
    public LoginForm(CYahooMailClient mailClient) {
        super("");
        this.mailClient = mailClient;

        this.usernameField = new UsernameField(this, Localizer.getText("KTextUsername"), "");
        this.passwordField = new CodeInputField(this, Localizer.getText("KTextPassword"), "");
        this.rememberMeBox = new CheckBoxItem(Localizer.getText("KTextRememberMe"));
        this.setCommandListener(this);
        this.signInCommand = new Command(Localizer.getText("KCmdSignIn"), Command.OK, 1);
        this.signUpCommand = new Command(Localizer.getText("KTextSignup"), Command.OK, 1);
        this.smsYesCommand = new Command(Localizer.getText("KCmdYes"), Command.SCREEN, 1);
        this.smsNoCommand = new Command(Localizer.getText("KCmdNo"), Command.BACK, 1);
        this.signInButton = new ActionButton(this.signInCommand, this);
        this.signUpButton = new ActionButton(this.signUpCommand, this);
        this.addCommand(this.signInCommand);
        // Help, settings, about and exit are the client's shared commands; commandAction passes
        // anything it does not own back to the client.
        this.addCommand(this.mailClient.helpCommand);
        this.addCommand(this.mailClient.settingsCommand);
        this.addCommand(this.mailClient.aboutCommand);
        this.addCommand(this.mailClient.exitCommand);
        this.appendItem(this.usernameField);
        this.appendItem(this.passwordField);
        this.appendItem(this.rememberMeBox);
        this.appendItem(this.signInButton);
        this.appendItem(this.signUpButton);
        // Set false after the fields are filled in, so that the user's first edit of the username
        // empties the password and drops the logged-in flag (see UsernameField).
        this.clearOnEdit = false;
        // Whether the mail_login store exists is the only record of the remember-me choice that
        // carries over between runs.
        if (RecordStoreQueue.storeExists("mail_login")) {
            this.rememberMeBox.checked = true;
        } else {
            this.rememberMeBox.checked = false;
        }

        AccountState.loadState();
        // The previous user is kept so onResponse can spot a change of account and drop that
        // account's cached data.
        this.lastUser = AccountState.userName;
        if (this.rememberMeBox.checked) {
            if (AccountState.userName != null) {
                this.usernameField.setText(AccountState.userName);
            }

            if (AccountState.password != null) {
                this.passwordField.setText(AccountState.password);
            }

            // Index 3 is the sign-in button (username 0, password 1, check-box 2), so with saved
            // credentials one press signs in.
            this.focusItem(3);
        }

    }

    /**
     * See ItemCanvas.onActivate.
     */
    public final void onActivate() {
        // Track screen open
        RequestParams params = new RequestParams();
        params.put("screen", "Login");
        // _li reports whether a session is already active when the screen opens.
        params.put("_li",
                CYahooMailClient.instance.isLoggedIn ? "1" : "0");
        CYahooMailClient.analytics.trackScreen(954009867, params);
    }

    /**
     * See CommandListener.commandAction.
     */
    public final void commandAction(Command command, Displayable source) {
        if (command == this.signInCommand) {
            // Both fields must be non-empty; otherwise the same invalid-credentials message is
            // shown as for a disallowed character.
            if (usernameField.getText().length() > 0 && this.passwordField.getText().length() > 0) {
                // The username is lowercased in the field itself, so the stored session and later
                // account comparisons use the lowercased form.
                this.usernameField.setText(this.usernameField.getText().toLowerCase());
                String username = this.usernameField.getText();
                String password = this.passwordField.getText();
                boolean valid = true;
                // A password equal to the saved one skips the character check. Any other password
                // may use only the listed ASCII letters, digits and punctuation, so a single space
                // or accented letter rejects it.
                if (!password.equals(AccountState.password)) {
                    for (int i = 0; i < password.length(); i++) {
                        if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_,.!@#$%^&*()-+=[]{};:\\|'\"<>/?`~".indexOf(password.charAt(i)) < 0) {
                            valid = false;
                            break;
                        }
                    }
                }

                if (valid) {
                    // Order of steps: show progress, store the session, stop the folder refresh
                    // timer, and only then start the login thread with this form passed as the
                    // listener.
                    mailClient.showProgress(Localizer.getText("KTextSigningIn"), this);
                    mailClient.storeSession(password, username);
                    mailClient.folderScreen.stopRefreshTimer();
                    mailClient.startLoginThread(this);
                } else {
                    this.showMessage(Localizer.getText("KTextInvalidUsernamePassword"));
                }
            } else {
                this.showMessage(Localizer.getText("KTextInvalidUsernamePassword"));
            }
        } else if (command == this.signUpCommand) {
            // For SMS registration, fetch info asynchronously
            mailClient.showProgress(Localizer.getText("KTextSmsRegisChecking"), this);

            // Fetch in background
            SmsRegistrationTask task = new SmsRegistrationTask(this, source);

            Thread thread = new Thread(task);
            thread.start();
        } else if (command == this.smsYesCommand) {
            // User confirmed, send SMS
            mailClient.showProgress(Localizer.getText("KTextSmsSending"), this);

            SmsSendTask task = new SmsSendTask(this);

            Thread thread = new Thread(task);
            thread.start();
        } else if (command == this.smsNoCommand) {
            // Declining the SMS prompt just shows the login form again.
            mailClient.showScreen(this, false);
        } else {
            // Shared client commands such as help, settings, about and exit are handled by the
            // client.
            this.mailClient.commandAction(command, source);
        }

    }

    /**
     * Fetches SMS registration info from server.
     * Format: [shortcode, command]
     */
    public static String[] fetchSmsInfo() throws IOException {
        // Returns shortcode then command when the JSON response has a registration_sms object, and
        // null when it does not. Any failure of the GET is rethrown as an IOException with no
        // message. Parse errors and other non-IO exceptions are swallowed and also give null.
        try {
            final String INFO_URL = "https://mlogin.yahoo.com/w/login/reg_sms_info";
            // Two header name/value pairs sent with the GET.
            String[][] headers = new String[2][2];
            headers[0][0] = "Accept";
            headers[0][1] = "application/json";
            headers[1][0] = "User-Agent";
            headers[1][1] = "UNTRUSTED/1.0";

            byte[] response = null;
            try {
                response = HttpClient.httpGet(INFO_URL, headers);
            } catch (Exception e) {
                throw new IOException();
            }
            // Decoded with the platform default charset.
            String jsonStr = new String(response);

            JsonObject root = new JsonObject(jsonStr);
            if (root.has("registration_sms")) {
                JsonObject regInfo = root.getObject("registration_sms");
                String[] result = new String[2];
                result[0] = regInfo.getString("shortcode");
                result[1] = regInfo.getString("command");
                return result;
            }
        } catch (Exception e) {

            if (e instanceof IOException)
                throw (IOException) e;
        }
        return null;
    }

    /**
     * Deletes the stored address.
     */
    private static void clearStoredAddress() {
        // Address storage follows the login store: with no mail_login store this does nothing.
        if (!RecordStoreQueue.storeExists("mail_login")) {
            return;
        }
        try {
            RecordStoreQueue.deleteStores("address");
        } catch (Exception e) {
            // ignore errors
        }
    }

    /**
     * Stores registered address.
     * @param address registered address to store.
     */
    private static void storeAddress(String address) {
        if (!RecordStoreQueue.storeExists("mail_login")) {
            return;
        }
        RecordStoreQueue store = null;
        RecordOutputStream out = null;
        try {
            // The old store is deleted first, so the store holds only the address just written.
            RecordStoreQueue.deleteStores("address");
            store = RecordStoreQueue.open("address", true);
            out = store.openWriter();
            out.writeUTF(address);
        } catch (Exception e) {
            // ignore errors
        } finally {
            // Close failures are ignored, including the case where open failed earlier and out or
            // store was never assigned.
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                store.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads stored address.
     * @return registered address.
     */
    private static String loadAddress() {
        // Returns null when the login store is absent, or when the address store cannot be opened
        // or read.
        if (!RecordStoreQueue.storeExists("mail_login")) {
            return null;
        }
        RecordStoreQueue store = null;
        RecordInputStream in = null;
        String address = null;
        try {
            store = RecordStoreQueue.open("address", false);
            in = store.readInput();
            address = in.readUTF();
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                store.close();
            } catch (Exception e) {
            }
        }
        return address;
    }

    /**
     * Recreates the login record store if "remember me" is checked, otherwise clears stored login data.
     */
    private void clearLoginRecords() {
        // The login store is always dropped first. When remember-me is checked it is recreated
        // empty, which is what the constructor later checks to tick the box; otherwise the
        // mail_data store is removed as well.
        RecordStoreQueue.deleteStores("mail_login");
        RecordStoreQueue store = null;
        try {
            if (this.rememberMeBox.checked) {
                store = RecordStoreQueue.open("mail_login", true);
            } else {
                RecordStoreQueue.deleteStores("mail_login");
                RecordStoreQueue.deleteStores("mail_data");
            }
        } catch (Exception e) {
        } finally {
            try {
                store.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * See ResponseListener.onResponse.
     */
    public final void onResponse(Exception exception, byte[] response, int context) {
        // A non-null exception takes the error path; otherwise context selects the handler. For
        // context 1 the first CRLF-separated line of the error body is taken as an error code,
        // used both for logging and for choosing the message.
        if (exception != null) {
            String errMsg = exception.getMessage();
            String errCode = null;
            if (context == 1) {
                if (response != null) {
                    // A body of "1218\r\nrest" gives errCode "1218".
                    errCode = StringUtil.split(new String(response), "\r\n")[0];
                }
                StyledFont.logLoginFailure("" + HttpClient.lastResponseCode, errCode);
            }

            // An error whose message contains the quoted token_expired marker is handled by
            // reusing the session kept in AccountState. The client takes the saved account id,
            // cookie and token, the login data is cached again, and the method calls itself with
            // context 1 to run the normal login completion.
            if (errMsg != null && errMsg.indexOf("\"token_expired\"") != -1) {
                try {
                    this.mailClient.loginName = AccountState.accountId;
                    this.mailClient.cookie = AccountState.cookie;
                    this.mailClient.cookieSuffix = AccountState.token;
                    this.mailClient.threadMode = 1;
                    try {
                        MailCache.storeLoginData(this.usernameField.getText(), this.passwordField.getText(),
                                this.mailClient.loginName, this.mailClient.cookie, this.mailClient.cookieSuffix, this.mailClient.appId);
                    } catch (Exception e) {
                    }
                    this.onResponse(null, null, 1);
                    return;
                } catch (Exception e) {
                    // If reusing the saved session fails, the saved state is cleared and the
                    // generic error is shown.
                    AccountState.clearState();
                    this.showMessage(Localizer.format("KTextGenericError", new Object[]{e.getMessage()}));
                    return;
                }
            }

            // Resetting clearOnEdit makes the next username edit clear the password and the
            // logged-in flag again.
            this.clearOnEdit = false;
            this.mailClient.isLoggedIn = false;

            // These codes get a dialog whose OK and Cancel are handled by LoginCommandListener.
            // Any other failure shows the exception message, which prints as "null" when there is
            // none.
            if (errCode != null && (errCode.equals("1213") || errCode.equals("1214"))) {
                Command okCommand = new Command(Localizer.getText("KCmdOK"), Command.OK, 1);
                Command cancelCommand = new Command(Localizer.getText("KCmdCancel"), Command.CANCEL, 1);
                this.showMessageWithCommands(Localizer.getText("KTextLoginError12131214"), okCommand, cancelCommand).setCommandListener(new
                        LoginCommandListener(this, okCommand, cancelCommand));
            } else if (errCode != null && errCode.equals("1218")) {
                this.showMessage(Localizer.getText("error_1218"));
            } else {
                this.showMessage("" + exception.getMessage());
            }
        } else {
            FolderNode folder;
            FolderNode updated;
            switch (context) {
                case 1: {
                    int i;

                    // On a change of account, the previous account's folders, cached record
                    // stores, in-memory lists and stored address are all discarded before the new
                    // user is remembered.
                    if (this.lastUser != null && this.lastUser.compareTo(AccountState.userName) != 0) {
                        (folder = new FolderNode(null, null)).loadFromStore();
                        folder.removeFromStore();
                        CYahooMailClient.clearRecordStores();
                        this.lastUser = AccountState.userName;
                        this.mailClient.folderList = null;
                        this.mailClient.messageList = null;
                        LoginForm.clearStoredAddress();
                    }

                    // Runs on every successful login, so the state of the remember-me box at
                    // sign-in decides whether login data persists.
                    this.clearLoginRecords();
                    this.mailClient.messageList = new CheckableItem(null);
                    String text;
                    // With no stored address, the user data request is made with this form as the
                    // listener; a stored address is written back and used without a request.
                    if ((text = LoginForm.loadAddress()) == null) {
                        this.mailClient.getUserData(this);
                    } else {
                        LoginForm.storeAddress(text);
                        CYahooMailClient.setFromAddress(this.mailClient, text);
                        text = "";
                        // The password field is replaced by one asterisk per character, so a
                        // 6-character password becomes six asterisks and the plain text no longer
                        // sits in the field.
                        for (i = 0; i < this.passwordField.getText().length(); ++i) {
                            text = text + "*";
                        }

                        this.passwordField.setText(text);
                        (folder = new FolderNode(null, null)).loadFromStore();
                        // Cached folders show the folder screen at once; with none cached, the
                        // folder list is requested again through reloadFolders.
                        if (folder.children != null && folder.children.length > 0) {
                            this.mailClient.setFolders(folder);
                            this.mailClient.folderScreen.showFolders(this.mailClient.folderList);
                            this.mailClient.showScreen(this.mailClient.folderScreen, true);
                            this.mailClient.isLoggedIn = true;
                        } else {
                            this.mailClient.reloadFolders(this);
                        }
                    }

                    // Log success
                    StyledFont.logLoginSuccess();
                    // The refresh timer that was stopped at sign-in is started again.
                    this.mailClient.folderScreen.restartRefreshTimer(false);
                    break;
                }
                case 2:
                    try {
                        // Context 2 merges a freshly parsed folder list into the current one,
                        // keeps messages already loaded where the counts allow, and flags new mail
                        // during a background check.
                        FolderNode[] parsed = this.mailClient.parseFolders(response);
                        updated = new FolderNode(null, parsed);
                        if (this.mailClient.folderList != null) {
                            // A non-negative mobileDraftIndex keeps one old folder at that place among
                            // the new list; with 5 new folders and mobileDraftIndex 2 the result has 6,
                            // old folder at index 2.
                            if (CYahooMailClient.mobileDraftIndex >= 0) {
                                FolderNode[] tempFolders = new FolderNode[updated.children.length + 1];
                                System.arraycopy(updated.children, 0, tempFolders, 0, CYahooMailClient.mobileDraftIndex);
                                // The kept folder is taken from the old list at the same index, so
                                // the old list needs at least mobileDraftIndex + 1 folders.
                                tempFolders[CYahooMailClient.mobileDraftIndex] = this.mailClient.folderList.children[CYahooMailClient.mobileDraftIndex];
                                System.arraycopy(updated.children, CYahooMailClient.mobileDraftIndex, tempFolders, CYahooMailClient.mobileDraftIndex + 1,
                                        updated.children.length - CYahooMailClient.mobileDraftIndex);
                                updated.children = tempFolders;
                            }

                            // Folders are paired by folderId. A changed unread count marks the new
                            // folder as loaded, and messages already held carry over when the
                            // count did not grow or when j equals the client's folderIndex.
                            for (int i = 0; i < updated.children.length; ++i) {
                                for (int j = 0; j < this.mailClient.folderList.children.length; ++j) {
                                    if (updated.children[i].info.folder.folderId.compareTo(this.mailClient.folderList.children[j].info.folder.folderId) == 0) {
                                        if (updated.children[i].info.unread != this.mailClient.folderList.children[j].info.unread) {
                                            updated.children[i].loaded = true;
                                        }

                                        if (updated.children[i].info.count <= this.mailClient.folderList.children[j].info.count ||
                                                this.mailClient.folderIndex == j
                                        ) {
                                            updated.children[i].messages = this.mailClient.folderList.children[j].messages;
                                        }
                                        break;
                                    }
                                }
                            }

                            // Totals across all folders; old counts 3+2 and new counts 4+2 give 6
                            // > 5, which counts as new mail.
                            int newCount = 0;
                            int oldCount = 0;

                            for (int i = 0; i < updated.children.length; ++i) {
                                newCount += updated.children[i].info.count;
                            }

                            for (int i = 0; i < this.mailClient.folderList.children.length; ++i) {
                                oldCount += this.mailClient.folderList.children[i].info.count;
                            }

                            // New mail is flagged only when the total message count rose during a
                            // background check, whatever screen is current.
                            if (this.mailClient.folderScreen.busy && newCount > oldCount) {
                                // showMailIcon is a shared static flag; any item canvas other than
                                // a mail list is repainted so that the icon appears.
                                MailHeaderItem.showMailIcon = true;
                                if (this.mailClient.currentScreen instanceof ItemCanvas &&
                                        !(this.mailClient.currentScreen instanceof MailListScreen)) {
                                    ((ItemCanvas) this.mailClient.currentScreen).repaintAsync();
                                }

                                this.mailClient.playNotification();
                                if (CYahooMailClient.notifyCount == 0) {
                                    // playNotification runs either way; the device also vibrates
                                    // for 1500 ms only when notifyCount is zero.
                                    CYahooMailClient.display.vibrate(1500);
                                }
                            }

                            // updatingMailbox is true only while the old list is removed from the
                            // store and the new one is set and saved.
                            this.updatingMailbox = true;
                            this.mailClient.folderList.removeFromStore();
                        }

                        this.mailClient.setFolders(updated);
                        updated.saveToStore();
                        this.updatingMailbox = false;
                        folder = null;
                        this.mailClient.folderScreen.showFolders(this.mailClient.folderList);
                        // When a mail list is on screen, its folder is looked up by id in the new
                        // list; if it is found and marked loaded, it is reopened behind a progress
                        // message.
                        if (this.mailClient.currentScreen instanceof ItemCanvas &&
                                this.mailClient.currentScreen instanceof MailListScreen) {
                            FolderNode openFolder = ((MailListScreen) this.mailClient.currentScreen).currentFolder;
                            int index = 0;
                            boolean found = false;
                            int i = 0;

                            // Stops on the first id match; with no match, found stays false and
                            // nothing is reopened.
                            while (true) {
                                if (i >= this.mailClient.folderList.children.length) {
                                    if (found) {
                                        folder = this.mailClient.folderList.children[index];
                                    }
                                    break;
                                }

                                if (openFolder.info.folder.folderId.equals(this.mailClient.folderList.children[i].info.folder.folderId)) {
                                    found = true;
                                    index = i;
                                    folder = this.mailClient.folderList.children[index];
                                    break;
                                }

                                ++i;
                            }

                            if (found && folder.loaded) {
                                try {
                                    this.mailClient.showProgress(Localizer.format("KTextOpening",
                                            new Object[]{folder.info.folder.displayName}), (ItemCanvas) this.mailClient.currentScreen);
                                    this.mailClient.openFolder(index, true, this.mailClient.folderScreen);
                                } catch (Exception e) {
                                    this.showMessage(Localizer.format("KTextGenericError",
                                            new Object[]{e.getMessage()}));
                                }
                            }
                        }

                        this.mailClient.isLoggedIn = true;
                        if (!this.mailClient.folderScreen.busy) {
                            this.mailClient.showScreen(this.mailClient.folderScreen, true);
                            // Only a check the user started changes screens, and the periodic
                            // check is restarted after it.
                            this.mailClient.folderScreen.restartRefreshTimer(false);
                        }
                    } catch (Exception e) {
                        // Any failure while merging leaves the user logged out and shows the
                        // generic error with the exception message.
                        this.clearOnEdit = false;
                        this.mailClient.isLoggedIn = false;
                        this.showMessage(Localizer.format("KTextGenericError", new Object[]{e.getMessage()}));
                    }

                    break;
                case 26:
                    try {
                        String address;
                        // Context 26 carries the account's default sending address. It is stored
                        // and set on the client, then the same password masking and folder loading
                        // follow as for a login that found a stored address.
                        LoginForm.storeAddress(address = CYahooMailClient.parseDefaultFromAddress(response));
                        CYahooMailClient.setFromAddress(this.mailClient, address);
                        String masked = "";
                        for (int i = 0; i < this.passwordField.getText().length(); ++i) {
                            masked = masked + "*";
                        }
                        this.passwordField.setText(masked);
                        (folder = new FolderNode(null, null)).loadFromStore();
                        if (folder.children != null && folder.children.length > 0) {
                            this.mailClient.setFolders(folder);
                            this.mailClient.folderScreen.showFolders(this.mailClient.folderList);
                            this.mailClient.showScreen(this.mailClient.folderScreen, true);
                            this.mailClient.isLoggedIn = true;
                        } else {
                            this.mailClient.reloadFolders(this);
                        }

                    } catch (Exception e) {
                        this.mailClient.isLoggedIn = false;
                        this.showMessage(Localizer.format("KTextGenericError", new Object[]{e.getMessage()}));
                    }
                    break;
                case 27:
                    try {
                        // Context 27 merges folders as context 2 does, with three differences: it
                        // flags new mail on any rise in the total whether or not a check is busy,
                        // and marks a folder loaded only when its unread count rose. It also
                        // always switches to the folder screen without reopening an open mail
                        // list.
                        FolderNode[] parsed = this.mailClient.parseFolders(response);
                        updated = new FolderNode(null, parsed);
                        if (this.mailClient.folderList != null) {
                            if (CYahooMailClient.mobileDraftIndex >= 0) {
                                FolderNode[] expanded = new FolderNode[updated.children.length + 1];
                                System.arraycopy(updated.children, 0, expanded, 0, CYahooMailClient.mobileDraftIndex);
                                expanded[CYahooMailClient.mobileDraftIndex] = this.mailClient.folderList.children[CYahooMailClient
                                      .mobileDraftIndex];
                                System.arraycopy(updated.children, CYahooMailClient.mobileDraftIndex, expanded, CYahooMailClient.mobileDraftIndex +
                                      1, updated.children.length - CYahooMailClient.mobileDraftIndex);
                                updated.children = expanded;
                            }

                            for (int i = 0; i < updated.children.length; ++i) {
                                for (int j = 0; j < this.mailClient.folderList.children.length; ++j) {
                                    if (updated.children[i].info.folder.folderId.compareTo(this.mailClient.folderList.children[j].info.folder.folderId)
                                          == 0) {
                                        if (updated.children[i].info.unread > this.mailClient.folderList.children[j].info.unread) {
                                            updated.children[i].loaded = true;
                                        }

                                        if (updated.children[i].info.count <= this.mailClient.folderList.children[j].info.count ||
                                                this.mailClient.folderIndex == j
                                        ) {
                                            updated.children[i].messages = this.mailClient.folderList.children[j].messages;
                                        }
                                        break;
                                    }
                                }
                            }

                            int newCount = 0;
                            int oldCount = 0;

                            for (int i = 0; i < updated.children.length; ++i) {
                                newCount += updated.children[i].info.count;
                            }

                            for (int i = 0; i < this.mailClient.folderList.children.length; ++i) {
                                oldCount += this.mailClient.folderList.children[i].info.count;
                            }

                            if (newCount > oldCount) {
                                MailHeaderItem.showMailIcon = true;
                                this.mailClient.playNotification();
                                if (CYahooMailClient.notifyCount == 0) {
                                    CYahooMailClient.display.vibrate(1500);
                                }
                            }

                            this.updatingMailbox = true;
                            this.mailClient.folderList.removeFromStore();
                        }

                        this.mailClient.setFolders(updated);
                        this.mailClient.folderList.saveToStore();
                        this.updatingMailbox = false;
                        this.mailClient.folderScreen.showFolders(this.mailClient.folderList);
                        this.mailClient.showScreen(this.mailClient.folderScreen, true);
                        this.mailClient.isLoggedIn = true;
                    } catch (Exception e) {
                        this.clearOnEdit = false;
                        this.mailClient.isLoggedIn = false;
                        this.showMessage(Localizer.format("KTextGenericError", new Object[]{e.getMessage()}));
                    }
                    break;
            }
        }

    }

    /**
     * Each setter stores the value on the given form and returns that same value.
     */
    static String setSmsShortcode(LoginForm form, String shortcode) {
        form.smsShortcode = shortcode;
        return shortcode;
    }

    static String setSmsCommand(LoginForm form, String command) {
        form.smsCommand = command;
        return command;
    }

    /**
     * These static accessors give code in the same package access to a form's private SMS commands
     * and fields.
     */
    static Command getSmsYesCommand(LoginForm form) {
        return form.smsYesCommand;
    }

    static Command getSmsNoCommand(LoginForm form) {
        return form.smsNoCommand;
    }

    static String getSmsShortcode(LoginForm form) {
        return form.smsShortcode;
    }

    static String getSmsCommand(LoginForm form) {
        return form.smsCommand;
    }

}
