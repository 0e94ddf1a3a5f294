package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J9/J29: paging on the multi-select screen past a page the phone already holds. */
public class InboxPagingTest extends AppHarness {

    /** A page shown from the phone's own list needs no reply; moving down again still loads the next one. */
    @Test
    public void loadsOnAfterAPageHeldOnThePhone() throws Exception {
        startApp();
        for (int i = 1; i <= 80; i++)
            deliver("Bulk " + i, "Message " + i);
        rpc("CreateFolder", "name", "Pages");
        // All 80 delivered messages go to Pages: three full pages of 25 and a fourth of 5.
        PagingTest.moveOnServer(80, "Pages");
        signIn();

        // three pages loaded on the list screen, then its first message read: the first page is current again
        MailListScreen list = openFolder("Pages");
        waitRows(list, 25);
        // Key -2 from near the end of the rows loads the next page, giving 25, 50, then 75 rows.
        list.focusItem(23);
        press(list, -2);
        waitRows(list, 50);
        list.focusItem(48);
        press(list, -2);
        waitRows(list, 75);
        MessageForm form = openMessage(list, (String) serverMessages("Pages").get(0).get("subject"));
        readAndShown(form);
        choose(form, "KCmdBack");

        InboxScreen multi = MultiSelectTest.multi(waitFor(MailListScreen.class));
        waitRows(multi, 75);
        multi.focusItem(73);
        press(multi, -2); // the second page is on the phone: shown without a request
        // No request was made, so the row count stays 75.
        assertEquals(75, rows(multi));
        multi.focusItem(74);
        press(multi, -2); // the fourth page comes from the server
        waitRows(multi, 80);
    }
}
