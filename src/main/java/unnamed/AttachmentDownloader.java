/*
 * A worker thread that downloads one message part and saves it to a local path. run builds the
 * download URL from the URL-encoded message, folder and part ids, takes request headers from the
 * client, and hands the progress listener to the download call. The result or the caught exception
 * then goes to the callback with request code 12, called on this thread.
 */
package unnamed;

import main.CYahooMailClient;

public final class AttachmentDownloader extends Thread {
    private final String messageId;
    private final String folderId;
    private final String partId;
    private final CYahooMailClient progressListener;
    private final String savePath;
    private final ResponseListener callback;
    private final CYahooMailClient mailClient;

    public AttachmentDownloader(CYahooMailClient mailClient, String messageId, String folderId, String partId, String savePath, CYahooMailClient progressListener, ResponseListener callback) {
        this.mailClient = mailClient;
        this.messageId = messageId;
        this.folderId = folderId;
        this.partId = partId;
        this.savePath = savePath;
        this.progressListener = progressListener;
        this.callback = callback;
    }

    public final void run() {
        byte[] result;
        StringBuffer url;
        (url = new StringBuffer()).append("https://us.mg.mail.yahoo.com/ya/download");
        url.append("?mid=").append(StringUtil.urlEncode(this.messageId));
        url.append("&fid=").append(StringUtil.urlEncode(this.folderId));
        url.append("&pid=").append(StringUtil.urlEncode(this.partId));
        // Fixed query flags come after the three ids; PartDownloader builds the identical URL.
        url.append("&tnef=&clean=0&inline=0");
        String[][] headers = mailClient.buildHeaders(null);
        Exception exception = null;
        result = null;
        try {
            result = HttpClient.httpDownload(url.toString(), this.savePath, headers, this.progressListener);
        } catch (Exception ex) {
            exception = ex;
        }

        // Exactly one callback per run: a null exception with the bytes on success, or the
        // exception with a null result.
        this.callback.onResponse(exception, result, 12);
    }
}
