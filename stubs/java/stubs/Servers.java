// Stands in for every server the client names (mail web service, sign-in, uploads, feedback, files, usage agent, SMS info).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One program: plain HTTP on 127.0.0.1:80 for all hosts (by path), TLS on 127.0.0.1:443 for the same
 * paths and the SMS sign-up info. Run: java -cp CLASSES stubs.Servers [dataDir]; in a test: Servers.start("stubs") / stop().
 */
public final class Servers {
    public static final String STORE_PASSWORD = "changeit";
    /** Trust store holding the TLS certificate made at start; give it to the client JVM. */
    public static final File TRUST_STORE = new File(System.getProperty("java.io.tmpdir"), "stubs-tls/trust.p12");
    static final File KEY_STORE = new File(System.getProperty("java.io.tmpdir"), "stubs-tls/server.p12");
    /**
     * JSON-RPC calls with expired credentials are answered with this status. 200 by default: under
     * MicroEmulator a 401 makes HttpConnection.openInputStream throw, so the client would never read
     * "Expired credentials" and sign in again. -Dstubs.expiredStatus=401 answers 401 instead.
     */
    static final int EXPIRED_STATUS = Integer.getInteger("stubs.expiredStatus", 200);
    static final String EXPIRED_BODY = "{\"result\":null,\"error\":{\"code\":\"Client.ExpiredCredentials\",\"message\":\"Expired credentials\"}}";

    /** Milliseconds every JSON-RPC call waits before it is answered (a slow server, e.g. to cancel a request). */
    public static volatile long rpcDelay;
    public static Mailbox mail;
    public static Login login;
    public static Captcha captcha;
    public static String loginServer;
    public static File dataDir;
    /** Problem reports received: {query, body}. */
    public static final List<String[]> feedback = Collections.synchronizedList(new ArrayList<>());
    /** Paths under /langpacks/ asked for (language packs, update.xml), in order. */
    public static final List<String> files = Collections.synchronizedList(new ArrayList<>());
    /** Usage agent reports received, as decoded by usageSummary. */
    public static final List<String> usage = Collections.synchronizedList(new ArrayList<>());
    /** Paths asked for over plain HTTP (port 80), in order. */
    public static final List<String> plain = Collections.synchronizedList(new ArrayList<>());
    /** When set, update.xml offers this version instead of the one in the file. */
    public static volatile String updateVersion;

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs");
        System.out.println("stubs: HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443; trust store " + TRUST_STORE
                + " password " + STORE_PASSWORD);
    }

    /** Loads dataDir/mailbox.json, binds both ports and returns. */
    public static synchronized void start(String dir) throws Exception {
        dataDir = new File(dir);
        String json = new String(Files.readAllBytes(new File(dataDir, "mailbox.json").toPath()), StandardCharsets.UTF_8);
        mail = new Mailbox(json);
        login = new Login(mail);
        Map<String, Object> d = Json.map(Json.parse(json));
        loginServer = Json.str(d, "loginServer", "login.yahoo.com");
        captcha = new Captcha(Json.str(d, "captchaHost", "us.mg.mail.yahoo.com"));
        feedback.clear();
        files.clear();
        usage.clear();
        plain.clear();
        pool = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", Servers::handle);
        http.setExecutor(pool);
        http.start();
        makeKey();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/w/login/reg_sms_info", ex -> send(ex, 200, "application/json",
                Json.write(Json.obj("registration_sms", Json.obj("shortcode", mail.smsShortcode, "command", mail.smsCommand)))));
        https.createContext("/", Servers::handle);
        https.setExecutor(pool);
        https.start();
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            // started inside the client's JVM (a test): let its HttpsURLConnections trust the key made here
            KeyStore ts = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(TRUST_STORE)) {
                ts.load(in, STORE_PASSWORD.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
        https = null;
    }

    // ---- TLS key, made with the JDK's keytool only where none is there yet: servers started again keep it ----

    private static void makeKey() throws Exception {
        if (KEY_STORE.exists() && TRUST_STORE.exists()) return;
        KEY_STORE.getParentFile().mkdirs();
        KEY_STORE.delete();
        TRUST_STORE.delete();
        File cert = new File(KEY_STORE.getParentFile(), "server.cer");
        cert.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        run(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-alias", "stubs",
                "-dname", "CN=mlogin.yahoo.com", "-ext", "SAN=dns:mlogin.yahoo.com,dns:us.mg.mail.yahoo.com,dns:login.yahoo.com,dns:login.mail.example,dns:files.example,dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(), "-storepass", STORE_PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", "stubs", "-keystore", KEY_STORE.getPath(), "-storepass", STORE_PASSWORD,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stubs", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", TRUST_STORE.getPath(), "-storepass", STORE_PASSWORD);
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + new String(out));
    }

    /** The server side of the TLS key made at start; a test's own TLS server can use it too. */
    public static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- plain HTTP, dispatched by path ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (!(ex instanceof HttpsExchange)) plain.add(path);
            System.out.println("stubs: " + ex.getRequestMethod() + " " + (ex instanceof HttpsExchange ? "https://" : "")
                    + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI()
                    + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
            if (path.equals("/ws/get_login_server")) {
                send(ex, 200, "text/plain", loginServer + "\r\n");
            } else if (path.equals("/ws/get_challenge")) {
                send(ex, 200, "text/plain", login.challenge());
            } else if (path.equals("/config/pwtoken_get")) {
                send(ex, 200, "text/plain", login.pwtokenGet(q.get("login"), q.get("passwd"), q.get("challenge")));
            } else if (path.equals("/config/pwtoken_login")) {
                send(ex, 200, "text/plain", login.pwtokenLogin(q.get("token")));
            } else if (path.equals("/ws/mail/v2.0/jsonrpc")) {
                jsonRpc(ex, q, cookie, body);
            } else if (path.equals("/ya/upload")) {
                if (!login.cookieValid(cookie)) {
                    send(ex, 401, "application/json", EXPIRED_BODY);
                    return;
                }
                upload(ex, body);
            } else if (path.equals("/ya/download")) {
                if (!login.cookieValid(cookie)) {
                    send(ex, 401, "application/json", EXPIRED_BODY);
                    return;
                }
                Object[] part = mail.partData(q.get("fid"), q.get("mid"), q.get("pid"));
                if (part == null) send(ex, 404, "text/plain", "no such part");
                else send(ex, 200, (String) part[0], (byte[]) part[1]);
            } else if (path.startsWith("/ws/contacts/")) {
                if (!login.cookieValid(cookie)) {
                    send(ex, 401, "application/json", EXPIRED_BODY);
                    return;
                }
                if (path.equals("/ws/contacts/all")) send(ex, 200, "application/json", Json.write(mail.allContacts()));
                else send(ex, 200, "application/json", Json.write(mail.searchContacts(unescape(q.getOrDefault("query", "")),
                        "name".equals(q.get("fields")) ? 1 : 0)));
            } else if (path.equals("/upload")) {
                String text = new String(body, StandardCharsets.UTF_8);
                feedback.add(new String[] {ex.getRequestURI().getRawQuery(), text});
                System.out.println("stubs: problem report r=" + q.get("r") + " intl=" + q.get("intl") + " bn=" + q.get("bn")
                        + "\n---\n" + text + "\n---");
                send(ex, 200, "text/plain", "OK");
            } else if (path.startsWith("/captcha/")) {
                byte[] png = captcha.image(path);
                if (png == null) send(ex, 404, "text/plain", "no such image");
                else send(ex, 200, "image/png", png);
            } else if (path.startsWith("/langpacks/")) {
                // /langpacks/<appCode>/<file>: the app code segment is not checked
                String rest = path.substring("/langpacks/".length());
                rest = rest.indexOf('/') >= 0 ? rest.substring(rest.indexOf('/') + 1) : rest;
                File f = new File(new File(dataDir, "langpacks"), urlDecode(rest));
                files.add(rest);
                if (rest.contains("..") || !f.isFile()) send(ex, 404, "text/plain", "not found");
                else if (rest.equals("update.xml") && updateVersion != null)
                    send(ex, 200, "text/xml", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                            .replaceAll("<Version>[^<]*</Version>", "<Version>" + updateVersion + "</Version>"));
                else send(ex, 200, f.getName().endsWith(".xml") ? "text/xml" : "text/plain", Files.readAllBytes(f.toPath()));
            } else if (path.equals("/aap.do")) {
                usage.add(usageSummary(body));
                System.out.println("stubs: usage report " + usage.get(usage.size() - 1));
                send(ex, 200, "application/octet-stream", new byte[0]);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "" + e);
        }
    }

    private static void jsonRpc(HttpExchange ex, Map<String, String> q, String cookie, byte[] body) throws IOException {
        try {
            Thread.sleep(rpcDelay);
        } catch (InterruptedException e) {
        }
        if (!login.cookieValid(cookie) || (q.containsKey("wssid") && !login.sessionValid(q.get("wssid")))) {
            send(ex, EXPIRED_STATUS, "application/json", EXPIRED_BODY);
            return;
        }
        if (!q.containsKey("wssid")) {
            String url = "http://us.mg.mail.yahoo.com/ws/mail/v2.0/jsonrpc?wssid=" + login.newSession();
            Map<String, Object> e = Mailbox.error("Client.ClientRedirect.SessionIdReissue", "Session id reissued");
            Json.map(e.get("error")).put("detail", Json.obj("url", url));
            send(ex, 200, "application/json", Json.write(e));
            return;
        }
        Map<String, Object> req = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
        List<Object> params = Json.list(req.get("params"));
        Map<String, Object> p = params.isEmpty() ? new HashMap<>() : Json.map(params.get(0));
        String[] cap = {ex.getRequestHeaders().getFirst("X-HumanVerification-ImageUrl"),
                ex.getRequestHeaders().getFirst("X-HumanVerification-Answer")};
        String answer = Json.write(mail.call(Json.str(req, "method", ""), p, cap, captcha));
        System.out.println("stubs:   " + (answer.length() > 300 ? answer.substring(0, 300) + "..." : answer));
        send(ex, 200, "application/json", answer);
    }

    /** Keeps the one file part of a multipart/form-data body; answers [{"id":...}]. */
    private static void upload(HttpExchange ex, byte[] body) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = ct == null || ct.indexOf("boundary=") < 0 ? null : ct.substring(ct.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = boundary == null ? -1 : text.indexOf("--" + boundary);
        int headEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        int end = headEnd < 0 ? -1 : text.indexOf("\r\n--" + boundary, headEnd + 4);
        if (end < 0) {
            send(ex, 200, "application/json", Json.write(Mailbox.error("Client.InvalidRequest", "No file part")));
            return;
        }
        String head = text.substring(start, headEnd);
        String filename = between(head, "filename=\"", "\"");
        String type = null;
        for (String line : head.split("\r\n"))
            if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
        byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
        String id = mail.upload(filename, type, data);
        System.out.println("stubs: upload " + filename + " " + type + " " + data.length + " bytes -> " + id);
        send(ex, 200, "application/json", Json.write(List.of(Json.obj("id", id))));
    }

    /** apiKey, app version and record counts of the usage agent's binary report. */
    private static String usageSummary(byte[] body) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            String s = "format " + in.readShort() + "/" + in.readShort() + "/" + in.readShort() + " at " + in.readLong();
            s += " apiKey=" + in.readUTF() + " version=" + in.readUTF() + " device=" + in.readUTF();
            in.readLong();
            in.readLong();
            int pairs = in.readShort();
            for (int i = 0; i < pairs; i++) s += " " + in.readUTF() + "=" + in.readUTF();
            return s + " sessions=" + in.readShort() + " (" + body.length + " bytes)";
        } catch (IOException e) {
            return body.length + " bytes, not decoded: " + e;
        }
    }

    // ---- helpers ----

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.length() > 0) m.put(urlDecode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : urlDecode(kv.substring(i + 1)));
        }
        return m;
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Undoes the contact search form's escaping of \\ \" and \/ (a backslash takes the next character as it is). */
    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i);
            b.append(c);
        }
        return b.toString();
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        if (i < 0) return null;
        int j = s.indexOf(b, i + a.length());
        return j < 0 ? null : s.substring(i + a.length(), j);
    }
}
