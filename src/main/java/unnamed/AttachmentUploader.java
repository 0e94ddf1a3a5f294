package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import main.CYahooMailClient;

public final class AttachmentUploader extends Thread {

    private final AttachmentItem attachment;
    private final ResponseListener callback;
    private final CYahooMailClient mailClient;

    public AttachmentUploader(CYahooMailClient mailClient, AttachmentItem attachment, ResponseListener callback) {
        this.mailClient = mailClient;
        this.attachment = attachment;
        this.callback = callback;
    }

    public final void run() {
        String filePath = this.attachment.filePath;
        if (this.attachment.recordKey != null && this.attachment.recordKey.indexOf("message://") == 0) {
            this.callback.onResponse(null, new StringBuffer().append("[{\"id\":\"").append(this.attachment.recordKey).append("\"}]").toString().getBytes(), 13);
            return;
        }
        // With a null or empty path, the attachment's contentId is reported as the id.
        if (filePath == null || filePath.length() <= 0) {
            this.callback.onResponse(null, new StringBuffer().append("[{\"id\":\"").append(this.attachment.contentId).append("\"}]").toString().getBytes(), 13);
            return;
        } else {
            String[][] headers = mailClient.buildHeaders(null);
            final String boundary = "1260fc396bc";
            // Replaces the value of the second header entry with the multipart type. The boundary
            // named here must be the same string used in the part header and trailer below.
            headers[1][1] = new StringBuffer().append("multipart/form-data; boundary=").append(boundary).toString();
            Exception exception = null;
            byte[] result = null;
            FileConnection fileConnection = null;
            try {
                // A missing file raises a localized "file not found" exception, which reaches the
                // callback through the catch below.
                if ((fileConnection = (FileConnection) Connector.open(filePath, Connector.READ_WRITE)).exists()) {
                    final String[][] lengthHeaders = new String[headers.length + 1][2];
                    System.arraycopy(headers, 0, lengthHeaders, 0, headers.length);
                    final byte[] partHeader = new StringBuffer().append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"uploadfile\"; filename=\"").append(filePath.substring(filePath.lastIndexOf('/') + 1)).append("\"\r\nContent-Type: ").append(this.attachment.mainType).append("/").append(this.attachment.subType).append("\r\n\r\n").toString().getBytes("UTF-8");
                    // Closing delimiter: CRLF, then the boundary wrapped in "--" on both sides,
                    // ending the multipart body.
                    final byte[] partTrailer = new StringBuffer().append("\r\n--").append(boundary).append("--\r\n").toString().getBytes();
                    lengthHeaders[headers.length][0] = "Content-Length";
                    lengthHeaders[headers.length][1] = new StringBuffer().append("").append(fileConnection.fileSize() + partHeader.length + partTrailer.length).toString();
                    // httpPostSocket writes this same Content-Length itself (the file's size and both parts), so headers go as they are.
                    result = HttpClient.httpPostSocket("socket://us.mg.mail.yahoo.com:80", new StringBuffer().append("/ya/upload?appid=").append(AppConfig.appId).append("&output=json&uploadfile=").append(StringUtil.urlEncode(filePath)).toString(), headers, fileConnection, partHeader, partTrailer, false);
                } else {
                    throw new Exception(Localizer.getText("KTextFileNotFound"));
                }
            } catch (Exception ex) {
                exception = ex;
            } catch (Error err) {
                // An Error is caught as well. Memory is reclaimed with System.gc and the Error's
                // message is wrapped in an Exception, so the callback still runs.
                System.gc();
                exception = new Exception(new StringBuffer().append("").append(err.getMessage()).toString());
            } finally {
                try {
                    // If Connector.open threw, fileConnection is null and this close lands in the
                    // empty catch.
                    fileConnection.close();
                } catch (Exception ignore) {
                }
            }
            this.callback.onResponse(exception, result, 13);
        }
    }
}
