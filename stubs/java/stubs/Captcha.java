// Stands in for the human-verification image service: issues captcha URLs and draws their text into a PNG.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Captcha {
    private final String host;
    private final Map<String, String> texts = new HashMap<>();
    private int counter;

    public Captcha(String host) {
        this.host = host;
    }

    /** A new image URL whose picture shows text. */
    public synchronized String newUrl(String text) {
        String id = "" + (++counter);
        texts.put(id, text);
        return "http://" + host + "/captcha/" + id + ".png";
    }

    public synchronized boolean issued(String url) {
        return texts.containsKey(idOf(url));
    }

    /** An image is good for one answer. */
    public synchronized void used(String url) {
        texts.remove(idOf(url));
    }

    /** The PNG for /captcha/<id>.png, or null. */
    public synchronized byte[] image(String path) {
        String text = texts.get(idOf(path));
        return text == null ? null : png(text);
    }

    private static String idOf(String url) {
        int a = url.lastIndexOf('/') + 1, b = url.lastIndexOf(".png");
        return b > a ? url.substring(a, b) : "";
    }

    // 3x5 digits, one string of 15 pixels per glyph; other characters are drawn as a box.
    private static final String[] DIGITS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    static byte[] png(String text) {
        int scale = 6, w = (text.length() * 4 + 1) * scale, h = 7 * scale;
        byte[][] img = new byte[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img[y][x] = (byte) (((x / 3 + y / 3) % 5 == 0) ? 200 : 255);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String g = c >= '0' && c <= '9' ? DIGITS[c - '0'] : "111101101101111".replace('0', '1');
            for (int gy = 0; gy < 5; gy++)
                for (int gx = 0; gx < 3; gx++)
                    if (g.charAt(gy * 3 + gx) == '1')
                        for (int y = 0; y < scale; y++)
                            for (int x = 0; x < scale; x++) img[(gy + 1) * scale + y][(i * 4 + 1 + gx) * scale + x] = 0;
        }
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (byte[] row : img) {
                z.write(0);
                z.write(row);
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] {8, 0, 0, 0, 0}); // 8-bit greyscale
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
