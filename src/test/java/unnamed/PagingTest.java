package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import main.CYahooMailClient;

/** J9/J11: 25 messages a page; the next page by the last rows, by drag, by Next page, and by Next message; the folder order. */
public class PagingTest extends AppHarness {
    /** Moves count of the newest Inbox messages on the server to the folder. */
    static void moveOnServer(int count, String fid) {
        List<Object> mids = new ArrayList<>();
        // The newest count messages; subList throws if the Inbox holds fewer.
        for (Map<String, Object> m : serverMessages("Inbox").subList(0, count))
            mids.add(m.get("mid"));
        rpc("MoveMessages", "sourceFid", "Inbox", "destinationFid", fid, "mid", mids);
    }

    @Test
    public void pagesThroughFolders() throws Exception {
        startApp();
        for (int i = 1; i <= 150; i++)
            deliver("Bulk " + i, "Message " + i);
        // Each move takes the newest 30 still in the Inbox, so each folder gets its own messages.
        moveOnServer(30, "Work");
        moveOnServer(30, "Family");
        moveOnServer(30, "Trash");
        // "apple" starts in lower case and must still sort before "Family", which shows the name
        // order ignores case.
        rpc("CreateFolder", "name", "apple");
        rpc("CreateFolder", "name", "Zebra");
        moveOnServer(30, "Zebra");
        signIn();

        // the folder order: system folders first (Chats second), then the others by name, ignoring case
        List<String> order = new ArrayList<>();
        for (FolderNode f : client.folderList.children)
            order.add(f.info.folder.folderId);
        assertEquals("[Inbox, %40C%40Chats, Sent, Draft, %40B%40Bulk, Trash, apple, Family, Work, Zebra]", order.toString());

        // Inbox, 36: Next message on the last of the first page fetches the second and opens its first message
        MailListScreen list = openFolder("Inbox");
        waitRows(list, 25);
        List<Map<String, Object>> inbox = serverMessages("Inbox");
        MessageForm form = openMessage(list, (String) inbox.get(24).get("subject"));
        readAndShown(form);
        choose(form, "KCmdNextMessage");
        waitForText(MessageForm.class, (String) inbox.get(25).get("subject"));
        // The position counts across both pages: index 25 is message 26 of the folder's 36.
        assertTrue(text(form), text(form).contains("26 of 36"));
        readAndShown(form);
        choose(form, "KCmdBack");
        // Back on the list, both pages stay loaded.
        waitRows(waitFor(MailListScreen.class), 36);
        choose(list, "KCmdBack");

        // Work, 32: moving down within the last rows loads the next page
        list = openFolder("Work");
        waitRows(list, 25);
        // Row 23 is the second to last of the 25 loaded, within the last rows.
        list.focusItem(23);
        press(list, -2);
        waitRows(list, 32);
        assertTrue(text(list).contains("Work"));
        choose(list, "KCmdBack");

        // Family, 30: the Next page command
        list = openFolder("Family");
        waitRows(list, 25);
        choose(list, "KCmdNextPage");
        waitRows(list, 30);
        choose(list, "KCmdBack");

        // Trash, 31: dragging to the bottom
        list = openFolder("Trash");
        waitRows(list, 25);
        Thread.sleep(300); // laid out on the screen
        final MailListScreen trash = list;
        CYahooMailClient.display.callSerially(() -> { // on the event thread, as the phone delivers them
            trash.pointerPressed(10, 200);
            // A drag of 5200 pixels up from y 200 carries the list to its bottom.
            trash.pointerDragged(10, -5000);
        });
        waitRows(list, 31);
        choose(list, "KCmdBack");

        // Zebra, 30: on the multi-select screen too, moving down within the last rows
        list = openFolder("Zebra");
        waitRows(list, 25);
        choose(list, "KCmdShowMultiple");
        InboxScreen multi = waitFor(InboxScreen.class);
        // The multi-select screen loads the next page by the same rule as the list.
        multi.focusItem(23);
        press(multi, -2);
        waitRows(multi, 30);
    }
}
