/*
 * Collects app usage statistics on one shared instance and posts them over HTTP as a binary
 * payload. start() opens a session once and starts a thread that loads saved state from a record
 * store, or creates a new device id and install time. That thread then builds a payload of header,
 * device properties and every pending session record, and posts it. On HTTP 200 the sent records
 * are dropped and the state is saved. logEvent counts and encodes events into the current session
 * under size caps, and stop() turns the session into a pending record and saves it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class UsageReporter implements Runnable {
    private static String reportUrl = "http://data.flurry.com/aap.do";
    private static final Hashtable defaultParams = new Hashtable();
    private static final UsageReporter instance = new UsageReporter();
    private static long sessionTimeoutMillis = 300000L;
    private static boolean bluetoothEnabled = true;
    private static boolean eventsEnabled = true;

    /**
     * True from start until stop; a second start while true does nothing.
     */
    private boolean started = false;
    /**
     * Set once stored or new state is in place. Before then pendingRecords is null, so stop skips
     * its snapshot.
     */
    private volatile boolean initialized = false;
    /**
     * Marks that one thread owns the upload. Only the thread that set it clears it.
     */
    private volatile boolean sending = false;

    private String apiKey;
    private String appVersion;
    private String deviceId;
    private boolean uploaded;
    private long installTime;
    private Vector pendingRecords;
    private Vector sentRecords;

    private long sessionStart;
    private long sessionDuration;
    private String sessionLabel;
    /**
     * Maps each event name to a one-element int array, so a count is raised in place without
     * another put.
     */
    private Hashtable eventCounts = new Hashtable();
    private Vector eventRecords = new Vector();
    /**
     * Goes false once any event is left out because of the caps or because events are disabled.
     */
    private boolean eventsComplete = true;
    /**
     * Total size of eventRecords, capped at 5000.
     */
    private int eventBytes = 0;
    /**
     * Each element is read by snapshotSession as an Object[] of one Long and three Strings.
     */
    private Vector timedEvents = new Vector();

    private UsageReporter() {
    }

    public static void start(MIDlet midlet, String apiKey) {
        // The argument check sits outside the try, so this IllegalArgumentException reaches the
        // caller. Later failures are swallowed.
        if (midlet == null || apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("MIDlet and api key are required");
        }
        try {
            instance.startSession(midlet, apiKey);
        } catch (Throwable t) {
        }
    }

    public static void stop() {
        try {
            UsageReporter r = instance;
            boolean flush = false;
            // Reading and clearing started under the lock lets only one of several concurrent stop
            // calls flush.
            synchronized (r) {
                if (r.started) {
                    flush = true;
                    r.started = false;
                }
            }
            if (flush && r.initialized) {
                r.snapshotSession();
                r.saveRecord();
            }
        } catch (Throwable t) {
        }
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static void logEvent(String name, Hashtable params) {
        try {
            instance.recordEvent(name, params);
        } catch (Throwable t) {
        }
    }

    private synchronized void startSession(MIDlet midlet, String apiKey) {
        String version;
        if (started) {
            return;
        }
        started = true;
        this.apiKey = apiKey;
        // The version is read from the MIDlet-Version property on the first start only, with
        // "Unknown" if that property is absent.
        if (appVersion == null) {
            version = midlet.getAppProperty("MIDlet-Version");
            appVersion = (version != null) ? version : "Unknown";
        }
        long now = System.currentTimeMillis();
        if (now <= sessionTimeoutMillis) {
            pendingRecords.removeElementAt(pendingRecords.size() - 1);
            return;
        }
        // Each new session resets its start time, duration, label, counts and events, then runs
        // run() on a fresh thread.
        sessionStart = now;
        sessionDuration = -1L;
        sessionLabel = "";
        eventCounts.clear();
        eventRecords.removeAllElements();
        eventsComplete = true;
        eventBytes = 0;
        timedEvents.removeAllElements();
        new Thread(this).start();
    }

    private synchronized void recordEvent(String name, Hashtable params) {
        // A null name becomes empty and is ignored; longer names are cut to 255 characters.
        name = truncate(name);
        if (name.length() == 0) {
            return;
        }
        int[] count = (int[]) eventCounts.get(name);
        if (count == null) {
            // Counts are kept for at most 100 distinct names. A new name beyond that is not
            // counted, but its event can still be recorded below.
            if (eventCounts.size() < 100) {
                count = new int[1];
                count[0] = 1;
                eventCounts.put(name, count);
            }
        } else {
            ++count[0];
        }
        // After 100 records or 5000 bytes, further events are only counted and the session is
        // marked incomplete.
        if (!eventsEnabled || eventRecords.size() >= 100 || eventBytes >= 5000) {
            eventsComplete = false;
            return;
        }
        if (params == null) {
            params = defaultParams;
        }
        // An event with more than 10 parameters is counted but not recorded, and the session is
        // not marked incomplete.
        if (params.size() > 10) {
            return;
        }
        byte[] record = encodeEvent(name, params);
        // For example, with 4900 bytes stored, a 150-byte record would make 5050, so it is
        // dropped. eventBytes is then pinned at 5000, which stops every later event at the check
        // above.
        if (record.length + eventBytes <= 5000) {
            eventRecords.addElement(record);
            eventBytes += record.length;
        } else {
            eventBytes = 5000;
            eventsComplete = false;
        }
    }

    /**
     * Writes the name, a short pair count, then each key and value as UTF, each cut to 255
     * characters. A non-String key or value is written as two empty strings so the count still
     * matches. An IOException yields an empty array.
     */
    private static byte[] encodeEvent(String name, Hashtable params) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeShort(params.size());
            Enumeration en = params.keys();
            while (en.hasMoreElements()) {
                String key;
                String value;
                try {
                    key = (String) en.nextElement();
                    value = (String) params.get(key);
                } catch (ClassCastException cc) {
                    key = "";
                    value = "";
                }
                out.writeUTF(truncate(key));
                out.writeUTF(truncate(value));
            }
            out.close();
            return bytes.toByteArray();
        } catch (IOException ioe) {
            return new byte[0];
        }
    }

    /**
     * Tries the IMEI properties in order, then the Bluetooth address, then IMSI, each needing at
     * least 8 characters. Failing all of those, it uses the current time in hexadecimal. The
     * prefix records which source was used; for example, 1000000 ms gives "IDf4240".
     */
    private static String resolveDeviceId() {
        Enumeration en = splitList("IMEI,phone.imei,com.nokia.IMEI,com.nokia.mid.imei,com.sonyericsson.imei,com.motorola.IMEI,com.samsung.imei,com.siemens.imei,");
        while (en.hasMoreElements()) {
            String id = System.getProperty((String) en.nextElement());
            if (id != null && id.length() >= 8) {
                return "IMEI" + id;
            }
        }
        // classExists runs first, so LocalDevice is only used where that API can be loaded.
        if (bluetoothEnabled && classExists("javax.bluetooth.LocalDevice")) {
            try {
                String bt = LocalDevice.getLocalDevice().getBluetoothAddress();
                if (bt != null && bt.length() >= 8 && !bt.equals("012345678900")) {
                    return "BT" + bt;
                }
            } catch (Exception e) {
            } catch (Throwable t) {
            }
        }
        String imsi = System.getProperty("IMSI");
        if (imsi != null && imsi.length() >= 8) {
            return "IMSI" + imsi;
        }
        return "ID" + Long.toString(System.currentTimeMillis(), 16);
    }

    /**
     * Appends name and value as two consecutive elements, and only for a non-empty value, so the
     * vector always holds pairs.
     */
    private static void addProperty(Vector info, String name) {
        String value = System.getProperty(name);
        if (value != null && value.length() > 0) {
            info.addElement(name);
            info.addElement(value);
        }
    }

    private Vector collectDeviceInfo() {
        Vector info = new Vector();
        // After a successful upload only the model and platform are sent. Before that, memory,
        // storage, a long property list and whether each optional API class loads are sent.
        if (uploaded) {
            addProperty(info, "device.model");
            addProperty(info, "microedition.platform");
        } else {
            info.addElement("runtime.total.memory");
            info.addElement(Long.toString(Runtime.getRuntime().totalMemory()));
            info.addElement("storage.available");
            info.addElement(Integer.toString(availableStorage()));
            Enumeration en = splitList("audio.encodings,bluetooth.api.version,CellID,CHAPI-Version,com.nokia.mid.cellid,com.nokia.mid.countrycode,com.nokia.mid.networkid,com.nokia.network.access,com.sonyericsson.net.cellid,com.sonyericsson.net.lac,com.sonyericsson.net.mcc,commports.maxbaudrate,default.timezone,device.model,device.software.version,fileconn.dir.memorycard,fileconn.dir.memorycard.name,fileconn.dir.photos,fileconn.dir.photos.name,fileconn.dir.private,fileconn.dir.tones,fileconn.dir.tones.name,fileconn.dir.videos,fileconn.dir.videos.name,IMEI,IMSI,microedition.chapi.version,microedition.commports,microedition.configuration,microedition.encoding,microedition.global.version,microedition.hostname,microedition.io.file.FileConnection.version,microedition.jtwi.version,microedition.locale,microedition.location.version,microedition.m3g.version,microedition.media.version,microedition.pim.version,microedition.platform,microedition.profiles,microedition.sip.version,microedition.smartcardslots,microedition.timezone,MSISDN,phone.cid,streamable.contents,supports.audio.capture,supports.mixing,supports.recording,supports.video.capture,video.encodings,video.snapshot.encodings,wireless.messaging.sms.smsc,wireless.messaging.mms.mmsc,");
            while (en.hasMoreElements()) {
                addProperty(info, (String) en.nextElement());
            }
            en = splitList("javax.bluetooth.LocalDevice,javax.microedition.content.ContentHandler,javax.microedition.global.ResourceManager,javax.microedition.io.SocketConnection,javax.microedition.io.file.FileConnection,javax.microedition.location.Location,javax.microedition.media.control.VideoControl,javax.microedition.media.control.RecordControl,javax.microedition.payment.TransactionModule,javax.microedition.pim.PIM,javax.microedition.sip.SipConnection,javax.microedition.sip.SipServerConnection,javax.obex.Operation,javax.wireless.messaging.MessageConnection,javax.wireless.messaging.TextMessage,javax.wireless.messaging.MultipartMessage,");
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                info.addElement(name);
                // Each class adds a name plus "true" or "false", keeping the pairing.
                info.addElement(classExists(name) ? "true" : "false");
            }
        }
        return info;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException cnfe) {
            return false;
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Header layout: three shorts, the current time, key, version, device id, install time and
     * session start, then device info and pending records. sentRecords keeps exactly the records
     * written here, so upload removes only those even if stop adds more in the meantime.
     */
    private synchronized byte[] buildPayload() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(5);
        out.writeShort(5);
        out.writeShort(8);
        out.writeLong(System.currentTimeMillis());
        out.writeUTF(apiKey);
        out.writeUTF(appVersion);
        out.writeUTF(deviceId);
        out.writeLong(installTime);
        out.writeLong(sessionStart);
        Vector info = collectDeviceInfo();
        // The vector holds name/value pairs, so half its size is the pair count.
        out.writeShort(info.size() / 2);
        Enumeration en = info.elements();
        while (en.hasMoreElements()) {
            out.writeUTF((String) en.nextElement());
        }
        int count = pendingRecords.size();
        out.writeShort(count);
        sentRecords = new Vector(count);
        en = pendingRecords.elements();
        while (en.hasMoreElements()) {
            byte[] data = (byte[]) en.nextElement();
            // Records are written back to back with no length prefix.
            out.write(data);
            sentRecords.addElement(data);
        }
        return bytes.toByteArray();
    }

    private boolean upload(byte[] payload) throws IOException {
        boolean success = false;
        // The third argument asks for timeout exceptions.
        HttpConnection connection = (HttpConnection) Connector.open(reportUrl, Connector.WRITE, true);
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", Integer.toString(payload.length));
            connection.setRequestProperty("Connection", "close");
            OutputStream out = connection.openOutputStream();
            out.write(payload);
            out.flush();
            out.close();
            int status = connection.getResponseCode();
            synchronized (this) {
                // Any status other than 200 leaves pendingRecords unchanged for the next session's
                // upload; sentRecords is cleared either way.
                if (status == 200) {
                    uploaded = true;
                    // drop only the records that were part of this payload
                    Enumeration sent = sentRecords.elements();
                    while (sent.hasMoreElements()) {
                        pendingRecords.removeElement(sent.nextElement());
                    }
                    success = true;
                }
                sentRecords = null;
            }
        } finally {
            connection.close();
        }
        return success;
    }

    /**
     * Reads what follows the marker. A version below 2 or a different api key returns with
     * initialized still false, so run creates new state. Records are read until a zero length, and
     * each is inserted at the front. This turns buildRecord's newest-first order back into oldest
     * first.
     */
    private synchronized void loadState(DataInputStream in) throws IOException {
        int version = in.readUnsignedShort();
        if (version < 2) {
            return;
        }
        String storedKey = in.readUTF();
        if (!storedKey.equals(apiKey)) {
            return;
        }
        deviceId = in.readUTF();
        uploaded = in.readBoolean();
        installTime = in.readLong();
        pendingRecords = new Vector();
        int size;
        while ((size = in.readUnsignedShort()) != 0) {
            byte[] data = new byte[size];
            in.readFully(data);
            pendingRecords.insertElementAt(data, 0);
        }
        initialized = true;
    }

    /**
     * Records are written newest first, and writing stops at the first one that does not fit, so
     * older records are dropped. The 4 covers the length prefix and the closing zero length. With
     * 16000 bytes used, a 400-byte record gives 16404, which is over 16384, so writing stops.
     */
    private synchronized byte[] buildRecord() throws IOException {
        final int maxRecordSize = 16384;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(maxRecordSize);
        DataOutputStream out = new DataOutputStream(bytes);
        // Marker checked by run before loadState is called.
        out.writeShort(46586);
        // Version 2 meets loadState's minimum.
        out.writeShort(2);
        out.writeUTF(apiKey);
        out.writeUTF(deviceId);
        out.writeBoolean(uploaded);
        out.writeLong(installTime);
        // newest records first, as many as fit into one record
        for (int i = pendingRecords.size() - 1; i >= 0; --i) {
            byte[] data = (byte[]) pendingRecords.elementAt(i);
            int length = data.length;
            if (length + bytes.size() + 4 > maxRecordSize) {
                break;
            }
            out.writeShort(length);
            out.write(data);
        }
        // Zero length terminator, read by loadState as the end of the records.
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /**
     * Pads the record with zeros to exactly 16384 bytes and keeps it in record 1, adding it the
     * first time and overwriting it after that. loadState stops at the zero length, so the padding
     * is never read.
     */
    private void saveRecord() throws IOException, RecordStoreException {
        byte[] record = buildRecord();
        byte[] padded = new byte[16384];
        System.arraycopy(record, 0, padded, 0, record.length);
        RecordStore store = RecordStore.openRecordStore("flurry.sdk.agent", true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(padded, 0, 16384);
            } else {
                store.setRecord(1, padded, 0, 16384);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Opening the store creates it if absent. Any RecordStoreException gives 0.
     */
    private static int availableStorage() {
        int available = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("flurry.sdk.agent", true);
            available = store.getSizeAvailable();
            store.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
        return available;
    }

    /**
     * Serializes the current session as version, start, duration, label, name counts, raw event
     * records, the completeness flag, a zero int and the timed events. It then appends the result
     * to pendingRecords. Session fields are reset by startSession, not here.
     */
    private synchronized void snapshotSession() throws IOException {
        sessionDuration = System.currentTimeMillis() - sessionStart;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(appVersion);
        out.writeLong(sessionStart);
        out.writeLong(sessionDuration);
        out.writeUTF(sessionLabel);
        out.writeBoolean(false);
        out.writeShort(eventCounts.size());
        Enumeration en = eventCounts.keys();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            int[] count = (int[]) eventCounts.get(name);
            out.writeUTF(name);
            out.writeInt(count[0]);
        }
        out.writeShort(eventRecords.size());
        en = eventRecords.elements();
        while (en.hasMoreElements()) {
            out.write((byte[]) en.nextElement());
        }
        out.writeBoolean(eventsComplete);
        out.writeInt(0);
        out.writeShort(timedEvents.size());
        en = timedEvents.elements();
        while (en.hasMoreElements()) {
            Object[] timed = (Object[]) en.nextElement();
            out.writeLong(((Long) timed[0]).longValue());
            out.writeUTF((String) timed[1]);
            out.writeUTF((String) timed[2]);
            out.writeUTF((String) timed[3]);
        }
        pendingRecords.addElement(bytes.toByteArray());
    }

    /**
     * The first run loads stored state, or creates it with installTime set to the session start.
     * Only one thread at a time builds and posts the payload; others skip that step. A successful
     * upload is followed by a save, so removed records stay gone.
     */
    public final void run() {
        boolean owner = false;
        try {
            if (!initialized) {
                try {
                    byte[] record = null;
                    RecordStore store = RecordStore.openRecordStore("flurry.sdk.agent", true);
                    if (store.getNumRecords() > 0) {
                        // Record 1 is the only record saveRecord writes.
                        record = store.getRecord(1);
                    }
                    store.closeRecordStore();
                    if (record != null) {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                        // a stored record starts with a fixed marker; anything else is discarded
                        if (in.readUnsignedShort() == 46586) {
                            loadState(in);
                        } else {
                            // A record without the marker deletes the whole store, so the next
                            // save starts from an empty store.
                            RecordStore.deleteRecordStore("flurry.sdk.agent");
                        }
                    }
                } catch (Throwable t) {
                }
                // Reached when there is no record, the key differs, the version is old or reading
                // failed.
                if (!initialized) {
                    synchronized (this) {
                        uploaded = false;
                        installTime = sessionStart;
                        deviceId = resolveDeviceId();
                        pendingRecords = new Vector();
                        initialized = true;
                    }
                }
            }
            // Test-and-set under the lock lets only one upload run at once.
            synchronized (this) {
                if (!sending) {
                    sending = true;
                    owner = true;
                }
            }
            if (owner) {
                long delay = 0L;
                if (delay > 0L) {
                    Thread.sleep(delay);
                }
                byte[] payload = buildPayload();
                if (upload(payload)) {
                    saveRecord();
                }
            }
        } catch (Throwable t) {
        }
        // This sits outside the try, so a failed upload still frees the flag for the next
        // session's thread.
        if (owner) {
            sending = false;
        }
    }

    /**
     * Only items followed by a comma are returned, which is why each list literal ends with one.
     * For example, "a,b," gives a and b, and "a,,b," also gives an empty string between them.
     */
    private static Enumeration splitList(String list) {
        Vector items = new Vector();
        int start = 0;
        int sep;
        while ((sep = list.indexOf(',', start)) >= 0) {
            items.addElement(list.substring(start, sep));
            start = sep + 1;
        }
        return items.elements();
    }

    /**
     * Null becomes empty; a 300-character string keeps its first 255 characters.
     */
    private static String truncate(String value) {
        if (value == null) {
            return "";
        }
        if (value.length() > 255) {
            return value.substring(0, 255);
        }
        return value;
    }
}
