/*
 * A plain DataInputStream subtype; callers use readUTF on it to get stored strings back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class RecordInputStream extends DataInputStream {
    public RecordInputStream(InputStream in) {
        super(in);
    }

}
