package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import org.junit.Test;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import main.CYahooMailClient;

/**
 * LoginThread.run against a local login server: the passwd it sends to pwtoken_get must be
 * hex(MD5(hex(MD5(password)) + challenge)); the expected value is from python3 hashlib.
 * Needs the whole tree to compile.
 */
public class LoginThreadHashTest {

    /**
     * Makes an instance without running any constructor, so every field holds its default until
     * set.
     */
    private static Object allocate(Class type) throws Exception {
        Class unsafeClass = Class.forName("sun.misc.Unsafe");
        Field field = unsafeClass.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return unsafeClass.getMethod("allocateInstance", Class.class).invoke(field.get(null), type);
    }

    /** Answers every call with null, 0 or false, and interface results with another such proxy. */
    private static Object inert(Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            if (method == null) {
                // Called while the proxy class itself is still being initialized.
                return null;
            }
            Class result = method.getReturnType();
            if (result.isPrimitive() && result != void.class) {
                // A one-element primitive array holds that type's default, 0 or false.
                return Array.get(Array.newInstance(result, 1), 0);
            }
            return result.isInterface() ? inert(result) : null;
        });
    }

    /**
     * getDeclaredField finds only fields declared in the target's own class, not inherited ones.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test(timeout = 30000)
    public void sendsChallengeHash() throws Exception {
        // One slot the handler thread fills; the array is also the lock the test waits on.
        final String[] query = new String[1];
        // sign-in goes over TLS: the stubs make the key and let this JVM trust it
        stubs.Servers.start(System.getProperty("stubs.dir", "stubs"));
        // Port 0 takes any free port; the one chosen is handed to the client below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(stubs.Servers.sslContext()));
        server.createContext("/", exchange -> {
            byte[] body;
            if (exchange.getRequestURI().getPath().equals("/ws/get_challenge")) {
                // A leading 0 line, then the challenge the expected passwd hash is built from.
                body = "0\r\nAbCdEf0123456789\r\n".getBytes();
            } else {
                synchronized (query) {
                    if (exchange.getRequestURI().getPath().equals("/config/pwtoken_get")) {
                        query[0] = exchange.getRequestURI().getRawQuery();
                    }
                    // Every other request wakes the waiter, which checks again whether pwtoken_get
                    // has arrived.
                    query.notifyAll();
                }
                body = "1\r\n".getBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            // Screens build Commands in static initializers; they need a (here inert) emulator device.
            DeviceFactory.setDevice((Device) inert(Device.class));
            // Built without constructors: only the fields LoginThread reads before pwtoken_get.
            CYahooMailClient client = (CYahooMailClient) allocate(CYahooMailClient.class);
            LoginForm form = (LoginForm) allocate(LoginForm.class);
            TextInputItem user = (TextInputItem) allocate(TextInputItem.class);
            TextInputItem password = (TextInputItem) allocate(TextInputItem.class);
            user.text = new StringBuffer("user@example.com");
            password.text = new StringBuffer("secret12");
            form.usernameField = user;
            form.passwordField = password;
            client.loginForm = form;
            set(client, "userName", "user@example.com");
            set(client, "sessionToken", "secret12");
            CYahooMailClient.loginServer = "127.0.0.1:" + server.getAddress().getPort();

            new LoginThread(client, (error, data, code) -> { }).start();
            synchronized (query) {
                // A loop, since wake-ups come from other requests too.
                while (query[0] == null) {
                    query.wait();
                }
            }
            assertNotNull(query[0]);
            // The login's @ is sent as %40.
            assertEquals("src=" + AppConfig.appId + "&login=user%40example.com&passwd=54c10b2d45d5f0252d70a3406d663e03"
                    + "&md5=1&challenge=AbCdEf0123456789", query[0]);
        } finally {
            // Runs even when the wait hits the 30-second timeout.
            server.stop(0);
            stubs.Servers.stop();
        }
    }
}
