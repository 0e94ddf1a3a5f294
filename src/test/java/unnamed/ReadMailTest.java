package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9-J13: a folder's list, reading a message, next/previous, details, links; a draft opens in the composer. */
public class ReadMailTest extends AppHarness {
    @Test
    public void readsMessages() throws Exception {
        startApp();
        deliver("Links", "Offer at http://www.example.com/offers/tea-and-biscuits or ask bob@example.com.");
        signIn();
        MailListScreen list = openFolder("Inbox");
        String rows = text(list);
        assertTrue(rows, rows.contains("Inbox (5/7)"));
        // Newest first: "Links", delivered last, comes first. The line end in "Hello\n" keeps "Re:
        // Hello" from matching.
        assertTrue(rows, rows.indexOf("Links") < rows.indexOf("Meeting notes") && rows.indexOf("Meeting notes") < rows.indexOf("Hello\n"));

        // J10: an unread message shows its header, attachment and body, and is flagged read on the server
        MessageForm form = openMessage(list, "Meeting notes");
        String shown = text(form);
        assertTrue(shown, shown.contains("Erin") && shown.contains("notes.txt")
                && shown.contains("Notes from today's meeting") && shown.contains("Wed, Jan 6, 2010"));
        // The lowest black row must be in the lower half, or the body is hidden behind the
        // attachment line.
        assertTrue("the body is drawn below the attachment line", drawnRows(form) > form.getHeight() / 2);
        readAndShown(form);
        assertEquals(1, serverFlags("Inbox", "Meeting notes").get("isRead"));

        // J11: next and previous from the menu; an HTML-only body is shown as text
        choose(form, "KCmdNextMessage");
        waitForText(MessageForm.class, "Re: Hello");
        choose(form, "KCmdNextMessage");
        waitForText(MessageForm.class, "Tea & biscuits");
        readAndShown(form);
        choose(form, "KCmdPrevMessage");
        waitForText(MessageForm.class, "Re: Hello");

        // J12: '#' shows the details
        press(form, '#');
        MessageDetailsForm details = waitFor(MessageDetailsForm.class);
        String detail = text(details);
        assertTrue(detail, detail.contains("Bob Stone <bob@example.com>") && detail.contains("alice@mail.example")
                && detail.contains("Re: Hello") && detail.contains("Inbox"));
        choose(details, "KCmdBack");
        waitFor(MessageForm.class);

        // J13: a web link asks, then goes to the platform; an address opens the composer
        choose(form, "KCmdBack");
        waitFor(MailListScreen.class);
        form = openMessage(list, "Links");
        // Requests made so far; nextPlatformUrl reads from this index, and urls++ moves past the
        // tap's request to the key's.
        int urls = platformUrls.size();
        // a tap on the link's wrapped part ("Offer at" is the first line, the link the second and third) opens it whole
        tap(form, row(form, LinkTextItem.class), 2);
        choose(waitFor(ConfirmDialog.class), "KCmdYes");
        assertTrue(String.valueOf(platformUrls), String.valueOf(nextPlatformUrl(urls++)).contains("http://www.example.com/offers/tea-and-biscuits"));
        waitFor(MessageForm.class);
        form.focusItem(row(form, LinkTextItem.class));
        press(form, -5);
        ConfirmDialog ask = waitFor(ConfirmDialog.class);
        choose(ask, "KCmdYes");
        String url = nextPlatformUrl(urls);
        assertTrue(url, String.valueOf(url).contains("http://www.example.com/offers/tea-and-biscuits"));
        waitFor(MessageForm.class);
        // Down moves from the link to the address, whose fire opens the composer.
        press(form, -2);
        press(form, -5);
        ComposeScreen compose = waitFor(ComposeScreen.class);
        assertEquals("bob@example.com", compose.toField.getText());

        // J10: a draft opens in the composer
        choose(compose, "KCmdBack");
        // No leaves the composer without keeping a draft.
        choose(waitFor(ConfirmDialog.class), "KCmdNo");
        choose(waitFor(MessageForm.class), "KCmdBack");

        // J13: a file name is no link: fire on the Files row runs the message's first command, quick reply, as on From
        form = openMessage(list, "Holiday photo");
        readAndShown(form);
        focus(form, "lake.png");
        // Fire on the file row opens the quick reply box, closed again through its native Cancel.
        press(form, -5);
        nativeCommand(waitFor(QuickReplyBox.class), "KCmdCancel");
        choose(waitFor(MessageForm.class), "KCmdBack");
        choose(waitFor(MailListScreen.class), "KCmdBack");
        list = openFolder("Draft");
        openRow(list, "Unfinished");
        compose = waitFor(ComposeScreen.class);
        waitForText(ComposeScreen.class, "Dear Carol,");
        assertTrue(text(compose).contains("Unfinished"));
    }

    /** The lowest pixel row the screen draws dark (text) on, above its softkey bar. */
    static int drawnRows(ItemCanvas screen) {
        // Paints the screen into an off-screen image and scans it a pixel row at a time. Only pure
        // black counts, whatever its alpha; 0 comes back when no row above the softkey bar has
        // any.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        int[] rgb = new int[screen.getWidth()];
        int lowest = 0;
        for (int y = 0; y < screen.getHeight() - screen.softkeyBarHeight; y++) {
            image.getRGB(rgb, 0, screen.getWidth(), 0, y, screen.getWidth(), 1);
            for (int x = 0; x < rgb.length; x++)
                if ((rgb[x] & 0xffffff) == 0)
                    lowest = y;
        }
        return lowest;
    }

    /** Taps the item at this index of the screen, on this line of its text. */
    static void tap(ItemCanvas screen, int item, int line) {
        // Steps down from the top to the first pixel row of the item.
        int y = 0;
        while (screen.itemIndexAt(y) != item)
            y++;
        y += line * (TextFonts.fontPlain.font.getHeight() + 1) + 3;
        screen.pointerPressed(8, y);
        screen.pointerReleased(8, y);
    }

    /**
     * Index of the first item of this type in the screen's item list; an AssertionError if there
     * is none.
     */
    static int row(ItemCanvas screen, Class<?> type) {
        int i = 0;
        for (ListNode n = screen.items.head; n != null; n = n.next, i++)
            if (type.isInstance(n.item))
                return i;
        throw new AssertionError("no " + type.getSimpleName());
    }
}
