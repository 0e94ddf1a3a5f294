package unnamed;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** J11 after J24: once a message was deleted from its form, Next on the last loaded message still fetches the next page and opens its first message. */
public class NextAfterDeleteTest extends AppHarness {
    @Test
    public void nextFetchesAfterADelete() throws Exception {
        startApp();
        for (int i = 1; i <= 30; i++)
            deliver("Bulk " + i, "Message " + i);
        signIn();
        MailListScreen list = openFolder("Inbox");
        waitRows(list, 25);

        MessageForm form = openMessage(list, (String) serverMessages("Inbox").get(0).get("subject"));
        readAndShown(form);
        press(form, '3');
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        notice("deleted");
        // After the delete only 24 rows are loaded, so index 23 is the last one and Next must
        // fetch the second page.
        waitRows(waitFor(MailListScreen.class), 24);

        // Read again after the delete, so its indexes match the rows the client shows.
        List<Map<String, Object>> inbox = serverMessages("Inbox");
        form = openMessage(list, (String) inbox.get(23).get("subject"));
        readAndShown(form);
        choose(form, "KCmdNextMessage");
        waitForText(MessageForm.class, (String) inbox.get(24).get("subject"));
    }
}
