package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Data the client keeps in the phone's record stores: a queue of stores, the usage agent's state. */
public class StoredDataTest extends AppHarness {
    /** A queue whose stores filled up goes on in "<name>.1" and "<name>.2"; reading it gives every record, store by store. */
    @Test
    public void aQueueIsReadOnIntoItsNextStore() throws Exception {
        startApp();
        // Three stores, queue.0 to queue.2, with 2, 2 and 1 records: five writeUTF strings in all.
        for (int s = 0; s < 3; s++) {
            RecordStore store = RecordStore.openRecordStore("queue." + s, true);
            for (int r = 0; r < (s < 2 ? 2 : 1); r++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeUTF("store " + s + " record " + r);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
        }
        // false: open only an existing queue, creating nothing.
        RecordStoreQueue queue = RecordStoreQueue.open("queue", false);
        List<String> read = new ArrayList<>();
        while (queue.hasNext())
            read.add(queue.readInput().readUTF());
        queue.close();
        assertEquals(Arrays.asList("store 0 record 0", "store 0 record 1", "store 1 record 0", "store 1 record 1",
                "store 2 record 0"), read);
    }

    /** Sessions not yet sent fill the agent's 16384-byte record to its last bytes: the state is still saved at stop. */
    @Test
    public void usageStateSavedWhenPendingSessionsFillTheRecord() throws Exception {
        startApp();
        waitFor(TermsScreen.class);
        Object reporter = get(UsageReporter.class, null, "instance");
        for (int i = 0; i < 200 && stubs.Servers.usage.isEmpty(); i++)
            Thread.sleep(50);
        // Waits for the first report to finish sending, so stop does not run during an upload.
        for (int i = 0; i < 200 && (Boolean) get(UsageReporter.class, reporter, "sending"); i++)
            Thread.sleep(50);
        UsageReporter.stop();
        Vector<?> pending = (Vector<?>) get(UsageReporter.class, reporter, "pendingRecords");
        int session = ((byte[]) pending.lastElement()).length;
        // The record's head: marker, version, api key, device id, uploaded flag, install time.
        int head = 2 + 2 + 2 + ((String) get(UsageReporter.class, reporter, "apiKey")).length()
                + 2 + ((String) get(UsageReporter.class, reporter, "deviceId")).length() + 1 + 8;
        // An older session that, with the next one and their length prefixes, fills the record to 16384.
        Vector<byte[]> older = new Vector<>();
        // With this older session, the newest one and a closing zero length, the record would need
        // 16386 bytes, 2 more than 16384. The checks below expect the newest session right after
        // the head.
        older.addElement(new byte[16384 - head - 2 - session - 2]);
        set(reporter, "pendingRecords", older);
        set(reporter, "started", true);
        // Deleted so the next check passes only if this stop writes the store.
        RecordStore.deleteRecordStore("flurry.sdk.agent");
        UsageReporter.stop();
        assertTrue("state not saved", Arrays.asList(RecordStore.listRecordStores()).contains("flurry.sdk.agent"));
        RecordStore store = RecordStore.openRecordStore("flurry.sdk.agent", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(16384, saved.length);
        // the newest session is kept, followed by the closing zero length
        assertEquals(session, ((saved[head] & 0xff) << 8) | (saved[head + 1] & 0xff));
        // The OR is 0 only when both bytes are zero.
        assertEquals(0, saved[head + 2 + session] | saved[head + 3 + session]);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Unlike get, the field must be declared on the object's own class.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
