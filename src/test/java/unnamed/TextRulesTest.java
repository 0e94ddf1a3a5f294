/*
 * Checks two rules the mail client applies to message text after signing in: how the HTML part of
 * a GetMessage answer becomes plain text, and how dates are formatted for the language set in
 * SettingsScreen. htmlPart wraps a fragment in a one-part JSON answer and reads back the text the
 * client keeps. The helpers at and today build local-time instants for the date checks. The date
 * test swaps the static language fields and restores them in finally, because they are shared
 * state that later tests in the same JVM read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

import main.CYahooMailClient;

/** The rules a message's text rests on: HTML parts turned into text, and the date formats of the languages. */
public class TextRulesTest extends AppHarness {
    /** The text the client keeps for an HTML part of a GetMessage answer. */
    static String htmlPart(String html) {
        // The fragment is pasted into the JSON string without escaping, so it must not hold a
        // double quote or a lone backslash; a JSON escape such as \\n in the Java literal reaches
        // the client as a real newline.
        String json = "{\"result\":{\"total\":1,\"message\":[{\"from\":{\"email\":\"a@example.com\",\"name\":null},\"subject\":\"s\","
                + "\"to\":[],\"replyto\":[],\"cc\":[],\"bcc\":[],\"part\":[{\"partId\":\"1\",\"type\":\"text\",\"subtype\":\"html\","
                + "\"typeParams\":\"\",\"disposition\":\"inline\",\"dispParams\":\"\",\"encoding\":\"\",\"filename\":\"\",\"size\":1,"
                + "\"contentId\":\"\",\"isTruncated\":false,\"hasBlockedImages\":false,\"text\":\"" + html + "\"}]}]}}";
        MailListItem message = new MailListItem("1_00000000000000000001_X", 0, "s");
        client.parseMessageDetail(json.getBytes(), message);
        return message.parts[0].text;
    }

    static long at(int year, int month, int day, int hour, int minute) {
        // clear() zeroes the seconds and milliseconds so the instant falls exactly on the minute.
        // Months are zero-based, so at(2010, 0, 4, 0, 5) is 4 January 2010 at 00:05 in the default
        // time zone.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTime().getTime();
    }

    /**
     * Gives a time on the current date; the expectations below show that formatDate(t, true,
     * false) prints only the time for today and only the date for an earlier day.
     */
    static long today(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        return at(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), hour, minute);
    }

    @Test
    public void turnsHtmlIntoText() throws Exception {
        signIn();
        assertEquals("Shall we meet at noon?\nCarol", htmlPart("<p>Shall we meet at <b>noon</b>?<br>Carol</p>"));
        // The JSON \n becomes a newline in the HTML, which is folded into a space like other HTML
        // whitespace, while the <br> above gave a line break.
        assertEquals("two lines joined by a space", htmlPart("two lines\\njoined by a space"));
        assertEquals("Tea & biscuits < 5 \u0152 \u00d8", htmlPart("Tea &amp; biscuits &lt; 5 &#338; &Oslash;"));
        // An unknown entity such as &b; stays as written, while &amp; next to it is still decoded.
        assertEquals("a&b; & c", htmlPart("a&b; &amp; c"));
    }

    @Test
    public void formatsDatesPerLanguage() throws Exception {
        signIn();
        // Saved so that the finally block can put back whatever language the harness had set.
        String tag = SettingsScreen.languageTag, value = SettingsScreen.languageValue;
        try {
            // en_US: month/day/2-digit year, 12-hour clock without leading zero
            SettingsScreen.languageTag = "MFF/FFF:";
            SettingsScreen.languageValue = "(ee), (mmmm) (d), (yyyy) (h):(mm) (a)";
            assertEquals("1/4/10 12:05 AM", CYahooMailClient.formatDate(at(2010, 0, 4, 0, 5), false, true));
            assertEquals("1/4/10", CYahooMailClient.formatDate(at(2010, 0, 4, 13, 7), true, false));
            assertEquals("12:05 AM", CYahooMailClient.formatDate(today(0, 5), true, false));
            assertEquals("1:07 PM", CYahooMailClient.formatDate(today(13, 7), true, false));
            assertEquals("12:30 PM", CYahooMailClient.formatDate(today(12, 30), true, false));
            assertEquals("Mon, Jan 4, 2010 12:05 AM", CYahooMailClient.formatDatePattern(at(2010, 0, 4, 0, 5)));
            assertEquals("Sun, Dec 12, 2010 12:59 PM", CYahooMailClient.formatDatePattern(at(2010, 11, 12, 12, 59)));
            // de_DE: day.month.year with zeros, 24-hour clock with zeros
            SettingsScreen.languageTag = "LTT.FTT:";
            SettingsScreen.languageValue = "(ee), (d). (mmmm) (yyyy) (hh):(mm)";
            assertEquals("04.01.2010 00:05", CYahooMailClient.formatDate(at(2010, 0, 4, 0, 5), false, true));
            assertEquals("09:07", CYahooMailClient.formatDate(today(9, 7), true, false));
            assertEquals("Mon, 4. Jan 2010 00:05", CYahooMailClient.formatDatePattern(at(2010, 0, 4, 0, 5)));
        } finally {
            SettingsScreen.languageTag = tag;
            SettingsScreen.languageValue = value;
        }
    }
}
