/*
 * Sends one JSON-RPC body to the mail web service and hands the raw reply to the callback under
 * the caller's request id. Headers come from the client's buildHeaders, given the caller's extra
 * headers. The query string carries the app id and the session string the client captured at
 * login. When the failure text points to expired or missing credentials, no answer is sent from
 * here; the client is marked for re-login and a login thread is started with the same callback.
 */
package unnamed;

import main.CYahooMailClient;

public final class JsonRpcThread extends Thread {

    private final String[][] headers;
    private final String body;
    private final ResponseListener callback;
    private final int requestId;
    private final CYahooMailClient mailClient;

    public JsonRpcThread(CYahooMailClient mailClient, String[][] headers, String body, ResponseListener callback, int requestId) {
        this.mailClient = mailClient;
        this.headers = headers;
        this.body = body;
        this.callback = callback;
        this.requestId = requestId;
    }

    public final void run() {
        byte[] responseData;
        String[][] reqHeaders = mailClient.buildHeaders(headers);
        responseData = null;
        try {
            responseData = HttpClient.httpPost(new StringBuffer().
                    append("http://us.mg.mail.yahoo.com/ws/mail/v2.0/jsonrpc?appid=").
                    append(AppConfig.appId).
                    append("&").
                    append(mailClient.appId).toString(), reqHeaders, body.getBytes("UTF-8"));
            callback.onResponse(null, responseData, requestId);
            return;
        } catch (Exception e) {
            // Matches three markers case-insensitively, so a message containing "Expired
            // Credentials" matches after toLowerCase.
            if (e.getMessage() != null && (
                    e.getMessage().toLowerCase().indexOf("\"token_expired\"") >= 0 ||
                    e.getMessage().toLowerCase().indexOf("expired credentials") >= 0 ||
                    e.getMessage().toLowerCase().indexOf("missingcredentials") >= 0)) {
                // LoginThread saves this value as the mode to restore if the login then fails.
                mailClient.threadMode = 2;
                mailClient.startLoginThread(callback);
                return;
            }
            // Keeps only the message, so callers always receive a plain Exception whatever the
            // original type was.
            Exception plainError = new Exception(e.getMessage());
            callback.onResponse(plainError, responseData, requestId);
            return;
        }
    }
}
