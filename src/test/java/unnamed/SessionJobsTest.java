package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.CYahooMailClient;
import stubs.Servers;

/**
 * J1 start, J2 terms, J3 sign in (remember me), J8 check mail, J7 cancel, B2 session recovery,
 * J5 sign out, J6 exit and the next start: one MIDlet, the jobs one after another as a person runs
 * them. After exit MicroEmulator shows its launcher; the next start is checked through the code a
 * start runs (TermsScreen, LoginForm, MailCache.loadLogin) on the same in-memory record stores, since
 * a second start in this JVM would meet the first one's statics (SettingsScreen.initLanguage then
 * fails), which a phone's fresh VM does not.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionJobsTest extends AppHarness {

    /** Waits until the folder screen lists an Inbox of this count (the check mail is over). */
    static void awaitInboxCount(int count) throws InterruptedException {
        // Waits up to 10 s (200 × 50 ms) both for the count and for the Inbox row to be back on
        // the folder screen, then 300 ms more.
        for (int i = 0; i < 200 && !(inbox().count == count && list(client.folderScreen.items).contains(inbox())); i++)
            Thread.sleep(50);
        assertEquals(count, inbox().count);
        Thread.sleep(300);
    }

    static FolderItem inbox() {
        return client.folderList.children[CYahooMailClient.inboxIndex].info;
    }

    /**
     * Methods run by name in ASCII order: '_' sorts before 'b', so j4_ runs before j4b_, and a
     * j10_ would run before j2_. Each method goes on from the state the one before left.
     */
    @Test
    public void j1_splashWithVersionThenTermsWhoseViewGoesToThePlatform() throws Exception {
        Vector<String> platform = new Vector<>();
        // MicroEmulator reports a platform request as a message; the listener keeps their texts.
        org.microemu.app.ui.Message.addListener((level, title, text, thrown) -> platform.add(text));
        startApp();
        waitFor(SplashCanvas.class);
        assertEquals("1.0.0", CYahooMailClient.appVersion);
        TermsScreen terms = waitFor(TermsScreen.class);
        assertTrue(text(terms).contains("http://files.example/terms/"));

        choose(terms, "KCmdViewTerms");
        for (int i = 0; i < 100 && platform.isEmpty(); i++)
            Thread.sleep(50);
        // The whole list is compared, so exactly one request was made.
        assertEquals("[MIDlet requests that the device handle the following URL: http://files.example/terms/]",
                platform.toString());
        // Viewing the terms leaves the terms screen up.
        assertSame(terms, current());
    }

    @Test
    public void j2_acceptThenSignInWithRememberMeShowsTheFolders() throws Exception {
        choose((TermsScreen) current(), "KCmdAccept");
        waitForMessage("KTextKeyboardNotice");
        LoginForm form = client.loginForm;
        // Remember me is off by default; select turns it on.
        assertFalse(form.rememberMeBox.checked);
        form.rememberMeBox.select();
        FolderListScreen folders = signIn();
        waitForText("Inbox");
        assertEquals("alice@mail.example", client.getStatus());
        assertEquals(6, inbox().count);
        // Accepting the terms and remembering the sign-in each leave a record store.
        assertTrue(RecordStoreQueue.storeExists("mail_tos"));
        assertTrue(RecordStoreQueue.storeExists("mail_login"));
        assertSame(folders, current());
    }

    @Test
    public void j3_checkMailRefreshesCountsAndNewMailShowsTheIcon() throws Exception {
        FolderListScreen folders = (FolderListScreen) current();
        deliver("First news", "hi");
        press(folders, Canvas.KEY_NUM1);
        awaitInboxCount(7);
        assertSame(folders, current());

        // key 1 inside the open Inbox: more mail than before shows the mail icon
        folders.focusItem(CYahooMailClient.inboxIndex);
        inbox().activate();
        MailListScreen list = waitFor(MailListScreen.class);
        assertFalse(MailHeaderItem.showMailIcon);
        deliver("Second news", "hi");
        press(list, Canvas.KEY_NUM1);
        for (int i = 0; i < 100 && !MailHeaderItem.showMailIcon; i++)
            Thread.sleep(50);
        assertTrue(MailHeaderItem.showMailIcon);
        choose(waitForText(MailListScreen.class, "Second news"), "KCmdBack");
        waitFor(FolderListScreen.class);
    }

    @Test
    public void j4_cancelStopsTheRunningRequestAndSaysSo() throws Exception {
        FolderListScreen folders = waitFor(FolderListScreen.class);
        // A 3 s delay keeps the request running while Cancel is chosen; reset in finally so later
        // tests are not slowed.
        Servers.rpcDelay = 3000;
        try {
            press(folders, Canvas.KEY_NUM1);
            ConfirmDialog progress = waitForMessage("KTextCheckingMail");
            choose(progress, "KCmdCancel");
            waitForMessage("KTextCancelling");
            waitForMessage("KTextUserCancel");
        } finally {
            Servers.rpcDelay = 0;
        }
        // a later request, with no progress screen (the timer's check), is not cancelled too
        deliver("After the cancel", "hi");
        // runRefresh stands for the timer's check. Nine is 7 from j3, plus "Second news" and this
        // one: the cancelled check lost nothing.
        folders.runRefresh();
        awaitInboxCount(9);
    }

    @Test
    public void j4b_cancelOfARequestThatEndsInAServerErrorLeavesTheNextCheckAlone() throws Exception {
        FolderListScreen folders = client.folderScreen;
        client.showScreen(folders, true);
        // "Yonder" already exists, so creating "yonder" is refused even though only the case
        // differs.
        rpc("CreateFolder", "name", "Yonder");
        Servers.rpcDelay = 3000;
        try {
            choose(folders, "KCmdCreateFolder");
            FolderJobsTest.submitName("yonder", "KCmdCreate");
            choose(waitForMessage("KTextCreatingFolder"), "KCmdCancel");
            // The server's refusal still shows after the cancel.
            dismiss(waitForMessage("KTextFolderExist"));
        } finally {
            Servers.rpcDelay = 0;
        }
        // The name form stays open after the refusal.
        choose(waitFor(FolderNameForm.class), "KCmdCancel");
        deliver("After the error", "hi");
        folders.runRefresh();
        awaitInboxCount(10);
    }

    @Test
    public void j5_expiredSessionSignsInAgainAndRerunsTheCommand() throws Exception {
        FolderListScreen folders = client.folderScreen;
        client.showScreen(folders, true);
        String cookie = client.cookie;
        deliver("After expiry", "hi");
        // The server forgets the session; the check must sign in again by itself.
        Servers.login.expire();
        press(folders, Canvas.KEY_NUM1);
        awaitInboxCount(11);
        assertNotEquals(cookie, client.cookie);
        assertEquals(1, client.threadMode);
        assertSame(folders, waitFor(FolderListScreen.class));
    }

    @Test
    public void j5b_timerCheckAfterTheServerForgotTheSessionSignsInChecksAndGoesOn() throws Exception {
        FolderListScreen folders = client.folderScreen;
        choose(folders, "KCmdSettings");  // a command given earlier, not to run again
        choose(waitFor(SettingsScreen.class), "KCmdBack");
        waitFor(FolderListScreen.class);
        String cookie = client.cookie;
        deliver("While away", "hi");
        Servers.login.expire();
        folders.runRefresh();
        awaitInboxCount(12);
        assertNotEquals(cookie, client.cookie);
        // The folder screen stays up: the settings screen is not reopened.
        assertSame(folders, current());

        // The new session serves both the next timer check and one by hand.
        deliver("Next tick", "hi");
        folders.runRefresh();
        awaitInboxCount(13);
        deliver("Checked by hand", "hi");
        press(folders, Canvas.KEY_NUM1);
        awaitInboxCount(14);
        assertSame(folders, current());
    }

    @Test
    public void j6_signOutKeepsTheRememberedLoginAndTheNextSignInNeedsNoPassword() throws Exception {
        choose(client.folderScreen, "KCmdSignOut");
        LoginForm form = waitFor(LoginForm.class);
        assertFalse(client.isLoggedIn);
        assertEquals("alice", form.usernameField.getText());
        assertEquals("***********", form.passwordField.getText());

        // the stored login is used as it is: same cookies, no sign-in request
        String cookie = client.cookie;
        choose(form, "KCmdSignIn");
        waitFor(FolderListScreen.class);
        assertTrue(client.isLoggedIn);
        assertEquals(cookie, client.cookie);
    }

    @Test
    public void j6b_rememberMeSetAgainAfterASignOutWithoutItIsKeptForTheNextStart() throws Exception {
        LoginForm form = client.loginForm;
        choose(client.folderScreen, "KCmdSignOut");
        // Remember me is still set from j2, so this select clears it, and the sign-out after it
        // leaves the form empty.
        waitFor(LoginForm.class).rememberMeBox.select();
        choose(form, "KCmdSignIn");
        choose(waitFor(FolderListScreen.class), "KCmdSignOut");
        waitFor(LoginForm.class);
        assertEquals("", form.usernameField.getText());
        form.rememberMeBox.select();
        // Remember me set again, with a full sign-in this time.
        submitLogin(form, "alice", "wonderland7");
        waitFor(FolderListScreen.class);
        AccountState.userName = AccountState.password = null;  // the next start's fresh VM reads them from the store
        LoginForm next = new LoginForm(client);
        assertTrue(next.rememberMeBox.checked);
        assertEquals("alice", next.usernameField.getText());
    }

    @Test
    public void j7_exitAsksAndWaitsForTheMailboxWriteAndTheNextStartFindsTheStoredLogin() throws Exception {
        CYahooMailClient first = client;
        choose(client.folderScreen, "KCmdExit");
        ConfirmDialog confirm = waitForMessage("KTextExitConfirmation");
        // While the mailbox write is marked running, Yes does not return, so it runs on its own
        // thread.
        first.loginForm.updatingMailbox = true;
        Thread yes = new Thread(() -> choose(confirm, "KCmdYes"));
        yes.start();
        waitForMessage("KTextExit");
        Thread.sleep(300);
        // Still blocked 300 ms after the exit message.
        assertTrue(yes.isAlive());
        first.loginForm.updatingMailbox = false;
        // Clearing the flag lets the exit go on; the join gives it up to 5 s.
        yes.join(5000);

        // destroyed: MicroEmulator shows its launcher in the MIDlet's place
        for (int i = 0; i < 100 && !(launcherScreen() instanceof javax.microedition.lcdui.List); i++)
            Thread.sleep(50);
        assertTrue(launcherScreen() instanceof javax.microedition.lcdui.List);

        // The next start, read through the code a start runs (a second start in this JVM would
        // find the statics of the first, as a phone's fresh VM would not): Terms accepted, the
        // sign-in form filled in with remember me set, and the stored login matching it.
        assertTrue(new TermsScreen(first).isAccepted());
        LoginForm form = new LoginForm(first);
        assertTrue(form.rememberMeBox.checked);
        assertEquals("alice", form.usernameField.getText());
        // stored[1] must be the session's cookie and stored[3] its app id from before the exit.
        String[] stored = MailCache.loadLogin(form.usernameField.getText(), form.passwordField.getText());
        assertEquals(first.cookie, stored[1]);
        assertEquals(first.appId, stored[3]);
    }

    /** What MicroEmulator's launcher MIDlet shows, once the suite is destroyed. */
    private static Displayable launcherScreen() throws Exception {
        // The launcher is a private static of Common, read by reflection; null leaves nothing to
        // show.
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("launcher");
        f.setAccessible(true);
        Object launcher = f.get(null);
        return launcher == null ? null : javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) launcher).getCurrent();
    }
}
