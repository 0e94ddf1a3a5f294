/*
 * Fetches one message part into memory with a GET to the same download URL that
 * AttachmentDownloader builds. It then hands the bytes or the exception to the callback with
 * request code 25, called once on this thread.
 */
package unnamed;

import main.CYahooMailClient;

public final class PartDownloader extends Thread {

    private final String messageId;
    private final String folderId;
    private final String partId;
    private final ResponseListener callback;
    private final CYahooMailClient mailClient;

    public PartDownloader(CYahooMailClient mailClient, String messageId, String folderId, String partId, ResponseListener callback) {
        this.mailClient = mailClient;
        this.messageId = messageId;
        this.folderId = folderId;
        this.partId = partId;
        this.callback = callback;
    }

    public final void run() {
        StringBuffer url;
        (url = new StringBuffer()).append("https://us.mg.mail.yahoo.com/ya/download");
        url.append("?mid=").append(StringUtil.urlEncode(this.messageId));
        url.append("&fid=").append(StringUtil.urlEncode(this.folderId));
        url.append("&pid=").append(StringUtil.urlEncode(this.partId));
        url.append("&tnef=&clean=0&inline=0");
        String[][] headers = mailClient.buildHeaders(null);
        Exception error = null;
        byte[] result = null;
        try {
            // The whole part comes back as one byte array rather than a file, so its size is
            // limited by available memory.
            result = HttpClient.httpGet(url.toString(), headers);
        } catch (Exception e) {
            error = e;
        }
        this.callback.onResponse(error, result, 25);
    }
}
