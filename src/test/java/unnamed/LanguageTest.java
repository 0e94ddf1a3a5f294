package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import main.CYahooMailClient;

/**
 * J1: with no saved language the phone's microedition.locale picks it; here German, whose pack
 * the client fetches from the files host at start.
 */
public class LanguageTest extends AppHarness {
    @Test
    public void thePhonesLocaleChoosesTheLanguage() throws Exception {
        System.setProperty("microedition.locale", "de-DE");
        startApp();
        waitFor(TermsScreen.class);
        // The hyphenated property value comes back with an underscore as the client's locale.
        assertEquals("de_DE", CYahooMailClient.locale);
        signIn();
        waitForText("Posteingang");
    }
}
