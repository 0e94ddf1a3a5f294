package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J34: search results with paging; a result opens and is acted on; no hits says so. */
public class SearchTest extends AppHarness {
    /**
     * Opens search from the folder list and waits up to 10 s (200 × 50 ms) for the results before
     * waitFor takes them.
     */
    static MessageListForm search(String query) throws Exception {
        choose(waitFor(FolderListScreen.class), "KTextSearchMail");
        SearchScreen form = waitFor(SearchScreen.class);
        form.queryField.setText(query);
        choose(form, "KCmdSearch");
        for (int i = 0; i < 200 && !(current() instanceof MessageListForm); i++)
            Thread.sleep(50);
        return waitFor(MessageListForm.class);
    }

    @Test
    public void searchesMail() throws Exception {
        startApp();
        for (int i = 1; i <= 30; i++)
            deliver("Bulk " + i, "Message " + i);
        signIn();

        MessageListForm results = search("bulk");
        // A page holds 25 hits.
        assertEquals(25, rows(results));
        // Moving down from row 23 loads the rest, 30 in all.
        results.focusItem(23);
        press(results, -2);
        waitRows(results, 30);

        // a result opens, and is acted on from the message
        openRow(results, "Bulk 7");
        MessageForm form = waitFor(MessageForm.class);
        waitForText(MessageForm.class, "Message 7");
        for (Object c : list(form.menuCommands)) // next/previous step through folders, not results
            assertTrue(!((javax.microedition.lcdui.Command) c).getLabel().equals(Localizer.getText("KCmdNextMessage")));
        press(form, '*');
        notice("Flag added");
        assertEquals(1, serverFlags("Inbox", "Bulk 7").get("isFlagged"));
        choose(form, "KCmdBack");
        waitFor(MessageListForm.class);

        // and from the results
        results.focusItem(row(results, "Bulk 9"));
        press(results, '3');
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        notice("deleted");
        assertNotNull(serverFlags("Trash", "Bulk 9"));
        // The deleted hit leaves the results: 30 less 1.
        assertEquals(29, rows(results));
        choose(results, "KCmdBack");
        choose(waitFor(SearchScreen.class), "KCmdBack");

        // no hits says so; the next search with hits offers the actions again
        results = search("nothing like this");
        assertTrue(text(results), text(results).contains(Localizer.getText("KTextNoSearchResult")));
        // Key -7 on the no-hits form goes back to the search screen.
        press(results, -7);
        choose(waitFor(SearchScreen.class), "KCmdBack");
        results = search("Holiday");
        assertEquals(1, rows(results));
        // With one hit, '3' deletes it without focusing it first.
        press(results, '3');
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        notice("deleted");
        assertNotNull(serverFlags("Trash", "Holiday photo"));
    }
}
