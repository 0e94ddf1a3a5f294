package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Usage tracking of clicks and screen views; the events are handed to UsageReporter.
 */
public final class Analytics {

    public static Analytics create() {
        return new Analytics();
    }

    /** The settings (appspid, appname, appvers, devmode) are not needed by UsageReporter. */
    public final void init(Hashtable params, MIDlet midlet) {
    }

    /** The session itself is started and stopped through UsageReporter.start/stop. */
    public final void begin() {
    }

    public final void close() {
    }

    public final void update(Hashtable params) {
    }

    /**
     * Every click is logged under the single name "track".
     */
    public final void track(RequestParams event) {
        UsageReporter.logEvent("track", event);
    }

    public final void trackScreen(int spaceId, RequestParams params) {
        // Screen views are named by space id, so space 5 logs as "screen_5".
        UsageReporter.logEvent("screen_" + spaceId, params);
    }
}
