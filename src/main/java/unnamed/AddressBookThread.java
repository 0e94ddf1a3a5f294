package unnamed;

import main.CYahooMailClient;

/**
 * Fetches the whole address book (the user's connections), answered as 23 in the query-shaped
 * JSON with a fields list per contact that CYahooMailClient.parseContacts reads.
 */
public final class AddressBookThread extends Thread {

    private final ResponseListener callback;
    private final CYahooMailClient mailClient;

    public AddressBookThread(CYahooMailClient mailClient, ResponseListener callback) {
        this.mailClient = mailClient;
        this.callback = callback;
    }

    public final void run() {
        // On failure, result stays null and the error is passed on instead.
        String[][] headers = mailClient.buildHeaders(null);
        Exception error = null;
        byte[] result = null;
        try {
            result = HttpClient.httpGet("http://us.mg.mail.yahoo.com/ws/contacts/all", headers);
        } catch (Exception e) {
            error = e;
        }
        // The callback runs exactly once on this thread, with either an error or the reply bytes.
        this.callback.onResponse(error, result, 23);
    }
}
