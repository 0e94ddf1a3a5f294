package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1, J3: the MIDlet starts on the Terms screen, and signing in shows the account's folders. */
public class StartTest extends AppHarness {
    @Test
    public void startsOnTermsThenSignsInToTheFolders() throws Exception {
        startApp();
        waitFor(TermsScreen.class);
        // The returned screen goes unused; the checks go by the shown text and the client's state.
        FolderListScreen folders = signIn();
        waitForText("Inbox");
        assertTrue(client.isLoggedIn);
    }
}
