package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decodes a gzip-encoded reply body (uses the JDK's GZIPInputStream).
 */
public final class GzipInputStream extends GZIPInputStream {

    public GzipInputStream(InputStream in) throws IOException {
        // The stream is read lazily, as the caller pulls bytes.
        super(in);
    }
}
