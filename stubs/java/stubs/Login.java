// Stands in for the sign-in service: challenges, MD5 password tokens, Y/T cookies and mail session ids.
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Login {
    private final Mailbox box;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> challenges = new HashSet<>();
    /** T cookie line -> Y cookie line of the same sign-in. */
    private final Map<String, String> cookies = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();

    public Login(Mailbox box) {
        this.box = box;
    }

    private String rand(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static String md5hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The account's long-lived token; derived from the account so that it outlives a restart of the servers. */
    private String token() {
        return "AB" + md5hex("token:" + box.login + ":" + box.password);
    }

    /** GET /ws/get_challenge */
    public synchronized String challenge() {
        String c = rand(12);
        challenges.add(c);
        return "0\r\n" + c + "\r\n";
    }

    /** GET /config/pwtoken_get: passwd = hex(MD5(hex(MD5(password)) + challenge)). */
    public synchronized String pwtokenGet(String login, String passwd, String challenge) {
        if (login != null && box.loginErrors.containsKey(login.toLowerCase())) return box.loginErrors.get(login.toLowerCase()) + "\r\n";
        if (login == null || !login.equalsIgnoreCase(box.login)) return "1235\r\n";
        if (challenge == null || passwd == null || !challenges.remove(challenge)
                || !passwd.equalsIgnoreCase(md5hex(md5hex(box.password) + challenge))) return "1212\r\n";
        return "0\r\n" + token() + "\r\n";
    }

    /** GET /config/pwtoken_login: fresh Y and T cookie lines for a known token, "100" otherwise. */
    public synchronized String pwtokenLogin(String token) {
        if (!token().equals(token)) return "100\r\n";
        String y = "Y=v=1&n=" + rand(8) + "&l=" + box.login + "&p=m2";
        String t = "T=z=" + rand(10) + "&a=" + rand(4) + "&sk=" + rand(6);
        cookies.put(t, y);
        return "0\r\n" + y + "\r\n" + t + "\r\ncookievalidfor=86400\r\n";
    }

    /** True when the Cookie header carries a Y and T pair handed out by pwtokenLogin. */
    public synchronized boolean cookieValid(String header) {
        if (header == null) return false;
        String y = null, t = null;
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith("Y=")) y = part;
            if (part.startsWith("T=")) t = part;
        }
        return t != null && y != null && y.equals(cookies.get(t));
    }

    public synchronized String newSession() {
        String s = rand(10);
        sessions.add(s);
        return s;
    }

    public synchronized boolean sessionValid(String s) {
        return s != null && sessions.contains(s);
    }

    /** Forgets every cookie and session id (tokens stay), so the client's next call must sign in again. */
    public synchronized void expire() {
        cookies.clear();
        sessions.clear();
    }
}
