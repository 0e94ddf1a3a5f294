/*
 * Drives the mail client through reply, reply all, forward, quick reply and a captcha-guarded send
 * by pressing keys and choosing commands on its screens. Each flow checks the filled-in compose
 * fields and what the stub mail server recorded: Sent copies, isReplied flags and message parts.
 * Class setup starts the app once and seeds the Inbox with a two-recipient message, so all three
 * tests begin with signIn() on the same running app. Each flow ends in backToFolders, so the next
 * step finds the screen stack it expects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** J14 reply, reply all, forward; J15 quick reply; J17 captcha. */
public class ReplyTest extends AppHarness {

    /** A message from carol to bob and alice, in the Inbox before alice signs in. */
    @BeforeClass
    public static void picnic() throws Exception {
        startApp();
        // With savecopy false the seeding send asks for no Sent copy. The To list is parsed from
        // JSON into two address objects, which the several-To reply-all case below depends on.
        rpc("SendMessage", "savecopy", "false", "message", stubs.Json.obj(
                "from", stubs.Json.obj("email", "carol@example.org"), "subject", "Picnic", "simplebody", stubs.Json.obj("text", "Sunday?"),
                "to", stubs.Json.list(stubs.Json.parse("[{\"email\":\"bob@example.com\"},{\"email\":\"alice@mail.example\"}]"))));
    }

    /** Closes the message and goes back to the folder list. */
    private static void backToFolders(MessageForm form) throws Exception {
        // Two Back commands are needed: one leaves the message for the mail list it was opened
        // from, one leaves that list. Waiting for each screen keeps a command from landing on a
        // screen still being replaced.
        choose(form, "KCmdBack");
        choose(waitFor(MailListScreen.class), "KCmdBack");
        waitFor(FolderListScreen.class);
    }

    /** Reply all (key 5) on the Inbox message of this subject fills in this To and Cc; left without keeping a draft. */
    private static void assertReplyAll(String subject, String to, String cc) throws Exception {
        MessageForm form = openMessage("Inbox", subject, MessageForm.class);
        press(form, '5');
        ComposeScreen compose = waitFor(ComposeScreen.class);
        assertEquals(to, compose.toField.getText());
        assertEquals(cc, compose.ccField.getText());
        // Answering KCmdNo to the leave prompt returns to the message form, which backToFolders
        // needs as its starting point.
        leaveCompose(compose, "KCmdNo");
        waitFor(MessageForm.class);
        backToFolders(form);
    }

    @Test
    public void repliesRepliesToAllAndForwards() throws Exception {
        signIn();
        MessageForm form = openMessage("Inbox", "Hello", MessageForm.class);
        // Key 4 is a plain reply: only the sender goes in To, the subject gains "Re: ", and the
        // body quotes the original under a "wrote:" line.
        press(form, '4');
        ComposeScreen compose = waitFor(ComposeScreen.class);
        assertEquals("bob@example.com", compose.toField.getText());
        assertEquals("Re: Hello", field(compose, "KTextSubject").getText());
        String body = field(compose, "").getText();
        assertTrue(body, body.contains("Bob Stone <bob@example.com> wrote:") && body.endsWith("how are you?\n\nBob"));
        // The flag is read before and after sending, which shows that sending sets it and opening
        // the reply does not.
        assertEquals(0, serverFlag("Inbox", "Hello", "isReplied"));
        choose(compose, "KCmdSend");
        // Dismissing the sent notice yields the screen beneath it, which is the message form
        // again.
        form = (MessageForm) dismiss(waitForMessage("KTextMessageSent"));
        assertEquals(1, serverFlag("Inbox", "Hello", "isReplied"));
        assertNotNull(serverMessage("Sent", "Re: Hello"));
        awaitMailCheck();
        backToFolders(form);

        // One To address: the reply goes to the sender only, the Cc is kept.
        assertReplyAll("Lunch on Friday?", "carol@example.org", "bob@example.com");

        // Several To addresses: the sender, then every To address but one's own.
        assertReplyAll("Picnic", "carol@example.org,bob@example.com", "");

        // The attachment travels as message://<fid>/<mid>/<part>, not uploaded again.
        form = openMessage("Inbox", "Holiday photo", MessageForm.class);
        // Key 6 forwards: To starts empty, and the original attachment is already listed by its
        // file name.
        press(form, '6');
        compose = waitFor(ComposeScreen.class);
        assertEquals("", compose.toField.getText());
        assertEquals("Fwd: Holiday photo", field(compose, "KTextSubject").getText());
        assertEquals("lake.png", field(compose, "KTextAttachment").getText());
        choose(compose, "KCmdAddAttachment");
        AddAttachmentForm attached = waitFor(AddAttachmentForm.class);
        assertTrue(((AttachmentItem) attached.items.head.item).recordKey.startsWith("message://Inbox/"));
        choose(attached, "KCmdDone");
        waitFor(ComposeScreen.class);
        // A recipient is set before sending. The forward goes to the signed-in address, so it
        // arrives in the Inbox, where its stored parts can be read back.
        type(compose, "KTextTo", "alice@mail.example");
        choose(compose, "KCmdSend");
        form = (MessageForm) dismiss(waitForMessage("KTextMessageSent"));
        Map<String, Object> fwd = serverMessage("Inbox", "Fwd: Holiday photo");
        // The last part of the full stored message is taken to be the attachment and is matched on
        // its filename field, with an empty default.
        List<Object> parts = stubs.Json.list(serverFull("Inbox", (String) fwd.get("mid")).get("part"));
        assertEquals("lake.png", stubs.Json.str(stubs.Json.map(parts.get(parts.size() - 1)), "filename", ""));
        backToFolders(form);
    }

    @Test
    public void quickRepliesToTheSender() throws Exception {
        signIn();
        MessageForm form = openMessage("Inbox", "Meeting notes", MessageForm.class);
        // Key 0 opens the quick reply box. Sending while it is still empty must show
        // KQuickReplyEmpty before any text is set.
        press(form, '0');
        QuickReplyBox box = waitFor(QuickReplyBox.class);
        nativeCommand(box, "KQuickReplyTo");
        dismiss(waitForMessage("KQuickReplyEmpty"));
        box.setString("Thanks, Erin!");
        nativeCommand(box, "KQuickReplyTo");
        form = (MessageForm) dismiss(waitForMessage("KTextMessageSent"));
        Map<String, Object> sent = serverMessage("Sent", "Re: Meeting notes");
        Map<String, Object> full = serverFull("Sent", (String) sent.get("mid"));
        assertEquals("erin@example.com", stubs.Json.str(stubs.Json.map(stubs.Json.list(full.get("to")).get(0)), "email", ""));
        // Part 1 of the sent message holds the text: the typed line, a blank line, a quoted header
        // beginning "--- On ", and the original body, whose closing words are checked.
        String text = stubs.Json.str(stubs.Json.map(stubs.Json.list(full.get("part")).get(1)), "text", "");
        assertTrue(text, text.startsWith("Thanks, Erin!\n\n--- On ") && text.endsWith("in the attached text file."));
        assertEquals(1, serverFlag("Inbox", "Meeting notes", "isReplied"));
        backToFolders(form);
    }

    /** J17: the server asks for verification; a wrong answer says so; the same message goes again with the answer. */
    @Test
    public void sendsAfterTheCaptchaIsAnswered() throws Exception {
        FolderListScreen folders = signIn();
        // The stub server demands verification while this flag is set. The finally block clears
        // it, so later tests send normally.
        stubs.Servers.mail.captchaRequired = true;
        try {
            press(folders, '2');
            ComposeScreen compose = waitFor(ComposeScreen.class);
            type(compose, "KTextTo", "bob@example.com");
            type(compose, "KTextSubject", "Verified");
            choose(compose, "KCmdSend");
            CaptchaForm captcha = waitFor(CaptchaForm.class);
            assertNotNull(captcha.captchaImage.image);
            // An empty answer is caught on the form with KCaptchaEmpty. The answer 1234 is then
            // rejected, and nothing may be in Sent yet.
            choose(captcha, "KCmdSend");
            dismiss(waitForMessage("KCaptchaEmpty"));
            type(captcha, "KTextCaptchaText", "1234");
            choose(captcha, "KCmdSend");
            captcha = (CaptchaForm) notice("Wrong answer to the verification");
            assertNull(serverMessage("Sent", "Verified"));

            // Back on the compose screen, sending again brings up the captcha form once more, and
            // 4711 is accepted.
            choose(captcha, "KCmdBack");
            waitFor(ComposeScreen.class);
            choose(compose, "KCmdSend");
            captcha = waitFor(CaptchaForm.class);
            type(captcha, "KTextCaptchaText", "4711");
            choose(captcha, "KCmdSend");
            dismiss(waitForMessage("KTextMessageSent"));
            // Counting Sent copies by subject shows that the rejected attempt filed nothing and
            // the accepted one filed exactly one.
            int copies = 0;
            for (Map<String, Object> m : serverMessages("Sent"))
                if ("Verified".equals(m.get("subject")))
                    copies++;
            assertEquals(1, copies);
        } finally {
            stubs.Servers.mail.captchaRequired = false;
        }
    }
}
