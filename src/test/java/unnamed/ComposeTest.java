/*
 * Drives the compose screen through the harness helpers and then checks what the stub mail server
 * stored, using serverMessage, serverFull and serverMessages to look messages up by folder and
 * subject. The tests cover sending to To, Cc and Bcc, refusing malformed addresses, confirming an
 * empty subject, drafts saved on the server and on the phone, and keeping the focus when the Cc
 * and Bcc rows are hidden. A send starts a mail check that rebuilds the folder lists. The @Before
 * hook therefore waits for any check still running before a test reads those lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import main.CYahooMailClient;

/** J16 compose and send, J20 drafts on the server, J21 drafts on the phone; the address checks. */
public class ComposeTest extends AppHarness {

    /**
     * Joins the "email" of each entry in the field's address list with single spaces; an entry
     * without one adds an empty word, and trim drops the trailing space, so an empty list gives
     * "".
     */
    private static String addresses(Map<String, Object> message, String field) {
        StringBuilder out = new StringBuilder();
        for (Object o : stubs.Json.list(message.get(field)))
            out.append(stubs.Json.str(stubs.Json.map(o), "email", "")).append(' ');
        return out.toString().trim();
    }

    /** A send in the test before starts a mail check that rebuilds the lists: it ends first. */
    @Before
    public void mailCheckEnded() throws Exception {
        // With no client yet there is no mail check to wait for.
        if (client != null)
            awaitMailCheck();
    }

    @Test
    public void sendsToCcAndBccAndToOneself() throws Exception {
        ComposeScreen compose = compose();
        type(compose, "KTextTo", "alice@mail.example; bob@example.com ,carol@example.org");
        choose(compose, "KCmdAddCCBCC");
        type(compose, "KTextCC", "dave@example.net");
        type(compose, "KTextBCC", "erin@example.com");
        // Quotes, an en dash and an accented letter check that the subject survives the send
        // unchanged, since the later lookups match it exactly.
        type(compose, "KTextSubject", "Note \"to\" all \u2013 caf\u00e9");
        // The empty label picks the body field; its newline and backslashes must come back
        // unchanged in the second part's text.
        type(compose, "", "Buy milk.\nC:\\list\\");
        choose(compose, "KCmdSend");
        dismiss(waitForMessage("KTextMessageSent"));
        Map<String, Object> sent = serverMessage("Sent", "Note \"to\" all \u2013 caf\u00e9");
        Map<String, Object> full = serverFull("Sent", (String) sent.get("mid"));
        assertEquals("Buy milk.\nC:\\list\\", stubs.Json.str(stubs.Json.map(stubs.Json.list(full.get("part")).get(1)), "text", ""));
        assertEquals("alice@mail.example bob@example.com carol@example.org", addresses(full, "to"));
        assertEquals("dave@example.net", addresses(full, "cc"));
        assertEquals("erin@example.com", addresses(full, "bcc"));
        assertEquals("alice@mail.example", stubs.Json.str(stubs.Json.map(full.get("from")), "email", ""));
        // The copy delivered to the Inbox exists, but it carries no Bcc addresses, while the Sent
        // copy above keeps them.
        Map<String, Object> received = serverMessage("Inbox", "Note \"to\" all \u2013 caf\u00e9");
        assertNotNull(received);
        assertEquals("", addresses(serverFull("Inbox", (String) received.get("mid")), "bcc"));
    }

    /** To must hold an '@' before its last '.', Cc and Bcc too when filled; Save checks as Send does. */
    @Test
    public void catchesMalformedAddressesAndAsksAboutAnEmptySubject() throws Exception {
        ComposeScreen compose = compose();
        int sent = serverMessages("Sent").size();
        // Each row is To, Cc, Bcc with one bad address: no '@', no '.' after the '@', a Cc without
        // '@', "(at)" in place of '@', and a Bcc with no '.' after its '@'. Each one is reported
        // as KTextMalformedTo.
        String[][] cases = { { "bob.example.com", "", "" }, { "bob.stone@example", "", "" },
                { "bob@example.com", "carol", "" }, { "bob@example.com", "", "erin(at)example.com" },
                { "bob@example.com", "carol@example.org", "erin@example" } };
        choose(compose, "KCmdAddCCBCC");
        for (String[] c : cases) {
            compose.toField.setText(c[0]);
            compose.ccField.setText(c[1]);
            compose.bccField.setText(c[2]);
            choose(compose, "KCmdSend");
            dismiss(waitForMessage("KTextMalformedTo"));
        }
        // The last row is still in the fields, with "erin@example" in Bcc, so Save meets the same
        // address check as Send.
        choose(compose, "KCmdSave");
        dismiss(waitForMessage("KTextMalformedTo"));
        assertEquals(sent, serverMessages("Sent").size());

        // Clearing Bcc leaves a valid To and Cc, so the subject, never typed, is the only thing
        // left to question.
        compose.bccField.setText("");
        choose(compose, "KCmdSend");
        ConfirmDialog ask = waitForMessage("KTextNoSubjectNotice");
        choose(ask, "KCmdNo");
        // No returns to the same composer instance, and nothing has been sent.
        assertSame(compose, waitFor(ComposeScreen.class));
        assertEquals(sent, serverMessages("Sent").size());
        choose(compose, "KCmdSend");
        ask = waitForMessage("KTextNoSubjectNotice");
        choose(ask, "KCmdYes");
        dismiss(waitForMessage("KTextMessageSent"));
        assertEquals(sent + 1, serverMessages("Sent").size());
        // The message sent with Yes is found in Sent under the empty subject.
        assertNotNull(serverMessage("Sent", ""));
    }

    /** J20: saved to Drafts, saved again under its own id (replaced, not doubled), sent later: the draft goes. */
    @Test
    public void savesADraftOnTheServerAndSendsItLater() throws Exception {
        ComposeScreen compose = compose();
        type(compose, "KTextTo", "bob@example.com");
        type(compose, "KTextSubject", "Plans");
        type(compose, "", "Let us meet.");
        choose(compose, "KCmdSave");
        dismiss(waitForMessage("KTextMessageSaved"));
        String firstMid = (String) serverMessage("Draft", "Plans").get("mid");

        // Opening a server draft brings it back in a ComposeScreen, prefilled from the stored
        // message.
        compose = openMessage("Draft", "Plans", ComposeScreen.class);
        assertEquals("bob@example.com", compose.toField.getText());
        assertEquals("Let us meet.", field(compose, "").getText());
        type(compose, "KTextSubject", "Plans for Friday");
        choose(compose, "KCmdSave");
        dismiss(waitForMessage("KTextMessageSaved"));
        assertNull(serverMessage("Draft", "Plans"));
        // The resaved draft has a new id and the old subject is gone, so the first copy was
        // replaced rather than kept beside it.
        assertFalse(firstMid.equals(serverMessage("Draft", "Plans for Friday").get("mid")));
        assertEquals(2, serverMessages("Draft").size());

        compose = openMessage("Draft", "Plans for Friday", ComposeScreen.class);
        choose(compose, "KCmdSend");
        // Dismissing the notice returns to the Drafts list, which must no longer show the sent
        // draft.
        MailListScreen drafts = (MailListScreen) dismiss(waitForMessage("KTextMessageSent"));
        assertNull(serverMessage("Draft", "Plans for Friday"));
        assertNotNull(serverMessage("Sent", "Plans for Friday"));
        assertFalse(text(drafts).contains("Plans for Friday"));

        // Back with something typed asks; Yes keeps it as a server draft.
        choose(drafts, "KCmdBack");
        compose = compose();
        type(compose, "KTextSubject", "Half done");
        // With only a subject typed, Yes tries to save, the To check refuses, and the composer
        // stays open for the address added next.
        leaveCompose(compose, "KCmdYes");
        dismiss(waitForMessage("KTextMalformedTo"));
        type(compose, "KTextTo", "carol@example.org");
        leaveCompose(compose, "KCmdYes");
        dismiss(waitForMessage("KTextMessageSaved"));
        assertNotNull(serverMessage("Draft", "Half done"));
    }

    /** J21: kept on the phone in its own folder, opened in the composer, sent; the empty folder goes. */
    @Test
    public void savesADraftOnThePhoneAndSendsItFromThere() throws Exception {
        ComposeScreen compose = compose();
        int drafts = serverMessages("Draft").size();
        type(compose, "KTextTo", "dave@example.net");
        type(compose, "KTextSubject", "Kept here");
        type(compose, "", "Not yet.");
        choose(compose, "KCmdSaveLocal");
        FolderListScreen folders = (FolderListScreen) dismiss(waitForMessage("KTextMessageSaved"));
        String phoneDrafts = Localizer.getText("KTextMobileDraft");
        assertTrue(text(folders).contains(phoneDrafts));
        assertEquals(drafts, serverMessages("Draft").size());
        // A phone draft gets an id made on the phone; this checks only that it is at least 20
        // characters long.
        assertTrue(client.folderList.children[CYahooMailClient.mobileDraftIndex].messages[0].messageId.length() >= 20);

        // A mail check (the server knows nothing of it) keeps the folder in its place.
        int spam = CYahooMailClient.spamIndex;
        FolderNode before = client.folderList;
        press(folders, '1');
        // Waits up to 400 × 50 ms = 20 s for the check to replace folderList, since the comparison
        // is by identity.
        for (int i = 0; i < 400 && client.folderList == before; i++)
            Thread.sleep(50);
        assertEquals("@Mobile@Draft@", client.folderList.children[CYahooMailClient.mobileDraftIndex].info.folder.folderId);
        // The phone folder is kept at its index through the rebuild, and spamIndex is not shifted
        // by it.
        assertEquals(spam, CYahooMailClient.spamIndex);
        folders = waitForText(FolderListScreen.class, phoneDrafts);

        compose = openMessage(phoneDrafts, "Kept here", ComposeScreen.class);
        assertEquals("dave@example.net", compose.toField.getText());
        assertEquals("Not yet.", field(compose, "").getText());
        choose(compose, "KCmdSend");
        folders = (FolderListScreen) dismiss(waitForMessage("KTextMessageSent"));
        assertNotNull(serverMessage("Sent", "Kept here"));
        assertFalse(text(folders).contains(phoneDrafts));
        // Sending the only phone draft removes its folder, and mobileDraftIndex is reset to -1.
        assertEquals(-1, CYahooMailClient.mobileDraftIndex);
    }

    /** Cc and Bcc hidden while a row below them has the focus: the focus stays on that row. */
    @Test
    public void hidingCcAndBccKeepsTheFocusedRow() throws Exception {
        ComposeScreen compose = compose();
        type(compose, "KTextTo", "bob@example.com");
        choose(compose, "KCmdAddCCBCC");
        // Focuses the last row, which lies below the Cc and Bcc rows that are about to be removed.
        compose.focusItem(compose.items.size - 1);
        ListItem focused = compose.getFocusedItem();
        choose(compose, "KCmdHideCCBCC");
        assertEquals(focused, compose.getFocusedItem());
        // No discards the typed address, so leaving ends on the folder list.
        leaveCompose(compose, "KCmdNo");
        waitFor(FolderListScreen.class);
    }
}
