package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.CYahooMailClient;

/** J4 sign-up, J36/J37 settings and language, J39 problem report, J38 help, J40 about, J35 web search. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends AppHarness {

    @Test
    public void j04_signUpHandsTheSmsToThePhone() throws Exception {
        LoginForm form = acceptTerms();
        // Counted first, so nextPlatformUrl picks the URL handed over after this point.
        int urls = platformUrls.size();
        fire(form, 4);
        ItemCanvas ask = waitForText("\"REG\" to 92466");
        choose(ask, "KCmdYes");
        assertEquals("sms:92466?body=REG", nextPlatformUrl(urls));
        waitFor(LoginForm.class);
    }

    /** Check interval, vibrate, volume, language and capture log: stored, and read back by the next start. */
    @Test
    public void j36_settingsAreStoredAndAppliedOnTheNextStart() throws Exception {
        FolderListScreen folders = signIn();
        choose(folders, "KCmdSettings");
        SettingsScreen settings = waitFor(SettingsScreen.class);
        // 30 minutes is the 1800000 ms asserted below (30 × 60000).
        for (int i = 0; i < 3; i++)
            fire(settings, 0);  // every 30 minutes
        fire(settings, 1);      // vibrate off
        fire(settings, 2);      // volume 5
        fire(settings, 4);      // capture log on
        // Opened last, since it leaves the settings screen for the language list.
        fire(settings, 3);      // the language list
        SelectionScreen languages = waitFor(SelectionScreen.class);
        assertTrue(text(languages).contains("Deutschland - Deutsch"));
        // Row 1 is stored as de_DE, read back below.
        languages.focusItem(1);
        choose(languages, "KTextSelect");
        choose(waitFor(SettingsScreen.class), "KCmdSaveAttachment");
        dismiss(waitForMessage("KTextChangeLanguagePrompt"));
        assertEquals(1800000, CYahooMailClient.refreshInterval);

        // the next start: defaults, then what start-up reads from the record store
        CYahooMailClient.refreshInterval = 300000;
        CYahooMailClient.notifyCount = 0;
        CYahooMailClient.notificationVolume = 4;
        CYahooMailClient.logMode = 1;
        new SettingsScreen(client).applySettings();
        assertEquals(1800000, CYahooMailClient.refreshInterval);
        assertEquals(1, CYahooMailClient.notifyCount);
        assertEquals(5, CYahooMailClient.notificationVolume);
        assertEquals(0, CYahooMailClient.logMode);
        RecordStoreQueue stored = RecordStoreQueue.open("mail_locale", false);
        assertEquals("de_DE", stored.readInput().readUTF());
        stored.close();
    }

    /** Sent with the capture log when asked (log switched on above), without it otherwise; the locale in intl. */
    @Test
    public void j39_reportsAProblemWithAndWithoutTheLog() throws Exception {
        FolderListScreen folders = signIn();
        // Checking mail puts an [HTTP] line into the capture log, which the report sent with the
        // log must contain.
        choose(folders, "KCmdCheckMail");  // HTTP for the log
        waitFor(FolderListScreen.class);
        Thread.sleep(500);                  // the list is shown twice for one check
        for (boolean withLog : new boolean[] {true, false}) {
            int before = stubs.Servers.feedback.size();
            choose(folders, "KReportProblem");
            ReportProblemScreen report = waitFor(ReportProblemScreen.class);
            report.messageField.setText("Can't open <mail> & \"more\"");
            report.logField.checked = withLog;
            choose(report, "KCmdSend");
            dismiss(waitForMessage("KTextThankyouFeedback"));
            // The entry counted before is this report: its query, then the log text.
            String[] sent = stubs.Servers.feedback.get(before);
            Map<String, String> q = query(sent[0]);
            // The entities carry no semicolon; the apostrophe becomes &#039.
            assertEquals("Can&#039t open &ltmail&gt &amp &quotmore&quot", q.get("r"));
            // de_DE and the log switched on come from j36, which the name order runs earlier.
            assertEquals("de_DE", q.get("intl"));
            assertEquals(withLog, sent[1].contains("[HTTP]"));
            assertEquals(!withLog, sent[1].equals("No data provided"));
        }
        // Sending with nothing typed is refused, and the form stays shown.
        choose(folders, "KReportProblem");
        choose(waitFor(ReportProblemScreen.class), "KCmdSend");
        dismiss(waitForMessage("KReportEmpty"));
        choose(waitFor(ReportProblemScreen.class), "KCmdBack");
    }

    /** Topics, sections and their text from AllHelp; the last entry of a list hands the help URL to the platform. */
    @Test
    public void j38_helpTopicsAndTheHelpPages() throws Exception {
        FolderListScreen folders = signIn();
        choose(folders, "KCmdHelp");
        HelpScreen help = waitFor(HelpScreen.class);
        assertTrue(text(help).contains("Getting started"));
        choose(help, "KCmdOpen");
        assertTrue(text(help).contains("Reading mail"));
        help.focusItem(1);
        choose(help, "KCmdOpen");
        assertTrue(text(help).contains("Use Reply, Reply all or Forward from the menu."));
        choose(help, "KCmdBack");
        // Back returns to the topic list with the opened topic still focused.
        assertEquals(1, help.getFocusIndex());
        help.focusItem(help.items.size - 1);
        int urls = platformUrls.size();
        choose(help, "KCmdOpen");
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        // The KHelp text is the URL handed over.
        assertEquals(Localizer.getText("KHelp"), nextPlatformUrl(urls));
        choose(help, "KCmdBack");
        choose(help, "KCmdBack");
        waitFor(FolderListScreen.class);
    }

    /** Chosen in the open menu with the select key, as a person does: still on show once the queued events have run. */
    @Test
    public void j40_aboutShowsTheNameAndVersion() throws Exception {
        FolderListScreen folders = signIn();
        press(folders, -6);
        CommandMenu menu = waitFor(CommandMenu.class);
        // Walks the selection down to the About row.
        while (menu.commands.get(menu.selectedIndex) != client.aboutCommand)
            menu.selectedIndex++;
        CYahooMailClient.display.callSerially(() -> menu.keyPressed(-5)); // on the event thread, as the phone delivers it
        Alert about = waitFor(Alert.class);
        Thread.sleep(500);
        java.util.concurrent.CountDownLatch events = new java.util.concurrent.CountDownLatch(1);
        // Runs after every event queued before it, so once it has run the About alert has outlived
        // them.
        CYahooMailClient.display.callSerially(events::countDown);
        events.await();
        assertEquals(about, current());
        assertEquals(client.getAppProperty("MIDlet-Name") + " 1.0.0", about.getString());
        CYahooMailClient.display.setCurrent(folders);
    }

    @Test
    public void j35_webSearchHandsTheSearchUrlToThePlatform() throws Exception {
        FolderListScreen folders = signIn();
        choose(folders, "KCmdSearchWeb");
        WebSearchScreen search = waitFor(WebSearchScreen.class);
        int urls = platformUrls.size();
        choose(search, "KCmdSearch");
        // With no text entered, search asks nothing and hands over no URL.
        assertFalse(current() instanceof ConfirmDialog);
        ((TextInputItem) search.items.head.item).setText("tea & cake");
        choose(search, "KCmdSearch");
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        // Spaces become + and & becomes %26 in the query.
        assertEquals("http://m.yahoo.com/w/search?p=tea+%26+cake&.tsrc=yahoo&.sep=mail_J2ME", nextPlatformUrl(urls));
        choose(waitFor(WebSearchScreen.class), "KCmdBack");
        waitFor(FolderListScreen.class);
    }

    /** A menu longer than the screen: a drag scrolls it to its last row; a tap on the footer is its softkey, not a row scrolled away under it. */
    @Test
    public void j41_theMenuScrollsByDragAndItsFooterIsTheSoftkeys() throws Exception {
        signIn();
        MailListScreen list = openFolder("Inbox");
        MessageForm form = openMessage(list, "Hello");
        readAndShown(form);
        press(form, -6);
        CommandMenu menu = waitFor(CommandMenu.class);
        // A row is the font height plus 2; the rows end above the softkey footer and span 80% of
        // the height. With h 320 and a 16-pixel font: row 18, bottom 300, top 44.
        int row = TextFonts.fontPlain.font.getHeight() + 2, w = menu.getWidth(), h = menu.getHeight();
        int bottom = h - row - 2, top = bottom - h * 8 / 10, last = menu.commands.size - 1;
        // The menu must outgrow its area, or no drag could scroll it.
        assertTrue(menu.commands.size * row > h * 8 / 10);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(w, h);
        menu.paint(screen.getGraphics());
        // A tap on the footer's right half runs Cancel and leaves the selection at row 0.
        menu.pointerPressed(w / 2 + 4, h - 4);  // Cancel
        menu.pointerReleased(w / 2 + 4, h - 4);
        assertEquals(0, menu.selectedIndex);
        waitFor(MessageForm.class);

        press(form, -6);
        menu = waitFor(CommandMenu.class);
        menu.paint(screen.getGraphics());
        menu.pointerPressed(20, top + row / 2);
        // Dragging up by two rows scrolls the list to its end.
        menu.pointerDragged(20, top + row / 2 - 2 * row);
        menu.pointerReleased(20, top + row / 2 - 2 * row);
        menu.paint(screen.getGraphics());
        menu.pointerPressed(20, bottom - row / 2);
        // The bottom row is now the last command.
        assertEquals(last, menu.selectedIndex);
        menu.keyPressed(-7);
        choose(waitFor(MessageForm.class), "KCmdBack");
        choose(waitFor(MailListScreen.class), "KCmdBack");
        waitFor(FolderListScreen.class);
    }

    /** A shortcut key pressed in the open menu runs its row as Select does: the menu closes and the command runs (a flag on a phone draft). */
    @Test
    public void j42_aShortcutKeyInTheMenuRunsItsRow() throws Exception {
        ComposeScreen compose = compose();
        type(compose, "KTextTo", "dave@example.net");
        type(compose, "KTextSubject", "Flag me");
        choose(compose, "KCmdSaveLocal");
        dismiss(waitForMessage("KTextMessageSaved"));
        MailListScreen list = openFolder("@Mobile@Draft@");
        list.focusItem(row(list, "Flag me"));
        MailListItem draft = (MailListItem) list.getFocusedItem();
        press(list, -6);
        waitFor(CommandMenu.class).keyPressed('*');
        assertEquals(list, waitFor(MailListScreen.class));
        // The flag is set later; this waits up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !draft.flags.flagged; i++)
            Thread.sleep(50);
        assertTrue(draft.flags.flagged);
        choose(list, "KCmdBack");
        waitFor(FolderListScreen.class);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String kv : raw.split("&")) {
            // Splits at the first '='; a pair without one throws. Values are decoded as UTF-8.
            int i = kv.indexOf('=');
            m.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), java.nio.charset.StandardCharsets.UTF_8));
        }
        return m;
    }

}
