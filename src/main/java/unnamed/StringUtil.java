package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * String helpers: splitting on a delimiter string, URL encoding, local ids and the device id.
 */
public final class StringUtil {

    /** Splits s at every occurrence of delim (a whole string); empty pieces are dropped. */
    public static String[] split(String s, String delim) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(delim, start)) >= 0) {
            // A delimiter at the start, one doubled, or one at the end would give an empty piece,
            // so split("a,,b,", ",") gives {"a", "b"}.
            if (end > start) {
                parts.addElement(s.substring(start, end));
            }
            start = end + delim.length();
        }
        if (start < s.length()) {
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Form URL encoding of the UTF-8 bytes of s. */
    public static String urlEncode(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding only if UTF-8 is unsupported.
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns Java's signed bytes into 0..255, so the high nibble indexes the hex
            // table; é in UTF-8 becomes "%C3%A9".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /** A new local id: the clock in milliseconds, 13 digits. */
    public static String generateId() {
        return Long.toString(System.currentTimeMillis());
    }

    /** The id of this installation, made on the first run and kept in the record store. */
    public static String createDeviceId() {
        // This fresh id is used only when nothing is stored yet; it is ASCII, so id.length()
        // equals its byte count.
        String id = "ID" + Long.toString(System.currentTimeMillis(), 16);
        try {
            RecordStore store = RecordStore.openRecordStore("_device_id", true);
            if (store.getNumRecords() > 0) {
                // Later runs read record 1 back, so the id stays the same across runs.
                id = new String(store.getRecord(1));
            } else {
                store.addRecord(id.getBytes(), 0, id.length());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return id;
    }
}
