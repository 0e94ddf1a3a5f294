package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The sign-in password hash hex(MD5(hex(MD5(password)) + challenge)), made with Md5Digest in the
 * same steps as LoginThread.run (LoginThread:69-75). Expected values from python3 hashlib.
 */
public class Md5DigestTest {

    static String loginHash(String password, String challenge) {
        Md5Digest md5 = new Md5Digest();
        md5.update(password);
        String passDigest = md5.digestHex();
        md5 = new Md5Digest();
        md5.update(passDigest + challenge);
        return md5.digestHex();
    }

    @Test
    public void passwordHash() {
        Md5Digest md5 = new Md5Digest();
        md5.update("secret12");
        assertEquals("8b2fee48cd255fddee9a662b55da4fd4", md5.digestHex());
        assertEquals("541ef8e3266fd6cd84a5daecf9cd3280", loginHash("secret12", "AbCdEf0123456789"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", new Md5Digest().digestHex());
    }
}
