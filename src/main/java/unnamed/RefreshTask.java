/*
 * Timer job that calls runRefresh on its screen each time it fires, unless stopRefreshTimer has
 * set cancelled.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    private final FolderListScreen owner;
    public boolean cancelled;

    RefreshTask(final FolderListScreen owner) {
        this.owner = owner;
        this.cancelled = false;
    }

    public final void run() {
        if (this.cancelled) {
            return;
        } else {
            this.owner.runRefresh();
        }
    }

}
