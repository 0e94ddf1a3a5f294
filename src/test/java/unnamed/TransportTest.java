/*
 * Checks that sign-in, opening an attachment and the update check never reach the stub servers
 * over plain HTTP. It also checks that a JSON-RPC answer whose error object has no code still
 * makes HttpClient.httpPost throw. The first test drives the UI through the harness and waits for
 * update.xml to be served before it reads the stubs' record of plain requests. The second test
 * runs its own local HttpServer.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Sign-in, an attachment opened and the update check go over TLS (the stubs note every path asked
 * for over plain HTTP); a server's JSON error without a code fails the request.
 */
public class TransportTest extends AppHarness {

    @Test
    public void signInAttachmentAndUpdateCheckUseTls() throws Exception {
        signIn();
        MailListScreen list = openFolder("Inbox");
        choose(AttachmentTest.attachments(list, "Meeting notes"), "KCmdOpen");
        waitFor(AttachmentViewer.class);
        // The update check runs in the background, so this polls up to 200 times 50 ms, about ten
        // seconds, for its file.
        for (int i = 0; i < 200 && !stubs.Servers.files.contains("update.xml"); i++)
            Thread.sleep(50);
        assertTrue(stubs.Servers.files.contains("update.xml"));
        String plain = stubs.Servers.plain.toString();
        for (String path : new String[] {"/ws/get_login_server", "/ws/get_challenge", "/config/pwtoken_get",
                "/config/pwtoken_login", "/ya/download", "/update.xml"})
            assertFalse(path + " went over plain HTTP: " + plain, plain.contains(path));
    }

    @Test
    public void errorWithoutCodeFailsTheRequest() throws Exception {
        startApp();
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // request URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request body is drained before the reply is sent. Status 200 means only the JSON
            // error, not the HTTP status, can make the call fail.
            ex.getRequestBody().readAllBytes();
            byte[] body = "{\"result\":null,\"error\":{\"message\":\"Mailbox unavailable\"}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            HttpClient.httpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/ws/mail/v2.0/jsonrpc", null,
                    "{\"method\":\"ListFolders\",\"params\":[{}]}".getBytes());
            fail("the server's error was returned as a result");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Mailbox unavailable"));
        } finally {
            server.stop(0);
        }
    }
}
