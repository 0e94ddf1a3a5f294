/*
 * Drives the multi-select screen of a signed-in client through its batch actions against the stub
 * servers, checking the notice each action shows and the flags the server then holds. A folder's
 * list is switched to an InboxScreen by multi, rows are ticked by check, and a command is chosen
 * from the screen's menu. The steps run in one test because each leaves the server changed for the
 * next: moved, spammed and deleted messages are gone from Inbox, and the Bulk and Trash folders
 * are reused later.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import main.CYahooMailClient;

/** J29: the multi-select screen's batch actions; none checked says so. */
public class MultiSelectTest extends AppHarness {
    /**
     * Opens the multi-select view of a folder's list and returns it once shown.
     */
    static InboxScreen multi(MailListScreen list) throws Exception {
        choose(list, "KCmdShowMultiple");
        return waitFor(InboxScreen.class);
    }

    /**
     * Fires the row of each subject, which ticks it; each action below ticks its rows again first.
     */
    static void check(InboxScreen screen, String... subjects) throws Exception {
        for (String subject : subjects)
            fire(screen, row(screen, subject));
    }

    @Test
    public void actsOnCheckedMessages() throws Exception {
        signIn();
        InboxScreen screen = multi(openFolder("Inbox"));

        // With nothing ticked, Delete only shows a notice and asks nothing.
        choose(screen, "KCmdDelete");
        notice("No message");

        check(screen, "Hello", "Holiday photo");
        choose(screen, "KCmdMarkRead");
        notice("2 messages marked as read");
        assertEquals(1, serverFlag("Inbox", "Hello", "isRead"));
        assertEquals(1, serverFlag("Inbox", "Holiday photo", "isRead"));
        assertTrue(text(screen).contains("Inbox (2/6)"));
        check(screen, "Hello", "Holiday photo");
        choose(screen, "KCmdMarkUnRead");
        notice("marked as unread");
        assertEquals(0, serverFlag("Inbox", "Hello", "isRead"));

        check(screen, "Hello", "Holiday photo");
        choose(screen, "KCmdAddFlag");
        notice("Flag");
        assertEquals(1, serverFlag("Inbox", "Holiday photo", "isFlagged"));
        check(screen, "Hello", "Holiday photo");
        choose(screen, "KCmdRemoveFlag");
        notice("Flag");
        assertEquals(0, serverFlag("Inbox", "Hello", "isFlagged"));

        check(screen, "Hello", "Holiday photo");
        choose(screen, "KCmdMove");
        MoveMessagesForm move = waitFor(MoveMessagesForm.class);
        moveTo(move, "Work");
        notice("2 messages moved");
        assertNotNull(serverFlags("Work", "Hello"));
        assertNotNull(serverFlags("Work", "Holiday photo"));
        // Moved messages leave the screen as well as the server's Inbox.
        assertTrue(text(screen), !text(screen).contains("Holiday photo"));

        check(screen, "Weekly offers", "Meeting notes");
        choose(screen, "KCmdMarkAsSpam");
        notice("2 messages marked as spam");
        assertEquals(1, serverFlag("%40B%40Bulk", "Weekly offers", "isSpam"));
        // The spam action takes the message out of Inbox as well as flagging it.
        assertNull(serverFlags("Inbox", "Meeting notes"));

        check(screen, "Re: Hello");
        choose(screen, "KCmdDelete");
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        notice("deleted");
        assertNotNull(serverFlags("Trash", "Re: Hello"));
        assertEquals(1, serverMessages("Inbox").size());

        choose(screen, "KCmdBack");
        choose(waitFor(MailListScreen.class), "KCmdBack");
        // Folder ids are used as the server names them, with @ percent-encoded.
        screen = multi(openFolder("%40B%40Bulk"));
        check(screen, "Weekly offers");
        choose(screen, "KCmdMarkNotSpam");
        notice("marked as not spam");
        assertEquals(0, serverFlag("Inbox", "Weekly offers", "isSpam"));

        choose(screen, "KCmdBack");
        choose(waitFor(MailListScreen.class), "KCmdBack");
        screen = multi(openFolder("Trash"));
        choose(screen, "KCmdEmpty");
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        notice("empt");
        assertEquals(0, serverMessages("Trash").size());

        // new ids are matched back by their suffix: one message gone from the server meanwhile is not counted
        screen = multi(openFolder("Inbox"));
        // Both rows are ticked, then one is moved away on the server, so the client's spam request
        // can match only one; the notice is singular.
        check(screen, "Lunch on Friday?", "Weekly offers");
        java.util.List<Object> gone = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> m : serverMessages("Inbox"))
            if ("Lunch on Friday?".equals(m.get("subject")))
                gone.add(m.get("mid"));
        rpc("MoveMessages", "sourceFid", "Inbox", "destinationFid", "Work", "mid", gone);
        choose(screen, "KCmdMarkAsSpam");
        notice("Message marked as spam.");
        assertEquals(1, serverFlag("%40B%40Bulk", "Weekly offers", "isSpam"));
        // Builds "subject=true," entries for the client's own spam folder, true when the message
        // id now starts with "4_".
        String spam = "";
        for (MailListItem m : client.folderList.children[CYahooMailClient.spamIndex].messages)
            spam += m.subject + "=" + m.messageId.startsWith("4_") + ",";
        // Weekly offers is listed first under its new id, and the message moved away meanwhile is
        // not listed.
        assertTrue(spam, spam.startsWith("Weekly offers=true,") && !spam.contains("Lunch"));
    }
}
