/*
 * Runs the folder jobs from the folder list screen and compares the screen with the stub server's
 * ListFolders reply. The test methods run in name order because later ones use server state left
 * by earlier ones: j32 deletes the "Trips" folder that j30_createsAFolder makes. serverFolders
 * reads the server's folders, focusFolder moves the list focus to a folder, and submitName fills
 * and submits whichever folder name form is shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J30-J33: create, rename, delete and empty a folder from the folder list; the name rules of the form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FolderJobsTest extends AppHarness {

    /** The server's folders: name -> number of messages. */
    static Map<String, Integer> serverFolders() {
        // LinkedHashMap keeps the server's folder order, keyed by each folder's name and holding
        // its message total.
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Object o : stubs.Json.list(rpc("ListFolders").get("folder"))) {
            Map<String, Object> f = stubs.Json.map(o);
            out.put((String) stubs.Json.map(f.get("folderInfo")).get("name"), ((Number) f.get("total")).intValue());
        }
        return out;
    }

    /** Focuses the folder of this name in the list, as the arrow keys do. */
    static FolderListScreen focusFolder(String name) throws Exception {
        FolderListScreen folders = waitFor(FolderListScreen.class);
        // The match on displayName is exact and case-sensitive, and the child index is used as the
        // row index for focusItem.
        for (int i = 0; i < folders.folders.children.length; i++)
            if (folders.folders.children[i].info.folder.displayName.equals(name)) {
                folders.focusItem(i);
                return folders;
            }
        throw new AssertionError("no folder " + name + " on the list");
    }

    /** Types a name into the shown folder name form and submits it with its OK softkey. */
    static void submitName(String name, String okKey) throws Exception {
        FolderNameForm form = waitFor(FolderNameForm.class);
        ((TextInputItem) form.items.head.item).setText(name);
        choose(form, okKey);
    }

    @Test
    public void j30_createsAFolder() throws Exception {
        FolderListScreen folders = signIn();
        choose(folders, "KCmdCreateFolder");
        // The surrounding spaces are trimmed: the server gets "Trips".
        submitName("  Trips ", "KCmdCreate");
        dismiss(waitForMessage("KTextFolderCreated"));
        assertTrue(serverFolders().containsKey("Trips"));
        assertTrue(text(client.folderScreen).contains("Trips"));
    }

    /** Refused by the form, before any request: empty, forbidden characters, an existing name. */
    @Test
    public void j30_folderNameRules() throws Exception {
        FolderListScreen folders = signIn();
        Map<String, Integer> before = serverFolders();
        // Whitespace alone counts as empty, while '/', '%', '|' and ':' are refused. "wORK"
        // clashes with the existing Work folder, so names are compared regardless of case.
        String[][] cases = {
                {"   ", "KTextFolderCantEmpty"},
                {"a/b", "KTextInvalidFolderName"},
                {"50%", "KTextInvalidFolderName"},
                {"x|y", "KTextInvalidFolderName"},
                {"wORK", "KTextFolderExist"},
                {"Work:old", "KTextInvalidFolderName"},
                {"Conversations", "KTextFolderExist"},
        };
        for (String[] c : cases) {
            choose(folders, "KCmdCreateFolder");
            submitName(c[0], "KCmdCreate");
            ConfirmDialog refused = waitFor(ConfirmDialog.class);
            assertTrue(c[0], text(refused).contains(Localizer.getText(c[1])));
            dismiss(refused);
            // After the refusal the name form is still shown and must be cancelled to get back to
            // the list.
            choose(waitFor(FolderNameForm.class), "KCmdCancel");
            waitFor(FolderListScreen.class);
        }
        // The server's folders are unchanged, so no refused name reached it.
        assertEquals(before, serverFolders());
    }

    /** A name the list does not show but the server holds: the server's answer is shown, the list stays. */
    @Test
    public void j30_serverRefusesAnExistingName() throws Exception {
        FolderListScreen folders = signIn();
        // Zeta is made on the server behind the phone's back, so the form's own check passes and
        // only the server refuses the name.
        rpc("CreateFolder", "name", "Zeta");
        choose(folders, "KCmdCreateFolder");
        submitName("zeta", "KCmdCreate");
        dismiss(waitForMessage("KTextFolderExist"));
        assertFalse(text(client.folderScreen).contains("zeta"));
        // The server's refusal also leaves the name form open.
        choose(waitFor(FolderNameForm.class), "KCmdCancel");
    }

    @Test
    public void j31_renamesAFolder() throws Exception {
        signIn();
        choose(focusFolder("Family"), "KCmdRenameFolder");
        submitName("Relatives", "KCmdRename");
        dismiss(waitForMessage("KTextFolderRenamed"));
        Map<String, Integer> server = serverFolders();
        assertTrue(server.containsKey("Relatives"));
        assertFalse(server.containsKey("Family"));
        assertTrue(text(client.folderScreen).contains("Relatives"));
    }

    /** The menu of a system folder offers no rename or delete; a user folder's offers each once. */
    @Test
    public void j31_onlyUserFoldersCanBeRenamedOrDeleted() throws Exception {
        signIn();
        assertEquals("", folderCommands("Inbox"));
        // "RD" means rename then delete, each offered exactly once.
        assertEquals("RD", folderCommands("Work"));
    }

    private static String folderCommands(String folder) throws Exception {
        FolderListScreen folders = focusFolder(folder);
        CommandMenu menu = new CommandMenu(folders);
        folders.buildMenu(menu);
        String out = "";
        for (Object c : list(menu.commands)) {
            String label = ((javax.microedition.lcdui.Command) c).getLabel();
            out += label.equals(Localizer.getText("KCmdRenameFolder")) ? "R" : label.equals(Localizer.getText("KCmdDeleteFolder")) ? "D" : "";
        }
        return out;
    }

    @Test
    public void j32_deletesAnEmptyFolderButNotOneWithMail() throws Exception {
        signIn();
        // Work holds mail, so after the confirmation the server refuses the delete and the folder
        // stays.
        choose(focusFolder("Work"), "KCmdDeleteFolder");
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        dismiss(waitForMessage("KTextErrorNotEmptyFolder"));
        assertTrue(serverFolders().containsKey("Work"));

        // This is the empty folder made by j30_createsAFolder.
        choose(focusFolder("Trips"), "KCmdDeleteFolder");
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        dismiss(waitForMessage("KTextFolderDeleted"));
        assertFalse(serverFolders().containsKey("Trips"));
        assertFalse(text(client.folderScreen).contains("Trips"));
    }

    @Test
    public void j33_emptiesTheTrash() throws Exception {
        signIn();
        // The stub data must start with mail in the Trash, or emptying it would prove nothing.
        assertTrue(serverFolders().get("Trash") > 0);
        choose(focusFolder("Trash"), "KCmdEmpty");
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        dismiss(waitForMessage("KTextFolderEmptied"));
        assertEquals(0, (int) serverFolders().get("Trash"));
    }
}
