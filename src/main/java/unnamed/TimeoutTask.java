package unnamed;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.io.Connection;

/**
 * Timer task that closes a connection, so that a read blocked on it fails.
 */
public final class TimeoutTask extends TimerTask {
    private final Connection connection;

    public TimeoutTask(Connection connection) {
        this.connection = connection;
    }

    public final void run() {
        try {
            // An exception thrown from a TimerTask would end the Timer's thread, so a failure to
            // close is dropped here.
            connection.close();
        } catch (IOException ignore) {
        }
    }
}
