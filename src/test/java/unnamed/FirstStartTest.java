package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import main.CYahooMailClient;

/** The first start on a phone that does not give its locale (microedition.locale unset): English. */
public class FirstStartTest extends AppHarness {
    @Test
    public void noPhoneLocaleStartsInEnglish() throws Exception {
        // null leaves microedition.locale unset, so the client falls back to en_US.
        startApp(null);
        waitFor(TermsScreen.class);
        assertEquals("en_US", CYahooMailClient.locale);
        assertEquals("Accept", Localizer.getText("KCmdAccept"));
        acceptTerms();
    }
}
