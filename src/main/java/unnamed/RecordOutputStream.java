/*
 * Buffers DataOutputStream output in memory and adds it to a RecordStoreQueue as records. With
 * enabled false, bytes pile up until close adds them as one record. With enabled true, remaining
 * counts the bytes left in the current record. When it reaches zero, the buffer is added as a
 * record and emptied, and rotate is called on the store with this stream. close adds whatever is
 * left as a final record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public final class RecordOutputStream extends DataOutputStream {
    private RecordStoreQueue recordStore;
    private ByteArrayOutputStream byteOut;
    /**
     * Both are public; this class only lowers remaining, never raises it.
     */
    public boolean enabled = false;
    public int remaining = 0;

    public RecordOutputStream(RecordStoreQueue recordStore, ByteArrayOutputStream byteOut) {
        super(byteOut);
        this.byteOut = byteOut;
        this.recordStore = recordStore;
    }

    /**
     * Splits a write at record boundaries. With remaining 10 and length 25: 10 bytes go out, a
     * record is added, rotate runs, and the loop continues with 15 bytes. With remaining 30 and
     * length 25, all 25 are written, remaining drops to 5, and no record is added. remaining equal
     * to length takes the else branch and flushes.
     */
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        do {
            if (!enabled || recordStore == null || length <= 0) {
                super.write(bytes, offset, length);
                return;
            }
            int writeLen;
            if (remaining > length) {
                writeLen = length;
                super.write(bytes, offset, writeLen);
                remaining -= length;
                length = 0;
            } else {
                writeLen = remaining;
                super.write(bytes, offset, writeLen);
                length -= remaining;
                offset += remaining;
                remaining = 0;
            }
            if (remaining <= 0) {
                try {
                    // A failed addRecord is only logged; the buffer is reset anyway, so those
                    // bytes are not retried.
                    recordStore.addRecord(byteOut.toByteArray());
                } catch (Exception e) {
                    MailLog.logException("CRMSOutputStream:write", e);
                }
                byteOut.reset();
                try {
                    // Here a rotate failure becomes an IOException; the single-byte write ignores
                    // it.
                    recordStore.rotate(this);
                } catch (RecordStoreException e) {
                    throw new IOException(e.toString());
                }
            }
        } while (length > 0);
    }

    /**
     * Writes the byte first, then counts it against remaining and flushes once remaining reaches
     * zero or below.
     */
    public final void write(int data) throws IOException {
        super.write(data);
        if (enabled && recordStore != null) {
            --remaining;
            if (remaining <= 0) {
                try {
                    recordStore.addRecord(byteOut.toByteArray());
                } catch (Exception e) {
                    MailLog.logException("CRMSOutputStream:write", e);
                }
                byteOut.reset();
                try {
                    recordStore.rotate(this);
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    public final void close() throws IOException {
        super.close();
        // A final record is added whenever a buffer and store exist, even if the buffer is empty.
        // Only in enabled mode does close also close the store; otherwise the caller closes it, as
        // AccountState does in its finally blocks.
        if (byteOut != null && recordStore != null) {
            try {
                recordStore.addRecord(byteOut.toByteArray());
            } catch (Exception e) {
                MailLog.logException("CRMSOutputStream:write", e);
            }
            byteOut.close();
        }
        if (this.enabled) {
            try {
                recordStore.close();
            } catch (Exception ignored) {
            }
        }
    }
}
