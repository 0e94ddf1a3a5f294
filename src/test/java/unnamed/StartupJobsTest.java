package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What runs without a command, on a phone set to German with a newer version on offer: B3 the
 * language pack, B4 the update check, B5 the usage agent, B1 the periodic new-mail check, B6 the
 * record-store cache.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupJobsTest extends AppHarness {
    static {
        // The static block runs before any test of the class, so the locale and the offered
        // version are in place before startApp. Both stay set for the rest of the JVM.
        System.setProperty("microedition.locale", "de-DE");
        stubs.Servers.updateVersion = "1.1.0";
    }

    /** Downloaded at start, English where the pack has no key, kept in the record store for the next start. */
    @Test
    public void s1_languagePackDownloadedAtStart() throws Exception {
        startApp();
        waitFor(TermsScreen.class);
        // The pack's file name uses the locale with an underscore, de_DE.
        assertTrue(stubs.Servers.files.contains("bundle/text_de_DE.properties"));
        assertEquals("Posteingang", Localizer.getText("KTextInbox"));
        // A key the pack lacks falls back to the English text.
        assertEquals("Accept", Localizer.getText("KCmdAccept"));
        int asked = stubs.Servers.files.size();
        Localizer.init("de_DE");
        // A second init of the same language asks for no file, so the pack is read from the record
        // store.
        assertEquals(asked, stubs.Servers.files.size());
        assertEquals("Papierkorb", Localizer.getText("KTextTrash"));
    }

    @Test
    public void s2_newerVersionOffered() throws Exception {
        startApp();
        // Counted first, so nextPlatformUrl returns only a URL requested after this point.
        int urls = platformUrls.size();
        ItemCanvas offer = waitForText("1.1.0");
        choose(offer, "KCmdYes");
        assertEquals("http://files.example/langpacks/mail/Mail.jad", nextPlatformUrl(urls));
        assertTrue(stubs.Servers.files.contains("update.xml"));
    }

    @Test
    public void s3_usageReportReachesTheServer() throws Exception {
        startApp();
        // Polls for at most 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && stubs.Servers.usage.isEmpty(); i++)
            Thread.sleep(50);
        assertFalse(stubs.Servers.usage.isEmpty());
        assertTrue(stubs.Servers.usage.get(0), stubs.Servers.usage.get(0).contains("apiKey=CRASH_REPORTER_APP_ID version=1.0.0"));
    }

    /** Started by signing in; a check that finds more mail shows the mail icon. */
    @Test
    public void s4_periodicCheckFindsNewMail() throws Exception {
        // Remember me is set here; by name order, s5 runs after this test.
        acceptTerms().rememberMeBox.checked = true;
        FolderListScreen folders = signIn();
        assertTrue(text(folders).contains("Posteingang"));
        TimerTask check = scheduledCheck(folders);
        assertNotNull("no periodic check after signing in", check);

        deliver("Ping", "new");
        // The delivered mail must not show the icon before a check has run.
        assertFalse(MailHeaderItem.showMailIcon);
        // Run on this thread instead of waiting for the timer's period.
        check.run();
        for (int i = 0; i < 200 && (folders.busy || !MailHeaderItem.showMailIcon); i++)
            Thread.sleep(50);
        assertTrue(MailHeaderItem.showMailIcon);
        assertTrue(current() instanceof FolderListScreen);
    }

    /** Signed in again with "remember me": the folders come from the record store, not the server. */
    @Test
    public void s5_cachedFoldersOnTheNextSignIn() throws Exception {
        FolderListScreen folders = signIn();
        choose(folders, "KCmdSignOut");
        waitFor(LoginForm.class);
        rpc("CreateFolder", "name", "Zeta");
        folders = signIn();
        assertTrue(text(folders).contains("Posteingang"));
        // Zeta is missing because the folders came from the record store; Check Mail then asks the
        // server.
        assertFalse(text(folders).contains("Zeta"));
        choose(folders, "KCmdCheckMail");
        waitForText("Zeta");
    }

    /** The properties parser on a downloaded pack: comments, separators, escapes, continued lines, CRLF ends. */
    @Test
    public void s6_languagePackParsed() throws Exception {
        startApp();
        // init returns true once the pack has loaded.
        assertTrue(Localizer.init("fr_FR"));
        assertEquals("Bo\u00eete de r\u00e9ception", Localizer.getText("KTextInbox"));
        assertEquals("Envoy\u00e9s", Localizer.getText("KTextSent"));
        assertEquals("Corbeille", Localizer.getText("KTextTrash"));
        assertEquals("Brouillons en cours", Localizer.getText("KTextDraft"));
        assertEquals("Ce dossier existe\nd\u00e9j\u00e0", Localizer.getText("KTextFolderExist"));
        assertEquals("cl\u00e9 avec =", Localizer.getText("KText=Odd"));
        assertEquals("Ind\u00e9sirables et pub", Localizer.getText("KTextSpam"));
        assertEquals("Oui", Localizer.getText("KCmdYes"));
        assertEquals("Accept", Localizer.getText("KCmdAccept"));
        // A key missing from both the pack and English gives "???".
        assertEquals("???", Localizer.getText("KNoSuchKey"));
    }

    private static TimerTask scheduledCheck(FolderListScreen folders) throws Exception {
        Field timer = FolderListScreen.class.getDeclaredField("refreshTimer");
        Field task = FolderListScreen.class.getDeclaredField("refreshTask");
        timer.setAccessible(true);
        task.setAccessible(true);
        // Gives null when no timer is set, whatever refreshTask still holds.
        return timer.get(folders) == null ? null : (TimerTask) task.get(folders);
    }
}
