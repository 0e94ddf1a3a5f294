/*
 * Feeds strings into one MessageDigest through update and reads the hash once with digestHex.
 * MessageDigest.digest also resets the digest, so any later update starts a new hash.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string's UTF-8 bytes as 32 lowercase hex digits (uses the JDK's MessageDigest).
 */
public final class Md5Digest {
    private final MessageDigest digest;

    public Md5Digest() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new RuntimeException(e.getMessage());
        }
    }

    public final void update(String s) {
        try {
            digest.update(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public final String digestHex() {
        byte[] hash = digest.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // The high nibble comes first, then the low one. For byte 0xA3 (-93), the shift gives
            // -6 and &15 gives 10, so 'a'; the low nibble gives '3'. The &15 after the
            // sign-extending shift keeps each index within 0..15.
            sb.append("0123456789abcdef".charAt((hash[i] >> 4) & 15)).append("0123456789abcdef".charAt(hash[i] & 15));
        }
        return sb.toString();
    }
}
