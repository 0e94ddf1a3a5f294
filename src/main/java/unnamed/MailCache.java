/*
 * Saves the login session in a record store named "YahooMailRMSYT", so a later start can skip the
 * network login when the same name and password are entered. storeLoginData deletes the store and
 * writes the user name, the password as asterisks, the cookie, the login name and the app id. It
 * then writes the cookie suffix as 127-character chunks, preceded by their count as a string.
 * loadLogin reads that same order back and rejoins the chunks. storeLogin writes a layout of its
 * own, and instances only pair a key with a value.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public final class MailCache {
    public String key;
    public String value;

    public MailCache() {
    }

    /**
     * Layout: user, masked password, cookie2, cookie3, then cookie in chunks. Here the chunk count
     * is written with writeInt, unlike the string count used by storeLoginData.
     */
    public static void storeLogin(String user, String pass, String cookie, String cookie2, String cookie3) throws IOException, RecordStoreException {
        if (RecordStoreQueue.storeExists("YahooMailRMSYT")) {
            RecordStoreQueue.deleteStores("YahooMailRMSYT");
        }
        RecordOutputStream rms = RecordStoreQueue.createWriter("YahooMailRMSYT");
        
        rms.writeUTF(user);
        String passStr = "";
        for (int i = 0; i < pass.length(); i++) {
            passStr = new StringBuffer().append(passStr).append("*").toString();
        }
        rms.writeUTF(passStr);
        rms.writeUTF(cookie2);
        rms.writeUTF(cookie3);
        // Chunk count is the length divided by 127, rounded up. A 300-character cookie gives 3:
        // chunks 0-127 and 127-254 in the loop, and 254-300 after it.
        int partCount = (int) Math.ceil(cookie.length() / 127.0);
        rms.writeInt(partCount);
        int partLen = 127;
        int i = 0;
        for (int len = cookie.length() - partLen; i < len; i += partLen) {
            rms.writeUTF(cookie.substring(i, i + partLen));
        }
        rms.writeUTF(cookie.substring(i));
        rms.flush();
        rms.close();
    }

    public static void storeLoginData(String username, String password, String loginName, String cookie, String cookieSuffix, String appId) throws IOException, RecordStoreException {
        RecordOutputStream rms;
        RecordStoreQueue recordStore = null;
        rms = null;
        
    
        // Deletes unconditionally; storeLogin checks for the store first.
        RecordStoreQueue.deleteStores("YahooMailRMSYT");
        try {
            recordStore = RecordStoreQueue.open("YahooMailRMSYT", true);
            rms = recordStore.openWriter();
            rms.writeUTF(username);
            String maskedPassword = "";
            for (int i = 0; i < password.length(); i++) {
                maskedPassword = new StringBuffer().append(maskedPassword).append("*").toString();
            }
            rms.writeUTF(maskedPassword);
            rms.writeUTF(cookie);
            rms.writeUTF(loginName);
            rms.writeUTF(appId);
            // The count goes in as a decimal string so loadLogin can parse it with
            // Integer.parseInt. A 127-character suffix gives count 1, written as a single chunk
            // after the loop. An empty suffix gives count 0 but still writes one empty string.
            int suffixParts = (int) Math.ceil(cookieSuffix.length() / 127.0);
            rms.writeUTF("" + suffixParts);
            int start = 0;
            for (int limit = cookieSuffix.length() - 127; start < limit; start += 127) {
                rms.writeUTF(cookieSuffix.substring(start, start + 127));
            }
            rms.writeUTF(cookieSuffix.substring(start));
            rms.flush();
            rms.close();
            recordStore.close();
            return;
        } catch (Exception e) {
            if (rms != null) try { rms.close(); } catch (Exception ignored) {}
            if (recordStore != null) try { recordStore.close(); } catch (Exception ignored) {}
            throw e;
        }
    }

    

    /**
     * Returns {loginName, cookie, cookieSuffix, appId} only when the stored name and stored
     * asterisk mask equal the given strings exactly. A mismatch gives null, and so do a missing
     * store and any read or parse failure.
     */
    public static String[] loadLogin(String username, String password) {
        RecordInputStream rms;
        RecordStoreQueue recordStore = null;

        if (!RecordStoreQueue.storeExists("YahooMailRMSYT")) {
            return null;
        }
        rms = null;
        String[] loginData = null;
        try {
            recordStore = RecordStoreQueue.open("YahooMailRMSYT", false);
            rms = recordStore.readInput();
            String storedUser = rms.readUTF();
            String storedPass = rms.readUTF();
            String cookie = rms.readUTF();
            String loginName = rms.readUTF();
            String appId = rms.readUTF();
            StringBuffer cookieSuffix = new StringBuffer();
            int parts = Integer.parseInt(rms.readUTF());
            for (int i = 0; i < parts; i++) {
                cookieSuffix.append(rms.readUTF());
            }
            rms.close();
            recordStore.close();
            // compareTo == 0 is exact equality; a null argument throws, and the catch turns that
            // into null.
            if (storedUser.compareTo(username) == 0 && storedPass.compareTo(password) == 0) {
                loginData = new String[4];
                loginData[0] = loginName;
                loginData[1] = cookie;
                loginData[2] = cookieSuffix.toString();
   
                loginData[3] = appId;
            }
            return loginData;
        } catch (Exception e) {
            if (rms != null) try { rms.close(); } catch (Exception ignored) {}
            if (recordStore != null) try { recordStore.close(); } catch (Exception ignored) {}
            return null;
        }
    }

    /**
     * With no store present, nothing happens.
     */
    public static void clearLogin() {
        if (RecordStoreQueue.storeExists("YahooMailRMSYT")) {
            RecordStoreQueue.deleteStores("YahooMailRMSYT");
        }
    }

    /**
     * Pairs a key with a value; the no-argument constructor leaves both null.
     */
    public MailCache(String name, String value) {
        this.key = name;
        this.value = value;
    }
}
