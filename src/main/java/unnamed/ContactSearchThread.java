package unnamed;

import main.CYahooMailClient;

/**
 * Contact search in two passes over the same query: mode 0 asks for the e-mail addresses
 * (answered as 23), mode 1 for the names of the same contacts (answered as 28). The reply is
 * query-shaped JSON (query.results.contact) read by CYahooMailClient.parseContactSearch and
 * fillContactNames.
 */
public final class ContactSearchThread implements Runnable {

    private final byte mode;
    private final String query;
    private final ResponseListener callback;
    private final CYahooMailClient mailClient;

    public ContactSearchThread(CYahooMailClient mailClient, byte mode, String query, ResponseListener callback) {
        this.mailClient = mailClient;
        this.mode = mode;
        this.query = query;
        this.callback = callback;
    }

    public final void run() {
        StringBuffer url;
        (url = new StringBuffer()).append("http://us.mg.mail.yahoo.com/ws/contacts/search");
        // Any mode other than 0 asks for names.
        url.append("?fields=").append(this.mode == 0 ? "email" : "name");
        // The query is URL-encoded because it is user text placed in the URL.
        url.append("&query=").append(StringUtil.urlEncode(this.query));
        String[][] headers = mailClient.buildHeaders(null);
        Exception error = null;
        byte[] result = null;
        try {
            // The request blocks this thread; on failure, result stays null.
            result = HttpClient.httpGet(url.toString(), headers);
        } catch (Exception e) {
            error = e;
        }
        // The callback runs exactly once; any mode other than 0 answers as 28.
        this.callback.onResponse(error, result, this.mode == 0 ? 23 : 28);
    }
}
