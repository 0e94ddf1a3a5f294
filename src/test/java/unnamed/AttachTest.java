/*
 * Tests attaching phone files to a new message, picking recipients from the address book, keeping
 * a saved draft's files on the phone until it is sent, and browsing an empty phone folder. A
 * class-level setup builds a folder tree on disk and registers it as the phone's file system, so
 * the FileBrowser screens list c/notes and c/empty. Each test starts from compose() on the shared
 * MIDlet, drives screens with commands, key presses and typed fields, and checks the outcome on
 * the stub server, through the recipient's Inbox copy or the Draft folder, and in the phone's
 * record stores.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** J18 attach a file from the phone, J19 pick recipients from the address book. */
public class AttachTest extends AppHarness {
    /**
     * Content of list.txt; the first test downloads the sent part and compares it byte for byte
     * with this array.
     */
    private static final byte[] LIST = "eggs\nflour\n".getBytes();

    /**
     * The phone's file system (JSR-75 under MicroEmulator): a folder on disk whose subfolders are the
     * roots, registered as MicroEmulator's --impl org.microemu.cldc.file.FileSystem does with fsRoot.
     */
    @BeforeClass
    public static void phoneFiles() throws Exception {
        // The process id in the folder name gives each test JVM its own tree under the temp
        // folder.
        File root = new File(System.getProperty("java.io.tmpdir"), "phone-fs-" + ProcessHandle.current().pid());
        // c is a root; notes holds the three files the tests pick and empty holds none, for
        // showsAnEmptyFolder.
        new File(root, "c/notes").mkdirs();
        new File(root, "c/empty").mkdirs();
        Files.write(new File(root, "c/notes/list.txt").toPath(), LIST);
        Files.write(new File(root, "c/notes/lake.jpg").toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2 });
        Files.write(new File(root, "c/notes/data.bin").toPath(), new byte[] { 0, 1, 2, 3, 4 });
        // Runs before any test, so the file system is registered before the first FileBrowser
        // opens.
        phoneFileSystem(root);
    }

    /** From the attachment list: Add, then down the roots and folders to the file, picked with fire. */
    private static AddAttachmentForm pick(AddAttachmentForm attached, String... path) throws Exception {
        // Each step focuses the first browser item with a line equal to the name and fires it with
        // the select key, opening a root or folder or, at the last step, picking the file; the
        // attachment list is then awaited and returned.
        choose(attached, "KCmdAdd");
        FileBrowser browser = waitFor(FileBrowser.class);
        for (String step : path) {
            focus(browser, step);
            press(browser, -5);
        }
        return waitFor(AddAttachmentForm.class);
    }

    @Test
    public void attachesFilesFromThePhoneAndSendsThem() throws Exception {
        ComposeScreen compose = compose();
        type(compose, "KTextTo", "alice@mail.example");
        type(compose, "KTextSubject", "Shopping");
        choose(compose, "KCmdAddAttachment");
        AddAttachmentForm attached = waitFor(AddAttachmentForm.class);
        assertTrue(text(attached).contains(Localizer.getText("KTextNoAttachment")));
        attached = pick(attached, "c", "notes", "list.txt");
        attached = pick(attached, "c", "notes", "lake.jpg");
        // list.txt is picked a second time: after four picks the list holds three items, so the
        // repeat is not added.
        attached = pick(attached, "c", "notes", "list.txt");
        attached = pick(attached, "c", "notes", "data.bin");
        assertEquals(3, attached.items.size);
        focus(attached, "data.bin");
        // Removes the focused data.bin, taking the list from 3 items to 2.
        choose(attached, "KCmdRemove");
        assertEquals(2, attached.items.size);
        choose(attached, "KCmdDone");
        compose = waitFor(ComposeScreen.class);
        // The attachment field joins the remaining names with ", " in the order they were picked.
        assertEquals("list.txt, lake.jpg", field(compose, "KTextAttachment").getText());
        choose(compose, "KCmdSend");
        dismiss(waitForMessage("KTextMessageSent"));

        // The recipient's copy: its parts, and the file downloaded as the client downloads a part.
        String mid = (String) serverMessage("Inbox", "Shopping").get("mid");
        List<Object> parts = stubs.Json.list(serverFull("Inbox", mid).get("part"));
        // The two files are taken as the last two parts, in the order attached, after whatever
        // body parts come first.
        Map<String, Object> txt = stubs.Json.map(parts.get(parts.size() - 2));
        Map<String, Object> jpg = stubs.Json.map(parts.get(parts.size() - 1));
        assertEquals("list.txt text/plain", txt.get("filename") + " " + txt.get("type") + "/" + txt.get("subtype"));
        assertEquals("lake.jpg image/jpeg", jpg.get("filename") + " " + jpg.get("type") + "/" + jpg.get("subtype"));
        // One-slot array so the callback lambda can store the data; its monitor pairs the
        // notifyAll in the callback with the wait below.
        final byte[][] got = new byte[1][];
        client.downloadPart("Inbox", mid, (String) txt.get("partId"), (error, data, code) -> {
            synchronized (got) {
                got[0] = data;
                got.notifyAll();
            }
        });
        synchronized (got) {
            // The null check skips waiting if the callback already ran; the wait is capped at 10
            // s, after which a still-null slot fails the array compare.
            if (got[0] == null)
                got.wait(10000);
        }
        assertArrayEquals(LIST, got[0]);
    }

    /** Two passes (emails, then names); fewer than 3 characters and no hits say so; checked ones go in once. */
    @Test
    public void picksRecipientsFromTheAddressBook() throws Exception {
        ComposeScreen compose = compose();
        type(compose, "KTextTo", "carol@example.org");
        choose(compose, "KCmdAddAddressBook");
        TextSearchForm search = waitFor(TextSearchForm.class);
        // " st " has four characters but only two letters, and the search still asks for more, so
        // the surrounding spaces do not count.
        type(search, "", " st ");
        choose(search, "KCmdSearch");
        dismiss(waitForMessage("KTextSearchMinimalCharacter"));
        type(search, "", "zebra");
        choose(search, "KCmdSearch");
        dismiss(waitForMessage("KTextNoSearchResult"));
        type(search, "", "stone");
        choose(search, "KCmdSearch");
        ContactListScreen contacts = waitFor(ContactListScreen.class);
        // The search for stone gives two items on the contact list.
        assertEquals(2, contacts.items.size);
        assertTrue(text(contacts).contains("Bob Stone"));
        choose(contacts, "KCmdAdd");
        // Add with no contact checked only shows a notice and leaves the list on show.
        dismiss(waitForMessage("KTextNoContactSelected"));
        focus(contacts, "bob.stone@work.example");
        // Fire on the address checks it, so the next Add carries it.
        press(contacts, -5);
        choose(contacts, "KCmdAdd");
        assertEquals(compose, waitFor(ComposeScreen.class));
        // The picked address is appended after the typed one, with ", " between them.
        assertEquals("carol@example.org, bob.stone@work.example", compose.toField.getText());

        // Bcc: an address already there is not added twice; the search starts empty again.
        choose(compose, "KCmdAddCCBCC");
        compose.bccField.setText("dave@example.net");
        // Focuses item 2 before opening the address book; the asserts below expect the picked
        // address to land in the Bcc field and leave Cc empty.
        compose.focusItem(2);
        choose(compose, "KCmdAddAddressBook");
        search = waitFor(TextSearchForm.class);
        // The search field starts empty although stone was typed in the previous search.
        assertEquals("", field(search, "").getText());
        type(search, "", "example.net");
        choose(search, "KCmdSearch");
        contacts = waitFor(ContactListScreen.class);
        focus(contacts, "dave@example.net");
        press(contacts, -5);
        choose(contacts, "KCmdAdd");
        waitFor(ComposeScreen.class);
        assertEquals("dave@example.net", compose.bccField.getText());
        assertEquals("", compose.ccField.getText());
        // Leaves the composer without keeping what is typed, back to the folder list.
        leaveCompose(compose, "KCmdNo");
        waitFor(FolderListScreen.class);
    }

    /** A server draft keeps its files on the phone, under the draft's id; sent later, they go with it. */
    @Test
    public void keepsADraftsFilesOnThePhone() throws Exception {
        ComposeScreen compose = compose();
        type(compose, "KTextTo", "alice@mail.example");
        type(compose, "KTextSubject", "Photo later");
        choose(compose, "KCmdAddAttachment");
        AddAttachmentForm attached = pick(waitFor(AddAttachmentForm.class), "c", "notes", "lake.jpg");
        choose(attached, "KCmdDone");
        waitFor(ComposeScreen.class);
        choose(compose, "KCmdSave");
        dismiss(waitForMessage("KTextMessageSaved"));
        String mid = (String) serverMessage("Draft", "Photo later").get("mid");
        // The saved draft carries hasAttachment 0 on the server, while its file is kept in a
        // record store named att_ followed by the last 20 characters of the draft's mid.
        assertEquals("0", String.valueOf(stubs.Json.map(serverMessage("Draft", "Photo later").get("flags")).get("hasAttachment")));
        assertTrue(RecordStoreQueue.storeExists("att_" + mid.substring(mid.length() - 20)));

        // Opening the draft from the Draft folder brings back the composer with its attachment
        // restored from that store.
        compose = openMessage("Draft", "Photo later", ComposeScreen.class);
        assertEquals("lake.jpg", field(compose, "KTextAttachment").getText());
        choose(compose, "KCmdSend");
        dismiss(waitForMessage("KTextMessageSent"));
        assertEquals(null, serverMessage("Draft", "Photo later"));
        // Sending removes both the server draft and the phone's store for its files.
        assertTrue(!RecordStoreQueue.storeExists("att_" + mid.substring(mid.length() - 20)));
        String sent = (String) serverMessage("Inbox", "Photo later").get("mid");
        List<Object> parts = stubs.Json.list(serverFull("Inbox", sent).get("part"));
        assertEquals("lake.jpg", stubs.Json.str(stubs.Json.map(parts.get(parts.size() - 1)), "filename", ""));
        // After the send the Draft message list is on show; Back returns to the folder list for
        // the next test.
        choose(waitFor(MailListScreen.class), "KCmdBack");
        waitFor(FolderListScreen.class);
    }

    /** An empty folder on the phone: the browser still paints its header and softkeys. */
    @Test
    public void showsAnEmptyFolder() throws Exception {
        ComposeScreen compose = compose();
        type(compose, "KTextTo", "alice@mail.example");
        choose(compose, "KCmdAddAttachment");
        choose(waitFor(AddAttachmentForm.class), "KCmdAdd");
        FileBrowser browser = waitFor(FileBrowser.class);
        for (String step : new String[] { "c", "empty" }) {
            focus(browser, step);
            press(browser, -5);
        }
        // Waits up to about 5 s for the browser to list the empty folder's zero items.
        for (int i = 0; i < 100 && browser.items.size > 0; i++)
            Thread.sleep(50);
        // Paints the browser into an offscreen image of its own size to read back its pixels.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(browser.getWidth(), browser.getHeight());
        browser.paint(screen.getGraphics());
        int[] corner = new int[1];
        // Reads the one pixel in the bottom-left corner, at x 0 and y one less than the height.
        screen.getRGB(corner, 0, 1, 0, browser.getHeight() - 1, 1, 1);
        // The low byte of the ARGB value is its blue channel; under 0x80 counts as the dark bar.
        assertTrue(Integer.toHexString(corner[0]), (corner[0] & 0xff) < 0x80);  // the dark softkey bar
        for (int i = 0; i < 3; i++)
            press(browser, -7);
        choose(waitFor(AddAttachmentForm.class), "KCmdDone");
        leaveCompose(waitFor(ComposeScreen.class), "KCmdNo");
        waitFor(FolderListScreen.class);
    }
}
