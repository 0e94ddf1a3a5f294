/*
 * Cycles MailHeaderItem.postboxFrame through 0, 1 and 2 every 250 ms while showPostbox stays set,
 * repainting the current ItemCanvas. It stops when another thread clears that flag.
 */
package unnamed;

import java.util.TimerTask;

import main.CYahooMailClient;

/**
 * Timer task that steps the header's postbox animation until showPostbox is cleared.
 */
public final class PostboxAnimationTask extends TimerTask {

    public final void run() {
        while (MailHeaderItem.showPostbox) {
            MailHeaderItem.postboxFrame = (MailHeaderItem.postboxFrame + 1) % 3;
            repaint();
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
        // Resets the frame to 0, so the header is left on its first frame.
        MailHeaderItem.postboxFrame = 0;
        repaint();
    }

    private static void repaint() {
        if (CYahooMailClient.instance.currentScreen instanceof ItemCanvas) {
            ((ItemCanvas) CYahooMailClient.instance.currentScreen).repaintAsync();
        }
    }
}
