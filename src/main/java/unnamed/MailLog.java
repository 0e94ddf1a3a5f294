/*
 * Keeps a bounded debug log in the record store "mail_log": the first record holds a write pointer
 * and the others hold text entries. The static initializer creates the store on first use or reads
 * the pointer back, and it counts the entries. writeLog then appends until 200 entries exist and
 * after that overwrites the oldest, saving the pointer after every write. logException and logHttp
 * format a line and hand it to writeLog, which writes only when the client's log mode is 0.
 */
package unnamed;

import java.util.Date;

import javax.microedition.rms.RecordStore;

import main.CYahooMailClient;

public class MailLog
{
    public static int nextRecordIndex;
    public static int recordCount;
    
    static {
        // Both values stay -1 if opening or reading the store fails, because the exception is
        // swallowed.
        MailLog.nextRecordIndex = -1;
        MailLog.recordCount = -1;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("mail_log", true);
            if (store.getNumRecords() == 0) {
                // A new store gets the pointer as its first record, with text "2", so the first
                // entry goes to record 2.
                final byte[] bytes = "2".getBytes();
                store.addRecord(bytes, 0, bytes.length);
                MailLog.nextRecordIndex = 2;
            }
            else {
                MailLog.nextRecordIndex = Integer.parseInt(new String(store.getRecord(1)));
            }
            // The pointer record is not counted, so the count is the number of log entries only.
            MailLog.recordCount = store.getNumRecords() - 1;
        }
        catch (Exception e) {}
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    public static void logException(final String where, final Throwable t) {
        // One line holding the location, the throwable's class and its message.
        writeLog(System.currentTimeMillis(), "[EXC]", new StringBuffer().append(where).append(": ").append(t.getClass()).append(" ").append(t.getMessage()).toString(), null);
    }
    
    public static void logHttp(final String message, final String cutFrom) {
        // When cutFrom occurs in the message, everything from its first occurrence on is left out
        // of the entry.
        writeLog(System.currentTimeMillis(), "[HTTP]", message, cutFrom);
    }
    
    // Record 1 holds the index of the next record to write; records 2..201 form a ring buffer.
    private static void writeLog(final long time, final String tag, final String message, final String cutFrom) {
        if (CYahooMailClient.logMode == 0) {
            String text = message;
            if (cutFrom != null) {
                final int index = message.indexOf(cutFrom);
                if (index >= 0) {
                    text = message.substring(0, index);
                }
            }
            final String date = new Date(time).toString();
            String entry;
            // Each entry is capped at 131 characters, the date prefix included.
            if ((entry = new StringBuffer().append(date).append(": ").append(tag).append(" ").append(text).toString()).length() > 131) {
                entry = entry.substring(0, 131);
            }
            RecordStore store = null;
            // Serialises writers so the count, the pointer and the pointer record change together.
            synchronized (MailLog.class) {
                try {
                    store = RecordStore.openRecordStore("mail_log", false);
                    final byte[] bytes = entry.getBytes();
                    // At 200 entries the buffer is full, and the record at the pointer, the oldest
                    // entry, is overwritten in place.
                    if (MailLog.recordCount == 200) {
                        store.setRecord(MailLog.nextRecordIndex, bytes, 0, bytes.length);
                    }
                    else {
                        store.addRecord(bytes, 0, bytes.length);
                        ++MailLog.recordCount;
                    }
                    // Wraps after the last slot: a pointer of 201 becomes 202, which resets it to
                    // 2.
                    if (++MailLog.nextRecordIndex > 201) {
                        MailLog.nextRecordIndex = 2;
                    }
                    final byte[] pointer;
                    // Saving the pointer after each write lets the initializer resume at the same
                    // slot after a restart.
                    store.setRecord(1, pointer = Integer.toString(MailLog.nextRecordIndex).getBytes(), 0, pointer.length);
                }
                catch (Exception ex) {}
                finally {
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        }
                        catch (Exception e) {}
                    }
                }
            }
        }
    }
}
