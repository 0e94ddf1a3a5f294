/*
 * Signs the client in and leaves the session strings on the shared CYahooMailClient object. The
 * client's threadMode acts as both guard and status: 3 while a login runs, 1 after success, 2 when
 * the user must sign in again, and the mode found at entry is put back on most failures. The steps
 * run in order. A cached login matching the typed name and password is reused if present.
 * Otherwise the login server host is fetched once, a challenge is answered with a double MD5 hash
 * to get a token, the token is exchanged for cookie lines, and a ListFolders call yields the query
 * string that later requests append. Most paths end with one callback using request code 1; the
 * missing-credentials path shows the login form instead.
 */
package unnamed;

import main.CYahooMailClient;

public final class LoginThread extends Thread {

    private final ResponseListener callback;
    private final CYahooMailClient mailClient;

    public LoginThread(CYahooMailClient mailClient, ResponseListener callback) {
        this.mailClient = mailClient;
        this.callback = callback;
    }

    public final void run() {
        // A login already in progress makes this run return with no callback.
        if (mailClient.threadMode == 3) {
            return;
        }
        // Saved so failure paths can restore it, for example 2 when JsonRpcThread started this
        // login.
        int previousMode = mailClient.threadMode;
        mailClient.threadMode = 3;

        String[] loginData;
        // Only when not logged in. The cache is checked with the login form's current text, and
        // loadLogin compares it with the stored name and asterisk mask, so a match needs the
        // password field to hold that same mask.
        if (!mailClient.isLoggedIn && (loginData = MailCache.loadLogin(mailClient.loginForm.usernameField.getText(), mailClient.loginForm.passwordField.getText())) != null) {
            mailClient.loginName = loginData[0];
            mailClient.cookie = loginData[1];
            mailClient.cookieSuffix = loginData[2];
  
            mailClient.appId = loginData[3];
            // A cached login counts only if name, cookie and suffix are all non-null. Then every
            // network step is skipped and success is reported.
            if (mailClient.loginName != null && mailClient.cookie != null && mailClient.cookieSuffix != null) {
                mailClient.isLoggedIn = true;
                mailClient.threadMode = 1;
                callback.onResponse(null, null, 1);
                return;
            }
        }

        String clientId = null;
        // A non-empty device id is sent as an X-Client-Id header on every request below; otherwise
        // headers stay null.
        if (CYahooMailClient.deviceIdOf(mailClient) != null && CYahooMailClient.deviceIdOf(mailClient).length() > 0) {
            clientId = CYahooMailClient.deviceIdOf(mailClient);
        }
        String[][] headers = null;
        if (clientId != null) {
            headers = new String[1][2];
            headers[0][0] = "X-Client-Id";
            headers[0][1] = clientId;
        }

        // The login server host is static and fetched only while empty, so later logins reuse it.
        if (CYahooMailClient.loginServer.length() == 0) {
            try {
                byte[] responseData = HttpClient.httpGet("https://login.yahoo.com/ws/get_login_server", headers);
                CYahooMailClient.loginServer = new String(responseData).trim();
            } catch (Exception e) {
                mailClient.threadMode = previousMode;
                callback.onResponse(e, null, 1);
                return;
            }
        }

        StringBuffer loginUrl = new StringBuffer();
        if (!mailClient.isLoggedIn) {
            try {
                byte[] responseData = HttpClient.httpGet(new StringBuffer().append("https://").append(CYahooMailClient.loginServer).append("/ws/get_challenge").toString(), headers);
                String challenge = new String(responseData).trim();
                // Strips a leading "0\r\n" status prefix, so "0\r\nabc" becomes "abc". A reply
                // shorter than three characters throws, and the catch reports it.
                if (challenge.substring(0, 3).equals("0\r\n")) {
                    challenge = challenge.substring(3);
                }
                // The answer is md5hex(md5hex(session token) + challenge). The first digest's hex
                // text is joined with the challenge and hashed again, and the challenge itself is
                // sent alongside.
                Md5Digest md5 = new Md5Digest();
                md5.update(CYahooMailClient.sessionTokenOf(mailClient));
                String passDigest = md5.digestHex();
                String hashInput = new StringBuffer().append(passDigest).append(challenge).toString();
                md5 = new Md5Digest();
                md5.update(hashInput);
                String finalHash = md5.digestHex();
                responseData = HttpClient.httpGet(new StringBuffer().append("https://").append(CYahooMailClient.loginServer)
                        .append("/config/pwtoken_get?src=").append(AppConfig.appId)
                        .append("&login=").append(StringUtil.urlEncode(CYahooMailClient.userNameOf(mailClient)))
                        .append("&passwd=").append(StringUtil.urlEncode(finalHash))
                        .append("&md5=1&challenge=").append(StringUtil.urlEncode(challenge)).toString(), headers);
                String response = new String(responseData);
                // Any reply not starting with '0' is reported as a wrong user name or password,
                // along with the raw reply bytes. An empty reply makes charAt throw, and the catch
                // below reports it.
                if (response.charAt(0) != '0') {
                    mailClient.threadMode = previousMode;
                    callback.onResponse(new Exception(Localizer.getText("KTextInvalidUsernamePassword")), responseData, 1);
                    return;
                }
                int endIndex;
                // The token is the text after the three-character prefix, up to the first carriage
                // return or to the end when there is none.
                String tokenData = response.substring(3);
                if ((endIndex = tokenData.indexOf("\r")) == -1) {
                    endIndex = tokenData.length();
                }
                mailClient.loginName = tokenData.substring(0, endIndex);
                // When the token contains the app id, its first appId.length()+1 characters are
                // cut off. With app id "ab", the token "ab:xyz" becomes "xyz".
                if (mailClient.loginName.indexOf(AppConfig.appId) >= 0) {
                    mailClient.loginName = mailClient.loginName.substring(AppConfig.appId.length() + 1);
                }
                loginUrl.append(new StringBuffer().append("https://").append(CYahooMailClient.loginServer).append("/config/pwtoken_login?src=").append(AppConfig.appId).toString());
                loginUrl.append(new StringBuffer().append("&token=").append(mailClient.loginName).toString());
            } catch (Exception e) {
                mailClient.threadMode = previousMode;
                callback.onResponse(e, null, 1);
                return;
            }
            // After a fresh token, the cache is discarded and account state is saved. saveState
            // masks AccountState.password, which must therefore be non-null here.
            MailCache.clearLogin();
            AccountState.saveState();
        } else {
            // Already logged in: the stored loginName is reused as the token, with no new
            // challenge.
            loginUrl.append(new StringBuffer().append("https://").append(CYahooMailClient.loginServer).append("/config/pwtoken_login?src=").append(AppConfig.appId).toString());
            loginUrl.append(new StringBuffer().append("&token=").append(mailClient.loginName).toString());
        }
        Exception fatalError = null;
        try {
            byte[] responseData = HttpClient.httpGet(loginUrl.toString(), headers);
            if (responseData != null) {
                String loginReply = new String(responseData);
                // Cleared first so that only lines from this reply can fill them. A reply lacking
                // them leaves them null, which fails the completeness check below.
                mailClient.cookie = null;
                mailClient.cookieSuffix = null;
                String[] lines = StringUtil.split(loginReply, "\n");
                int missingCredentials = 0;
                for (int i = 0; i < lines.length; i++) {
                    // A line starting with "100" flags missing credentials. Lines starting with
                    // "y=" or "t=", in any case, become cookie and cookieSuffix after trimming,
                    // and the last such line wins.
                    if (lines[i].toLowerCase().indexOf("100") == 0) {
                        missingCredentials = 1;
                    }

                    if (lines[i].toLowerCase().indexOf("y=") == 0) {
                        mailClient.cookie = lines[i].trim();
                        continue;
                    }
                    if (lines[i].toLowerCase().indexOf("t=") != 0) continue;
                    mailClient.cookieSuffix = lines[i].trim();
                }
                // This path returns without calling the callback; it resets the UI state and shows
                // the login form with a message. Unless "remember me" is checked, the typed name
                // and password, the account state and the login cache are also wiped.
                if (missingCredentials != 0) {
                    // Missing credentials: show login screen so user can retry.
                    mailClient.threadMode = 2;
                    mailClient.folderScreen.stopRefreshTimer();
                    if (!mailClient.loginForm.rememberMeBox.checked) {
                        mailClient.loginForm.passwordField.setText("");
                        mailClient.loginForm.usernameField.setText("");
                        AccountState.clearState();
                        MailCache.clearLogin();
                    }
                    mailClient.isLoggedIn = false;
                    MailHeaderItem.showMailIcon = false;
                    MailHeaderItem.showPostbox = false;
                    mailClient.loginForm.clearOnEdit = false;
                    mailClient.loginForm.passwordField.setText("");
                    
                    mailClient.showScreen(mailClient.loginForm, false);
                    mailClient.loginForm.showMessage(Localizer.getText("KTextMissingCredentials"));
                    return;
                }
                // The folder list response carries the query string that later requests append.
                byte[] folderReply = HttpClient.httpPost("http://us.mg.mail.yahoo.com/ws/mail/v2.0/jsonrpc",
                        mailClient.buildHeaders(null),
                        "{\"method\":\"ListFolders\",\"params\":[{}]}".getBytes());
                String responseText = new String(folderReply);
                // Takes the text after the first '?' up to the next double quote. For example,
                // ...?a=1&b=2"... yields "a=1&b=2". With no quote after it, substring throws and
                // the previous mode is restored.
                String query = responseText.substring(responseText.toLowerCase().indexOf("?") + 1);
                String appId = query.substring(0, query.indexOf("\""));
                mailClient.appId = appId;
                // On success the mode becomes 1 and the session is saved twice: in AccountState,
                // and in MailCache keyed by the form's current name and password. Save failures
                // are ignored, so the login still counts as done.
                if (mailClient.loginName != null && mailClient.cookie != null && mailClient.cookieSuffix != null) {
                    mailClient.threadMode = 1;
                    try {
                        AccountState.accountId = mailClient.loginName;
                        AccountState.serverHost = CYahooMailClient.loginServer;
                        AccountState.cookie = mailClient.cookie;
                        AccountState.token = mailClient.cookieSuffix;
                        AccountState.saveState();
                        MailCache.storeLoginData(mailClient.loginForm.usernameField.getText(),
                                mailClient.loginForm.passwordField.getText(), mailClient.loginName,
                                mailClient.cookie, mailClient.cookieSuffix, mailClient.appId);
                    } catch (Exception ignore) {
                    }
                } else {
                    mailClient.threadMode = 2;
                }
            } else {
                mailClient.threadMode = 2;
            }
        } catch (Exception e) {
            fatalError = e;
            mailClient.threadMode = previousMode;
        }

        // Reached after success, after the incomplete-cookie and null-reply cases (mode 2, no
        // error), and after an exception (previous mode restored, error passed on).
        callback.onResponse(fatalError, null, 1);
    }
}
