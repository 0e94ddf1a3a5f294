package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import main.CYahooMailClient;

/** The first start on a phone that does not give its locale (microedition.locale unset): English. */
public class FirstStartTest extends AppHarness {
    @Test
    public void noPhoneLocaleStartsInEnglish() throws Exception {
        startWithoutLocale();
        waitFor(TermsScreen.class);
        assertEquals("en_US", CYahooMailClient.locale);
        assertEquals("Accept", Localizer.getText("KCmdAccept"));
        acceptTerms();
    }

    /** As AppHarness.startApp, but the phone's locale property stays unset. */
    private static synchronized void startWithoutLocale() throws Exception {
        stubs.Servers.start(System.getProperty("stubs.dir", "stubs"));
        System.clearProperty("microedition.locale");
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", System.getProperty("suite.jad", "target/CYahooMailClient.jad"), "main.CYahooMailClient" }));
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 300 && (CYahooMailClient.instance == null || CYahooMailClient.display == null); i++)
            Thread.sleep(50);
        client = CYahooMailClient.instance;
        if (client == null)
            fail("the MIDlet did not start");
    }
}
