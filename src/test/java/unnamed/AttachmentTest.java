package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

/**
 * J22/J23: an attachment viewed, and saved through the file browser. MicroEmulator's JSR-75 file system is
 * registered here (the launcher does it for --impl org.microemu.cldc.file.FileSystem) with its root folder "e" on disk.
 */
public class AttachmentTest extends AppHarness {
    static File phone() throws Exception {
        // Each call gets a fresh folder, so no file from an earlier run can satisfy the checks.
        File root = Files.createTempDirectory("phone-fs").toFile();
        new File(root, "e").mkdir();
        phoneFileSystem(root);
        // Returns "e" on disk, where the saved files are read back.
        return new File(root, "e");
    }

    static AttachmentForm attachments(MailListScreen list, String subject) throws Exception {
        MessageForm form = openMessage(list, subject);
        readAndShown(form);
        choose(form, "KCmdDownloadAttachment");
        return waitFor(AttachmentForm.class);
    }

    /** Save: the file browser lists the roots, "e" is entered, and "Save in e" picked. */
    static void saveToE(AttachmentForm form) throws Exception {
        choose(form, "KCmdSaveAttachment");
        FileBrowser browser = waitFor(FileBrowser.class);
        // Waits up to 5 s for the list of roots, whose first row is a folder.
        for (int i = 0; i < 100 && !(browser.items.head != null && browser.items.head.item instanceof DirectoryItem); i++)
            Thread.sleep(50);
        // Firing row 0 enters "e", the only root.
        fire(browser, 0);
        // Waits up to 5 s for the first row inside "e" to be the "Save in e" item.
        for (int i = 0; i < 100 && !(browser.items.head != null && browser.items.head.item instanceof SelectHereItem); i++)
            Thread.sleep(50);
        assertEquals("Save in e", ((SelectHereItem) browser.items.head.item).text);
        fire(browser, 0);
    }

    @Test
    public void viewsAndSavesAttachments() throws Exception {
        File e = phone();
        signIn();
        MailListScreen list = openFolder("Inbox");

        // J22: a text attachment opens in the viewer
        AttachmentForm form = attachments(list, "Meeting notes");
        choose(form, "KCmdOpen");
        AttachmentViewer viewer = waitFor(AttachmentViewer.class);
        assertTrue(text(viewer), text(viewer).contains("1. Budget") && text(viewer).contains("notes.txt"));
        choose(viewer, "KCmdBack");
        waitFor(AttachmentForm.class);

        // J23: saved from memory, as it was opened
        saveToE(form);
        notice("Attachment saved");
        // The saved file is read as UTF-8 and compared with the text the viewer showed.
        assertEquals("1. Budget\n2. Schedule\n3. Next steps\n", new String(Files.readAllBytes(new File(e, "notes.txt").toPath()), "UTF-8"));
        choose(waitFor(AttachmentForm.class), "KCmdBack");
        choose(waitFor(MessageForm.class), "KCmdBack");

        // J23: downloaded straight into the file
        form = attachments(list, "Holiday photo");
        saveToE(form);
        notice("Attachment saved");
        // Compared byte for byte, so the file written straight from the download must be complete.
        assertArrayEquals(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAHklEQVR42mP4H/AfK2LAhUY10EgDdsSAC41qoIUGALcoTxDVSB1dAAAAAElFTkSuQmCC"),
                Files.readAllBytes(new File(e, "lake.png").toPath()));
        // J22 after J23: Open then fetches the picture and shows it
        choose(waitFor(AttachmentForm.class), "KCmdOpen");
        // The viewer must show the picture as an image row.
        ReadMailTest.row(waitFor(AttachmentViewer.class), ImageListItem.class);
        // opened or saved, each download goes over TLS
        assertFalse(stubs.Servers.plain.toString(), stubs.Servers.plain.toString().contains("/ya/download"));
    }
}
