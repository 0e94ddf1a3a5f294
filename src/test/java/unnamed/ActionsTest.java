/*
 * Drives one signed-in session through each message action, from the Inbox, Trash and %40B%40Bulk
 * lists and from an opened message, checking the notice the app shows and then the stub server's
 * mailbox. Each action starts with a key press on a focused row or an open form, goes through
 * ConfirmDialog or MoveMessageForm where the app asks, and is then checked with serverFlags
 * lookups by folder id and subject. All steps run in one method and share the server's mailbox, so
 * a step that moves or deletes a message changes what the following steps find. Two polling
 * helpers wait out server changes and list refreshes that arrive after the notice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J24-J28: delete, move, read/unread, flag, spam/not spam, from the list and from the message. */
public class ActionsTest extends AppHarness {
    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), until the message with this subject in
     * folder fid has the flag equal to value; comparing through Integer.valueOf(value).equals also
     * covers a message or flag not there yet, and the closing assert fails the test if the value
     * never came.
     */
    static void waitServer(String fid, String subject, String flag, int value) throws Exception {
        for (int i = 0; i < 100; i++) {
            java.util.Map<String, Object> f = serverFlags(fid, subject);
            if (f != null && Integer.valueOf(value).equals(f.get(flag)))
                return;
            Thread.sleep(50);
        }
        assertEquals(value, serverFlags(fid, subject).get(flag));
    }

    /**
     * Waits up to about 5 s until no line of the list's text is the subject; the newline that
     * text() puts after each string keeps a longer line that merely starts with this subject from
     * counting.
     */
    static void waitGone(ItemCanvas list, String subject) throws Exception {
        for (int i = 0; i < 100 && text(list).contains(subject + "\n"); i++)
            Thread.sleep(50);
        assertFalse(text(list), text(list).contains(subject + "\n"));
    }

    @Test
    public void actsOnMessages() throws Exception {
        signIn();
        MailListScreen list = openFolder("Inbox");

        // J26 read/unread with '9' on the list
        list.focusItem(row(list, "Hello"));
        press(list, '9');
        notice("marked as read");
        assertEquals(1, serverFlags("Inbox", "Hello").get("isRead"));
        // The folder heading reads 3/6 once Hello is read and 4/6 again once it is unread.
        assertTrue(text(list).contains("Inbox (3/6)"));
        press(list, '9');
        notice("marked as unread");
        assertEquals(0, serverFlags("Inbox", "Hello").get("isRead"));
        assertTrue(text(list).contains("Inbox (4/6)"));

        // J27 flag/unflag with '*'
        list.focusItem(row(list, "Hello"));
        press(list, '*');
        notice("Flag added");
        assertEquals(1, serverFlags("Inbox", "Hello").get("isFlagged"));
        press(list, '*');
        notice("Flag removed");
        assertEquals(0, serverFlags("Inbox", "Hello").get("isFlagged"));

        // J25 move with '8': the folder picker, the message leaves the list and arrives in Work
        list.focusItem(row(list, "Lunch on Friday?"));
        press(list, '8');
        MoveMessageForm move = waitFor(MoveMessageForm.class);
        moveTo(move, "Work");
        notice("Message moved");
        assertNotNull(serverFlags("Work", "Lunch on Friday?"));
        waitGone(list, "Lunch on Friday?");

        // J24 delete with '3' to Trash
        list.focusItem(row(list, "Weekly offers"));
        press(list, '3');
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        notice("deleted");
        assertNotNull(serverFlags("Trash", "Weekly offers"));
        waitGone(list, "Weekly offers");

        // J28 spam from the message: flagged, then moved to Spam, once
        MessageForm form = openMessage(list, "Holiday photo");
        readAndShown(form);
        press(form, '7');
        // Spam from an open message moves it to folder %40B%40Bulk with isSpam 1, so the flag is
        // awaited there, not in the Inbox.
        waitServer("%40B%40Bulk", "Holiday photo", "isSpam", 1);
        notice("marked as spam");
        assertNull(serverFlags("Inbox", "Holiday photo"));
        waitGone(list, "Holiday photo");
        // The pause gives a repeated spam move time to reach the server before the folder's count
        // of 2 is checked.
        Thread.sleep(500);
        assertEquals(2, serverMessages("%40B%40Bulk").size());

        // J24 delete from the message
        form = openMessage(list, "Re: Hello");
        press(form, '3');
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        notice("Message deleted");
        assertNotNull(serverFlags("Trash", "Re: Hello"));
        waitGone(list, "Re: Hello");

        // J25 move from the message
        form = openMessage(list, "Meeting notes");
        readAndShown(form);
        press(form, '8');
        move = waitFor(MoveMessageForm.class);
        moveTo(move, "Family");
        notice("Message moved");
        assertNotNull(serverFlags("Family", "Meeting notes"));
        waitGone(waitFor(MailListScreen.class), "Meeting notes");
        // Back to the folder list, where openFolder starts from.
        choose(list, "KCmdBack");

        // J24 for good inside Trash
        list = openFolder("Trash");
        list.focusItem(row(list, "Old news"));
        press(list, '3');
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        notice("deleted");
        // Deleting inside Trash removes the message from the server, so this polls until its flags
        // lookup finds nothing.
        for (int i = 0; i < 100 && serverFlags("Trash", "Old news") != null; i++)
            Thread.sleep(50);
        assertNull(serverFlags("Trash", "Old news"));
        waitGone(list, "Old news");
        choose(list, "KCmdBack");

        // J28 not spam from the Spam list: back to the Inbox
        list = openFolder("%40B%40Bulk");
        list.focusItem(row(list, "You have won!"));
        press(list, '7');
        // Not spam sends the message back to the Inbox with isSpam 0 and takes it out of
        // %40B%40Bulk.
        waitServer("Inbox", "You have won!", "isSpam", 0);
        assertNull(serverFlags("%40B%40Bulk", "You have won!"));
        waitGone(list, "You have won!");
    }
}
