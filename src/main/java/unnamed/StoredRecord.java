package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * First record of a record-store queue as a stream; closing it also closes the queue.
 */
public final class StoredRecord extends ByteArrayInputStream {
    /**
     * This must be set before close is called; close passes on to it.
     */
    public RecordStoreQueue queue;

    public StoredRecord(byte[] record) {
        super(record);
    }

    public final void close() throws IOException {
        // The stream is closed first, then the queue it was read from.
        super.close();
        queue.close();
    }
}
