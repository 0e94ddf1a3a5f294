/*
 * Checks sign-in and sign-out rules in name order against one app started once, with its sign-in
 * host repointed to an HTTPS relay started here. The relay dispatches each request by path to the
 * stub login server and counts it in a shared static. For successful token answers, tokenForm
 * picks the shape the relay returns. Tests compare the counter before and after attempts and
 * switch tokenForm. One test calls the login form's response handler directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import main.CYahooMailClient;
import stubs.Servers;

/**
 * The rules and error paths of sign-in (J3) and sign-out (J5): input checked before any request,
 * the server's error codes, the forms of the token line, sign-out without remember me, and the
 * login stored on an expired-token answer. The sign-in host is a small relay in front of the stub
 * sign-in (Servers.login) that can reshape its token answer and counts the requests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInRulesTest extends AppHarness {
    /** How the relay reshapes pwtoken_get's "0\r\n<token>\r\n": as is, without the last CRLF, with the app id before the token. */
    static volatile int tokenForm;
    /**
     * Incremented on the relay's handler thread for each request, whatever its path; volatile so
     * the test thread reads the current count.
     */
    static volatile int requests;

    @BeforeClass
    public static void relay() throws Exception {
        // The app must be running before loginServer is repointed and the Terms screen is
        // accepted.
        startApp();
        // sign-in goes over TLS: the relay serves the stubs' key
        HttpsServer relay = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.setHttpsConfigurator(new HttpsConfigurator(Servers.sslContext()));
        relay.createContext("/", ex -> {
            requests++;
            Map<String, String> q = new HashMap<>();
            // Values are URL-decoded. A request with no query leaves the map empty, so the stub
            // receives null for each parameter.
            if (ex.getRequestURI().getRawQuery() != null)
                for (String pair : ex.getRequestURI().getRawQuery().split("&"))
                    q.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            String path = ex.getRequestURI().getPath(), answer;
            // Routing is by path alone: any path other than the challenge and token-fetch paths is
            // handled as the token login.
            if (path.equals("/ws/get_challenge")) {
                answer = Servers.login.challenge();
            } else if (path.equals("/config/pwtoken_get")) {
                answer = Servers.login.pwtokenGet(q.get("login"), q.get("passwd"), q.get("challenge"));
                // Only success answers, which start with "0\r\n", are reshaped. Form 1 drops the
                // final two characters, the trailing CRLF. Form 2 inserts the app id and a dot, so
                // "0\r\nT\r\n" becomes "0\r\n<appId>.T\r\n".
                if (answer.startsWith("0\r\n") && tokenForm == 1)
                    answer = answer.substring(0, answer.length() - 2);
                else if (answer.startsWith("0\r\n") && tokenForm == 2)
                    answer = "0\r\n" + AppConfig.appId + "." + answer.substring(3);
            } else {
                answer = Servers.login.pwtokenLogin(q.get("token"));
            }
            // ISO-8859-1 writes one byte per char, so body.length is the exact length declared in
            // the headers.
            byte[] body = answer.getBytes("ISO-8859-1");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        relay.start();
        // From here on, the app's sign-in requests go to the relay instead of straight to the
        // stub.
        CYahooMailClient.loginServer = "127.0.0.1:" + relay.getAddress().getPort();
        choose(waitFor(TermsScreen.class), "KCmdAccept");
    }

    static LoginForm signInAs(String user, String password) throws Exception {
        LoginForm form = loginForm();
        // A dialog left from the previous attempt is pressed away first, and the current screen
        // must be the very form instance that loginForm() returned.
        if (current() instanceof ConfirmDialog)
            press((ConfirmDialog) current(), -5);
        assertTrue(waitFor(LoginForm.class) == form);
        submitLogin(form, user, password);
        return form;
    }

    @Test
    public void a_inputIsCheckedBeforeAnyRequestAndServerCodesShowTheirMessages() throws Exception {
        // An empty user name and a password containing a space are both rejected on the device, so
        // the request count must not move.
        int before = requests;
        signInAs("", "wonderland7");
        waitForMessage("KTextInvalidUsernamePassword");
        signInAs("alice", "wonder land");
        waitForMessage("KTextInvalidUsernamePassword");
        assertEquals(before, requests);

        // A wrong password does reach the server and shows the same message key.
        signInAs("alice", "wrong1");
        waitForMessage("KTextInvalidUsernamePassword");
        assertTrue(requests > before);
        assertFalse(client.isLoggedIn);

        // These accounts draw error 1218 and 1213/1214 answers, each with its own message key. The
        // second asks a question, and cancelling it leaves the form signed out.
        signInAs("barred1218", "any1");
        waitForMessage("error_1218");

        signInAs("locked1213", "any1");
        ConfirmDialog question = waitForMessage("KTextLoginError12131214");
        choose(question, "KCmdCancel");
        waitFor(LoginForm.class);
        assertFalse(client.isLoggedIn);
    }

    @Test
    public void b_tokenLinesWithoutEndOrWithTheAppIdSignInAndSignOutForgetsTheLogin() throws Exception {
        try {
            // The same sign-in and sign-out runs once for each non-default token shape. The
            // finally block restores form 0 for the next test.
            for (int form = 1; form <= 2; form++) {
                tokenForm = form;
                LoginForm login = signInAs("alice", "wonderland7");
                waitFor(FolderListScreen.class);
                assertTrue(client.isLoggedIn);
                // The stored-login record store exists while signed in and is deleted by a
                // sign-out without remember me.
                assertTrue(RecordStoreQueue.storeExists("YahooMailRMSYT"));

                // without remember me, sign-out clears the form and the stored login
                choose(client.folderScreen, "KCmdSignOut");
                assertTrue(waitFor(LoginForm.class) == login);
                assertEquals("", login.usernameField.getText());
                assertEquals("", login.passwordField.getText());
                assertFalse(RecordStoreQueue.storeExists("YahooMailRMSYT"));
                assertFalse(client.isLoggedIn);
            }
        } finally {
            tokenForm = 0;
        }
    }

    @Test
    public void c_anExpiredTokenAnswerStoresALoginTheNextStartCanRead() throws Exception {
        signInAs("alice", "wonderland7");
        waitFor(FolderListScreen.class);
        // The live session is copied into AccountState, and any stored login is cleared first, so
        // loadLogin can only return what the handler writes.
        String[] session = {client.loginName, client.cookie, client.cookieSuffix, client.appId};
        LoginForm form = client.loginForm;
        AccountState.accountId = session[0];
        AccountState.cookie = session[1];
        AccountState.token = session[2];
        MailCache.clearLogin();
        // The handler is called directly with an error whose message is the quoted token_expired
        // code, as if a request had failed that way.
        form.onResponse(new Exception("\"token_expired\""), null, 1);
        String[] stored = MailCache.loadLogin("alice", form.passwordField.getText());
        assertEquals(session[0], stored[0]);
        assertEquals(session[1], stored[1]);
        assertEquals(session[2], stored[2]);
        assertEquals(session[3], stored[3]);
        // The stored login loads only with a matching password; any other password yields null.
        assertNull(MailCache.loadLogin("alice", "other"));
    }
}
