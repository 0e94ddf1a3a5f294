package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Helpers for the mail jobs' tests: folders and messages opened as a person does, the server's state read back. */
public abstract class MailTestBase extends AppHarness {

    /** As AppHarness's, but reads no dialog (a progress dialog's animation holds a timer the harness can't read). */
    protected static javax.microedition.lcdui.Displayable waitForText(String piece) throws Exception {
        for (int i = 0; i < 400; i++) {
            javax.microedition.lcdui.Displayable shown = current();
            if (shown instanceof ItemCanvas && !(shown instanceof ConfirmDialog) && text((ItemCanvas) shown).contains(piece))
                return shown;
            Thread.sleep(50);
        }
        throw new AssertionError("expected \"" + piece + "\" on screen, but it shows " + current()
                + (current() instanceof ConfirmDialog ? "" : ": " + text((ItemCanvas) current())));
    }

    /** Runs one JSON-RPC method on the replacement server's mailbox, as the server would for the client. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> rpc(String method, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            params.put((String) keyValues[i], keyValues[i + 1]);
        return (Map<String, Object>) stubs.Servers.mail.call(method, params, new String[2], null).get("result");
    }

    /** The server's message infos of a folder, newest first. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> serverMessages(String fid) {
        return (List<Map<String, Object>>) rpc("ListMessages", "fid", fid, "startInfo", 0, "numInfo", 1000).get("messageInfo");
    }

    /** The server's flags of the message with this subject in the folder, or null when it is not there. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> serverFlags(String fid, String subject) {
        for (Map<String, Object> m : serverMessages(fid))
            if (subject.equals(m.get("subject")))
                return (Map<String, Object>) m.get("flags");
        return null;
    }

    /** Delivers a message to alice's Inbox on the server (a SendMessage to herself). */
    static void deliver(String subject, String text) {
        Map<String, Object> to = new HashMap<>();
        to.put("email", "alice@mail.example");
        List<Object> toList = new ArrayList<>();
        toList.add(to);
        Map<String, Object> body = new HashMap<>();
        body.put("text", text);
        Map<String, Object> message = new HashMap<>();
        message.put("subject", subject);
        message.put("to", toList);
        message.put("simplebody", body);
        rpc("SendMessage", "message", message);
    }

    /** From the folder list: focuses the folder of this id and opens it with the select key. */
    static MailListScreen openFolder(String fid) throws Exception {
        FolderListScreen folders = waitFor(FolderListScreen.class);
        folders.focusItem(folderIndex(fid));
        press(folders, -5);
        for (int i = 0; i < 400 && !(current() instanceof MailListScreen && ((MailListScreen) current()).currentFolder != null
                && fid.equals(((MailListScreen) current()).currentFolder.info.folder.folderId)); i++)
            Thread.sleep(50);
        return waitFor(MailListScreen.class);
    }

    static int folderIndex(String fid) {
        FolderNode[] children = client.folderList.children;
        for (int i = 0; i < children.length; i++)
            if (fid.equals(children[i].info.folder.folderId))
                return i;
        throw new AssertionError("no folder " + fid);
    }

    /** Index of the row whose message has this subject on a list screen. */
    static int row(ItemCanvas list, String subject) throws Exception {
        int i = 0;
        for (ListNode n = list.items.head; n != null; n = n.next, i++)
            if (n.item instanceof MailListItem && subject.equals(((MailListItem) n.item).subject))
                return i;
        throw new AssertionError("no row \"" + subject + "\" on " + list + ": " + text(list) + " shown: " + current());
    }

    /** Focuses the row of this subject, once the list is on show, and opens it with the select key. */
    static void openRow(ItemCanvas list, String subject) throws Exception {
        for (int i = 0; i < 100 && current() != list; i++)
            Thread.sleep(50);
        list.focusItem(row(list, subject));
        press(list, -5);
    }

    static MessageForm openMessage(ItemCanvas list, String subject) throws Exception {
        openRow(list, subject);
        waitForText(subject);
        return waitFor(MessageForm.class);
    }

    /** Waits until the screen on show is this one again and its text holds the piece. */
    static void waitForOn(ItemCanvas screen, String piece) throws Exception {
        waitForText(piece);
        if (current() != screen)
            throw new AssertionError("expected " + screen.getClass().getSimpleName() + ", shown " + current());
    }

    /** Waits until the opened message is marked read (the mark-read answer handled) and its form is on show again. */
    static void readAndShown(MessageForm form) throws Exception {
        for (int i = 0; i < 100 && !(client.getCurrentMessage().flags.read && current() == form); i++)
            Thread.sleep(50);
        Thread.sleep(200);
    }

    /** Waits for the notice holding this piece and closes it with the select key, as a person does. */
    static void notice(String piece) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (current() instanceof ConfirmDialog) {
                ConfirmDialog dialog = (ConfirmDialog) current();
                for (ListNode n = dialog.items.head; n != null; n = n.next)
                    if (n.item instanceof TextItem && ((TextItem) n.item).text.contains(piece)) {
                        press(dialog, -5);
                        for (int j = 0; j < 100 && current() == dialog; j++)
                            Thread.sleep(20);
                        return;
                    }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no notice \"" + piece + "\", shown " + current()
                + (current() instanceof ConfirmDialog ? ": " + ((TextItem) ((ConfirmDialog) current()).items.head.item).text : ""));
    }
}
