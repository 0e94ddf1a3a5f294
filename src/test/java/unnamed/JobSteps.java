package unnamed;

import java.util.List;
import java.util.Vector;

/**
 * Steps the job tests share: URLs the MIDlet hands to the platform (MicroEmulator's headless
 * launcher reports each platformRequest as an info message), closing messages, waiting for texts.
 */
abstract class JobSteps extends AppHarness {
    static final List<String> platformUrls = new Vector<>();
    private static final String PREFIX = "MIDlet requests that the device handle the following URL: ";

    static {
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            if (text != null && text.startsWith(PREFIX))
                platformUrls.add(text.substring(PREFIX.length()));
        });
    }

    /** Waits for the next URL handed to the platform. */
    static String nextPlatformUrl(int before) throws InterruptedException {
        for (int i = 0; i < 200 && platformUrls.size() <= before; i++)
            Thread.sleep(50);
        return platformUrls.size() > before ? platformUrls.get(before) : null;
    }

    /** Closes a plain message with the fire key. */
    static void dismiss() throws Exception {
        press(waitFor(ConfirmDialog.class), -5);
    }

    /** Waits until the shown screen's text holds this piece (a progress box on screen is waited out). */
    static ItemCanvas waitForShown(String piece) throws Exception {
        for (int i = 0; i < 400; i++) {
            try {
                return (ItemCanvas) waitForText(piece);
            } catch (RuntimeException busy) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("not shown: " + piece);
    }

    static ItemCanvas waitForMessage(String key) throws Exception {
        return waitForShown(Localizer.getText(key));
    }

    /** Focuses the item at this index and presses fire on it, as a person does. */
    static void fire(ItemCanvas screen, int index) {
        screen.focusItem(index);
        press(screen, -5);
    }

    /** From the start: Terms accepted, the tip shown over the sign-in form closed; returns the form. */
    static LoginForm acceptTerms() throws Exception {
        startApp();
        choose(waitFor(TermsScreen.class), "KCmdAccept");
        waitForMessage("KTextKeyboardNotice");
        dismiss();
        return waitFor(LoginForm.class);
    }
}
