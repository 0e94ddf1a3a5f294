/*
 * Performs blocking HTTP requests: a GET into memory, a POST of an in-memory body, a POST streamed
 * from a file over a raw socket, and a GET saved to a file. Each method opens its connection,
 * sends the caller's headers plus Accept-Encoding: gzip, and wraps a reply marked gzip in
 * GzipInputStream. Failures are gathered into one localized exception, which is thrown only after
 * a finally block has logged the reply and closed every stream it opened. The static userCancelled
 * flag is shared by all requests and stops their read loops. The two HttpConnection request
 * methods also record lastResponseCode and arm a 60-second TimeoutTask, and three methods follow
 * 3xx replies by calling themselves again with the Location header.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

import main.CYahooMailClient;

/**
 * All members are static, so every caller shares the cancel flag, the last response code and the
 * debug lock.
 */
public final class HttpClient {

    /**
     * This flag is shared by every request. Once it is set, reads stop at once, and the request
     * it meets clears it as that request ends, cancelled or with another error, so later requests run.
     */
    public static Boolean userCancelled = Boolean.FALSE;
    /**
     * Only httpGet and httpPost assign this, and only when their try block finishes without
     * throwing. A redirect returns early, so the code comes from the nested call. httpPostSocket
     * and httpDownload never change it.
     */
    public static int lastResponseCode = 0;

    /** The user-cancel error, for the request that met the Cancel; the flag is cleared. */
    private static Exception cancelError() {
        // Clearing the flag before returning keeps the next request from being cancelled the
        // moment it starts reading.
        userCancelled = Boolean.FALSE;
        return new Exception(Localizer.getText("KTextUserCancel"));
    }

    public static byte[] httpGet(String destination, String[][] headers) throws Exception {
        // Passing a null header list means the response headers are not collected.
        return httpGetWithListener(destination, headers, null);
    }

    /**
     * Returns the body for 200 and 401 replies, follows 3xx replies through httpGet, and throws
     * for every other code. When headerList is non-null it receives one {key, value} array per
     * response header. A redirected request calls httpGet, so the redirected reply's headers are
     * not added to headerList.
     */
    public static byte[] httpGetWithListener(String destination, String[][] headers, ObjectList headerList) throws Exception {
        HttpConnection  connection = null;
        InputStream     inputStream = null;
        byte[]          content = null;
        ByteArrayOutputStream   outputStream = null;
        Exception       exception = null;
        
        byte[]          tempData;
        int             bytesRead;
        Timer           timer;
     
        // Each call creates its own Timer. The cancel at the redirect and the cancel after finally
        // end it on the paths that reach them.
        timer = new Timer();
       
        try
        {
            // Open the connection and extract the data.
            connection = (HttpConnection) Connector.open(destination);    
            MailLog.logHttp(destination.toString(), CYahooMailClient.settings.showPasswords?null:"passwd");
            connection.setRequestMethod(HttpConnection.GET);
            
            // If the reply takes longer than 60 seconds, TimeoutTask is scheduled with the
            // connection, presumably to close it so a blocked read fails. The timer is cancelled
            // after finally has run, or before a redirect is followed.
            timer.schedule(new TimeoutTask(connection), 60000);
            outputStream  = new ByteArrayOutputStream();
            
            // Each entry is a {name, value} pair. Entries that are null, or whose name or value is
            // null, are skipped, and any elements past the second are ignored.
            if (headers != null)
                for (int i = 0; i < headers.length; i++)
                    if ((headers[i]!=null) && (headers[i][0]!=null) && (headers[i][1]!=null)) {
                        connection.setRequestProperty(headers[i][0], headers[i][1]);
                    }


            // Every GET asks for gzip. The reply is unwrapped below only when Content-Encoding is
            // exactly "gzip"; the compareTo is case-sensitive, so "GZIP" is read raw.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            
            // All request properties must be set before this line, because asking for the response
            // code sends the request.
            int code = connection.getResponseCode();
            // The input stream is opened before the code is checked, so it exists on error replies
            // too and is closed in finally.
            inputStream  = connection.openInputStream();
            
            String encodingType = connection.getHeaderField("Content-Encoding");
            
            if (headerList!=null) {
                String key;
                // Header indexes are walked from 0 until getHeaderFieldKey returns null.
                for (int i = 0; (key = connection.getHeaderFieldKey(i))!=null; i++) {
                    String value = connection.getHeaderField(i);
                    headerList.add(new String[] {key, value});
                }
            }
            
            if ((encodingType != null) && (encodingType.compareTo("gzip") == 0)){
                inputStream = new GzipInputStream(inputStream);
            }


            // A 401 body is returned as content, not raised as an error, so the caller receives
            // the server's reply text.
            if ((code == 200) || (code==401)) { //ok and not authorized

                tempData   = new byte[1024];
                bytesRead  = 0;

                // The loop ends on end of stream, on a zero-byte read, or once userCancelled is
                // set. In the cancel case the partial bytes are dropped when the cancel error is
                // thrown below.
                while ((!userCancelled) && ((bytesRead = inputStream.read(tempData, 0, tempData.length)) > 0)) {
                    outputStream.write(tempData, 0 , bytesRead);
                }
                content = outputStream.toByteArray();
            } else if (code >= 300 && code < 400) { // redirect
                // The timer is cancelled before recursing because the nested call arms its own.
                // The return still runs finally, which closes this connection.
                timer.cancel();
                return httpGet(connection.getHeaderField("location"), headers);
            } else {
                // The message shown to the user carries the server's own response message.
                exception = new Exception("" + Localizer.format("KTextGenericError", new Object[] {connection.getResponseMessage()}));
            }
        
            // This is skipped when anything above throws, so lastResponseCode keeps its previous
            // value on connection errors.
            lastResponseCode = code;
            
        } catch (IOException ex) {            
            MailLog.logException("CHTTP:httpGet", ex);
            exception = new Exception(Localizer.getText("KTextErrorInConnection"));
        } catch (SecurityException ex){
            MailLog.logException("CHTTP:httpGet", ex);
            exception = new Exception(Localizer.getText("KTextHttpPermissionError"));
        } catch (Exception ex){
            MailLog.logException("CHTTP:httpGet",ex);
            exception = new Exception("" + 
                Localizer.format("KTextGenericError",new Object[] {ex.getMessage()}));
        } finally {
            // Logs the status line and up to 131 body bytes, decoded with the default charset. It
            // has its own try because connection may be null or already closed, and any failure
            // here is ignored.
            try {MailLog.logHttp("" + connection.getResponseCode() + " " + connection.getResponseMessage() + " " + (content!=null? (new String(content, 0, Math.min(content.length,131))) :""), null);} catch (Exception ex) {}
            // A close failure overwrites any exception set earlier, so the close message is the
            // one thrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
        }
        
        timer.cancel();
        
        // Cancellation takes precedence over every other error and is checked only after cleanup,
        // so the streams are closed first.
        if (userCancelled)
            exception = cancelError();
        
    
        if (exception !=null) {
            // Goes to standard output, not to MailLog.
            System.out.println("throwing method exception");
            throw exception;
        }

        // Reaching this line without an exception means the 200 or 401 branch ran, so content is
        // non-null.
        return(content);
    }

    /**
     * Sends content with a Content-Length header. Bodies of 200 and 500 replies are read in full
     * and checked for a JSON "error" object, a 401 reply always becomes an error, and 3xx replies
     * are re-posted to the Location header. A null content fails on content.length inside the try,
     * so the caller receives the generic error message.
     */
    public static byte[] httpPost(String destination, String[][] headers, byte[] content) throws Exception {   
        HttpConnection  connection = null;
        InputStream     inputStream = null;
        OutputStream    outputStream=null;
        byte[]          result = null;
        ByteArrayOutputStream   bufferStream = null;
        Exception       exception = null;
        
        byte[]          tempData;
        int             bytesRead;
        Timer           timer;
     
        timer = new Timer();
        
        try
        {
            // Open the connection and extract the data.
            connection = (HttpConnection) Connector.open(destination);
            MailLog.logHttp(destination.toString(), CYahooMailClient.settings.showPasswords?null:"passwd");
            connection.setRequestMethod(HttpConnection.POST);
            
            timer.schedule(new TimeoutTask(connection), 60000);
            bufferStream  = new ByteArrayOutputStream();
            
            if (headers != null)
                for (int i = 0; i < headers.length; i++)
                    if ((headers[i]!=null) && (headers[i][0]!=null) && (headers[i][1]!=null)) {
                        connection.setRequestProperty(headers[i][0], headers[i][1]);
                    }
            
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // The length is the byte count of content, the same bytes written at the next write.
            connection.setRequestProperty("Content-Length", "" + content.length);

            outputStream = connection.openOutputStream();     
            // Up to 131 bytes of the body are logged with a null second argument, whatever the
            // showPasswords setting is.
            MailLog.logHttp("Post data: " + new String(content, 0, Math.min(content.length,131)), null);
            outputStream.write(content);
          
            int code = connection.getResponseCode();
            
            String encodingType = connection.getHeaderField("Content-Encoding");
            inputStream = connection.openInputStream();
            
            if ((encodingType != null) && (encodingType.compareTo("gzip") == 0)){
                inputStream = new GzipInputStream(inputStream);
            }
            
            // 500 replies are read like successes because their body may hold the JSON error that
            // decides which message the user sees.
            if ((code == 200) || (code==500)) {
                tempData   = new byte[1024];
                bytesRead  = 0;
                
                // Unlike the 401 loop, this loop does not check userCancelled. It reads until read
                // returns -1, and a zero-byte read simply loops again.
                while (bytesRead != -1) {
                    
                    bytesRead = inputStream.read(tempData);
                    
                    if (bytesRead != -1) {
                        bufferStream.write(tempData, 0 , bytesRead );
                    }
                }
                
                // result is kept even when an error is raised below, so finally can log it, but
                // the caller then receives only the exception.
                result = bufferStream.toByteArray();
                try {
                    JsonObject rootNode;
                    // Any body that parses as JSON with an "error" key is treated as a server
                    // error. A body that is not JSON lands in the catch below, where a 200 body is
                    // returned as a success and a 500 body is an error.
                    if ((rootNode = new JsonObject(new String(result))).has("error")) {
                        // If errorNode is null, no exception is set and the body is returned as a
                        // success.
                        JsonObject errorNode = rootNode.getObject("error");
                        String errorString = null;
                        // human verification, wrong input and session id reissue are not reported as errors
                        if ((errorNode != null) && 
                                ((errorNode.getStringOrNull("code") == null) ||((errorNode.getString("code").toLowerCase().compareTo("client.humanverificationrequired") != 0) && (errorNode.getString("code").toLowerCase().compareTo("client.wronginput") != 0) && (errorNode.getString("code").toLowerCase().compareTo("client.clientredirect.sessionidreissue") != 0)))
                        ) {
                            // For example, code "Client.FolderNameExists" lowercases to
                            // client.foldernameexists and maps to KTextFolderExist. A code with no
                            // mapping wraps the server message in KTextGenericError.
                            errorString = errorNode.getString("message");
                            // With no code at all, the server message is shown inside the generic
                            // error text.
                            if (errorNode.getStringOrNull("code") == null) {
                                errorString = Localizer.format("KTextGenericError",new Object[] {errorString});
                            } else
                            if ((errorNode.getString("code").toLowerCase().compareTo("client.foldernameexists") == 0)) {
                                errorString = Localizer.getText("KTextFolderExist");
                            } else if ((errorNode.getString("code").toLowerCase().compareTo("client.foldernameillegalcharset") == 0)) {
                                errorString = Localizer.getText("KTextCharsetError");
                            } else if (((errorNode.getString("code").toLowerCase().compareTo("client.invalidrequest") == 0) && (errorNode.getString("message").toLowerCase().indexOf("invalid \"query\" term") >= 0))) {
                                errorString = Localizer.getText("KTextNoSearchResult");
                            } else if ((errorNode.getString("code").toLowerCase().compareTo("client.cannotsendthismessage") == 0)) {
                                errorString = Localizer.getText("KTextCannotSend");
                            }else {
                                errorString = Localizer.format("KTextGenericError",new Object[] {errorString});
                            }
                            // For the three excluded codes none of this runs, so the body reaches
                            // the caller, which must handle those cases itself.
                            exception = new Exception("" + errorString);
                        }
                    }else {
                        // A JSON body without "error" succeeds unless a Cancel was flagged during
                        // the call.
                        if (userCancelled)
                            exception = cancelError();
                        else {
                            if (result == null) {
                                exception = new Exception("" + 
                                        Localizer.format("KTextGenericError",new Object[] {connection.getResponseMessage()}));
                            }
                        }
                    }
                }catch (Exception ex){
                    // The parse failure is logged even when a 200 reply with a non-JSON body goes
                    // on to succeed.
                    MailLog.logException("CHTTP:httpPost", ex);
                    if (userCancelled)
                        exception = cancelError();
                    else {
                        // A 500 reply with a non-JSON body fails with the HTTP response message; a
                        // 200 reply with the same body is returned.
                        if (result == null || code == 500) {
                            exception = new Exception("" + 
                                    Localizer.format("KTextGenericError",new Object[] {connection.getResponseMessage()}));
                        }
                    }
                }
            } else if (code >= 300 && code < 400) { // redirect
                timer.cancel();
                // The same headers and body are posted again to the Location URL, and that call's
                // result or exception becomes this call's.
                return httpPost(connection.getHeaderField("location"), headers, content);
            }else if (code == 401) { //not authorized
                tempData   = new byte[1024];
                bytesRead  = 0;
                
                try {
                    while ((!userCancelled) && ((bytesRead = inputStream.read(tempData, 0, tempData.length)) > 0)) {
                        bufferStream.write(tempData, 0 , bytesRead);
                    }
                    
                    String bufferString = new String(bufferStream.toByteArray());
                    // A 401 reply always ends in an exception whose text is the raw reply body
                    // inside the generic error format.
                    exception = new Exception("" + Localizer.format("KTextGenericError",new Object[]{bufferString}));
                }catch (Exception ex){
                    MailLog.logException("CHTTP:httpPost", ex);
                    if (ex.getMessage() != null) {
                        // The rethrown exception is still inside the outer try, so the catches
                        // below turn it into a connection, permission or generic message.
                        throw ex;
                    }
                    // a read failure without a message is reported as an expired token
                    exception = new Exception("\"token_expired\"");
                }                
            } else {
                // Any other status fails with the server's response message.
                exception = new Exception("" + Localizer.format("KTextGenericError", new Object[] {connection.getResponseMessage()}));
            }
            
            lastResponseCode = code;
            
        } catch (IOException ex) {            
            MailLog.logException("CHTTP:httpPost", ex);
            exception = new Exception(Localizer.getText("KTextErrorInConnection"));
        } catch (SecurityException ex){
            MailLog.logException("CHTTP:httpPost", ex);
            exception = new Exception(Localizer.getText("KTextHttpPermissionError"));
        } catch (Exception ex){
            MailLog.logException("CHTTP:httpPost",ex);
            exception = new Exception(""  + 
                Localizer.format("KTextGenericError", new Object[] {ex.getMessage()}));
        } finally {
            // The finally block logs as httpGet does, then closes the input, output, connection
            // and buffer in that order.
            try {MailLog.logHttp("" + connection.getResponseCode() + " " + connection.getResponseMessage() + " " + (result!=null? (new String(result, 0, Math.min(result.length,131))) :""), null);} catch (Exception ex) {}
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
            if (bufferStream != null) {
                try {
                    bufferStream.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
        }
        
        timer.cancel();
        // The flag is cleared at the end of every call that gets here, so a Cancel left over from
        // before or during this request is used up even when the request succeeds.
        userCancelled = Boolean.FALSE;
        
        if (exception != null)
            throw exception;
        
        return(result);
    }
    
    /**
     * This writes an HTTP/1.0 POST by hand over a raw socket, so the body can stream from a file
     * without being held in memory. The body is bodyPrefix, then the file bytes, then bodySuffix,
     * then optional debug log records. No timeout timer is used here, unlike the HttpConnection
     * methods.
     */
    public static byte[] httpPostSocket(String host, 
                                             String path, 
                                             String[][] headers, 
                                             FileConnection fileConnection,
                                             byte[] bodyPrefix, 
                                             byte[] bodySuffix,
                                             boolean isDebug) throws Exception {
        
       
        // The request line, headers and body go out as raw bytes, and the reply is parsed by hand
        // below.
        SocketConnection  connection = null;
        InputStream     inputStream = null;
        OutputStream    outputStream=null;
        byte[]          result = null;
        ByteArrayOutputStream   bufferStream = null;
        ByteArrayOutputStream   rawBufferStream = null;
        ByteArrayOutputStream   bodyStream = null;
        Exception       exception = null;
        
        // This one buffer is reused for the file upload, the socket reply and the body decoding.
        byte[]          tempData = new byte[1024];       
        
        int             bytesRead;
        
        // bufferStream is created before the try, which is why finally closes it without a null
        // check.
        bufferStream  = new ByteArrayOutputStream();
       
        try
        {
            // Open the connection and extract the data.
            connection = (SocketConnection) Connector.open(host);
            MailLog.logHttp(host + path, CYahooMailClient.settings.showPasswords?null:"passwd");
            outputStream = connection.openOutputStream();     
            
            // With HTTP/1.0 and Connection: close, the server ends the reply by closing the
            // socket, which is what lets the read-all loop below finish.
            outputStream.write(("POST " + path + " HTTP/1.0\r\n").getBytes());
            if (headers != null)
                for (int i = 0; i < headers.length; i++)
                    if ((headers[i]!=null) && (headers[i][0]!=null) && (headers[i][1]!=null)) {
                        // Header names and values are written exactly as given, each line ending
                        // in CRLF.
                        outputStream.write((headers[i][0] + ": " + headers[i][1] + "\r\n").getBytes());
                    }
            
            outputStream.write("Connection: close\r\n".getBytes());
           
            int schemeEnd = host.indexOf(":");
            String hostName = host.substring(host.indexOf("//") + 2, host.indexOf(":" , schemeEnd + 1));
            outputStream.write(("Host: " + hostName + "\r\n").getBytes());
            
            outputStream.write("Accept-Encoding: gzip\r\n".getBytes());   
            
            // This total becomes Content-Length, so it must match exactly the bytes written after
            // the header block.
            long fileSize = 0;
            
            // Content-Length counts only the file plus the prefix and suffix. If there is no file,
            // bodyPrefix and bodySuffix are neither counted nor written, so the length stays 0
            // unless debug records are added.
            if (fileConnection != null) {
                // The file size is taken from the file before it is read, so the upload relies on
                // the file not changing until it is sent.
                fileSize += fileConnection.fileSize();
                if (bodyPrefix != null)
                    fileSize += bodyPrefix.length;
                if (bodySuffix != null)
                    fileSize += bodySuffix.length;
            }
           
            //DEBUG
            if (isDebug) {
                // The lock is the Class object of MailLog, created lazily on first use, so every debug
                // block here shares one monitor while it walks the log record store.
                synchronized (debugLogClass == null? debugLogClass = classForName("unnamed.MailLog") : debugLogClass) {
                    // The store is opened without creation, so a missing log store fails the
                    // request through the generic catch.
                    RecordStore rms = RecordStore.openRecordStore("mail_log", false);
                    // The log is a ring of record ids 2..201. Once it holds 200 records the oldest
                    // is at MailLog.nextRecordIndex; before that it starts at id 2. For example, with
                    // 200 records and nextRecordIndex 57, the walk visits 57..201 and then 2..56.
                    int index = MailLog.recordCount == 200 ? MailLog.nextRecordIndex : 2;
                    for (int i = 0; i < MailLog.recordCount; i++) {
                        // The two extra bytes per record are the CRLF written after each record in
                        // the second debug block, so both loops must visit the same records in the
                        // same order.
                        fileSize += (rms.getRecord(index).length + 2);                             
                        // After id 201 the walk wraps back to id 2.
                        index = index + 1 > 201 ? 2 : index + 1;
                    }                          

                    rms.closeRecordStore();
                }
            }

            
            //END DEBUG
            outputStream.write(("Content-Length: " + fileSize + "\r\n\r\n" ).getBytes());
            
            
            // Write Da File            
            if (fileConnection != null) {
                // The prefix and suffix are written only when a file is given, which matches how
                // they were counted above.
                if (bodyPrefix != null){                
                    outputStream.write(bodyPrefix);                 
                }                
                
                bytesRead  = 0;              

                // The file stream is closed in its own finally, so a socket write failure does not
                // leave it open.
                InputStream is = fileConnection.openInputStream();
                try {

                while (bytesRead != -1) {

                    bytesRead = is.read(tempData);

                    if (bytesRead != -1) {
                        outputStream.write(tempData, 0, bytesRead);
                    }                
                }     
                } finally {
                is.close();
                }
                if (bodySuffix != null) {
                    outputStream.write(bodySuffix);                 
                }   
        
            }
        
            //DEBUG
            if (isDebug) {        
                // The second block takes the same monitor and repeats the same walk, this time
                // writing the records.
                synchronized (debugLogClass == null? debugLogClass = classForName("unnamed.MailLog") : debugLogClass) {
                    RecordStore rms = RecordStore.openRecordStore("mail_log", false);
                    int index = MailLog.recordCount == 200 ? MailLog.nextRecordIndex : 2;
                    try {
                    for (int i = 0; i < MailLog.recordCount; i++) {                       
                        // Each record goes out as raw bytes followed by CRLF, matching the length
                        // plus 2 counted earlier.
                        outputStream.write(rms.getRecord(index));
                        outputStream.write("\r\n".getBytes());
                        index = index + 1 > 201 ? 2 : index + 1;
                    }                  
                    } finally {
                    rms.closeRecordStore();
                    }
                }   
            }
            // The whole request must be flushed before reading, since the server replies only
            // after receiving the full body.
            outputStream.flush();
            
            // The entire reply, headers and body, is buffered in memory until the server closes
            // the connection or a read returns 0.
            inputStream = connection.openInputStream();
            
            rawBufferStream = new ByteArrayOutputStream();
            bytesRead = 0;

            //read all data from socket
            while((bytesRead = inputStream.read(tempData, 0, tempData.length)) > 0)
                rawBufferStream.write(tempData, 0, bytesRead);
            

            //process data (strip off headers, and unzip if necessary)
            int code = -1;
            // Collects every byte that follows the blank line ending the headers.
            bodyStream = new ByteArrayOutputStream();
                
            byte[] rawReply = rawBufferStream.toByteArray();

            // Header bytes are gathered one at a time into line and handled at each '\n'. The '\r'
            // stays in line but is removed by trim. For example "HTTP/1.1 200 OK\r" splits on
            // spaces into the code "200", and "Content-Encoding: gzip\r" splits on ":" into a name
            // and " gzip\r", whose trimmed value is gzip.
            boolean isHeader = true;
                String line = "";
                boolean gzipped = false;
            
            int nextByte;
            ByteArrayInputStream rawStream = new ByteArrayInputStream(rawReply);
            while (true) {
                if ((nextByte = rawStream.read()) != -1){
                    if (isHeader) {
                        if (nextByte == '\n') {                         
                            String oldLine = line;
                            // A line that trims to empty, such as a lone "\r", ends the header
                            // section; every later byte belongs to the body.
                            if (line.trim().length() == 0)
                                isHeader = false;
                            else line=""; //reset line

                                if (oldLine.startsWith("HTTP")) {
                                    String[] lineParts = StringUtil.split(oldLine, " ");
                                    if (lineParts.length > 1) {
                                        try {
                                            // If the status cannot be parsed, code stays -1 and
                                            // the request falls through to the generic error
                                            // below.
                                            code=  Integer.parseInt(lineParts[1].toString());
                                        }catch (Exception ex) { }
                                    }
                                } else {
                                    //check if content-encoding is gzip
                                    String[] lineParts = StringUtil.split(oldLine, ":");
                                    // Only the part between the first and second ":" is compared,
                                    // and names and values match in any letter case.
                                    if ((lineParts.length > 1) && (lineParts[0].trim().equalsIgnoreCase("Content-Encoding")) && (lineParts[1].trim().equalsIgnoreCase("gzip"))) {
                                        gzipped = true;
                                    }
                                }
                            } else {
                                // Each byte becomes one char, so header text is handled byte for
                                // byte without a charset.
                                line += (char) nextByte;
                            }
                    } else {        
                        bodyStream.write(nextByte);            
                    } 
                } else {
                    break;
                }            
            }   // end of while reading socket
            
            // The socket is closed once the reply is buffered. finally closes the connection
            // again, which works on the same object.
            inputStream.close();
            connection.close();          

                // inputStream now points at the buffered body, so the finally block closes this
                // stream rather than the socket stream already closed above.
                inputStream = new ByteArrayInputStream(bodyStream.toByteArray());

            if (gzipped){   
                inputStream = new GzipInputStream(inputStream);     
            }
                
           // As in httpPost, 500 bodies are read so that a JSON error in them can be reported.
           if ((code == 200) || (code==500)) {
               
               tempData   = new byte[1024];
               bytesRead  = 0;
               
               try {
                   // A read failure here fails the request; the bytes already decoded are only
                   // logged.
                   while (bytesRead != -1) {

                       bytesRead = inputStream.read(tempData);

                       if (bytesRead != -1) {
                           bufferStream.write(tempData, 0 , bytesRead );
                       }
                   }
               }catch (Exception ex) {
                   // Later checks can still replace this message, for example with a JSON error or
                   // the cancel error.
                   exception = new Exception(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
               }
               
                result = bufferStream.toByteArray();
                
                try {
                    JsonObject rootNode;
                    // Unlike httpPost, only two error codes are excluded, client.wronginput
                    // included as an error, and every other message is wrapped in the generic
                    // error text without code-specific mapping.
                    if ((rootNode = new JsonObject(new String(result))).has("error")) {
                        JsonObject errorNode = rootNode.getObject("error");
                        // human verification and session id reissue are not reported as errors
                        if ((errorNode != null) && (errorNode.getStringOrNull("code")==null || ((errorNode.getString("code").toLowerCase().compareTo("client.humanverificationrequired") != 0) && (errorNode.getString("code").toLowerCase().compareTo("client.clientredirect.sessionidreissue") != 0)))) {
                            exception = new Exception("" + 
                            Localizer.format("KTextGenericError", new Object[]{errorNode.getString("message")}));
                        }
                    }else {
                        if (userCancelled)
                           exception = cancelError();
                        else {
                           if (result == null) {
                               exception = new Exception("" + 
                               Localizer.getText("KTextGenericError"));
                           }
                        }
                    }
                }catch (Exception ex){
                    MailLog.logException("CHTTP:httpPostSocket", ex);
                    if (userCancelled)
                        exception = cancelError();
                    else {
                        // A non-JSON 500 body yields the bare generic text here, not the server's
                        // response message as in httpPost.
                        if (result == null || code == 500) {
                            exception = new Exception("" + 
                            Localizer.getText("KTextGenericError"));
                        }
                    }
                }
            } else if (code==401) { //unauthorized
                tempData   = new byte[1024];
                bytesRead  = 0;
                
                try {
                    while ((!userCancelled) && ((bytesRead = inputStream.read(tempData, 0, tempData.length)) > 0)) {
                        bufferStream.write(tempData, 0 , bytesRead);
                    }
                    
                    String bufferString = new String(bufferStream.toByteArray());
                    // As in httpPost, a 401 reply always ends in an exception whose text is the
                    // raw body.
                    exception = new Exception("" + Localizer.format("KTextGenericError",new Object[]{bufferString}));
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        // A rethrown exception is mapped by the outer catches into a connection,
                        // permission or generic message.
                        throw ex;
                    }
                    // a read failure without a message is reported as an expired token
                    exception = new Exception("\"token_expired\"");
                }
            } else {
                // This branch also handles 3xx replies, which are not followed here, and a status
                // line that could not be parsed.
                exception = new Exception("" + Localizer.getText("KTextGenericError"));
            }
                    
        } catch (IOException ex) {            
            MailLog.logException("CHTTP:httpPostSocket", ex);            
            exception = new Exception(Localizer.getText("KTextErrorInConnection"));
        } catch (SecurityException ex){
            MailLog.logException("CHTTP:httpPostSocket", ex);            
            exception = new Exception(Localizer.getText("KTextHttpPermissionError"));
        } catch (Exception ex){
            MailLog.logException("CHTTP:httpPostSocket",ex);
            exception = new Exception(""  + 
                   Localizer.format("KTextGenericError",new Object[]{ex.getMessage()}));
        } finally {
            // Logs up to 131 decoded body bytes, or an empty string if no result was built.
            try {MailLog.logHttp("Socket response: " + (result!=null? (new String(result, 0, Math.min(result.length,131))) :""), null);} catch (Exception ex) {}
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}));
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError",new Object[]{ex.getMessage()}));
                }
            }
            try {
                bufferStream.close();
            } catch (Exception ex) {
                exception = new Exception(Localizer.format("KTextGenericError",new Object[]{ex.getMessage()}));
            }
            
            if (rawBufferStream != null) {
                try {
                    rawBufferStream.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError",new Object[]{ex.getMessage()}));
                }
            }
            
            if (bodyStream != null) {
                try {
                    bodyStream.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError",new Object[]{ex.getMessage()}));
                }
            }
            
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError",new Object[]{ex.getMessage()}));
                }
            }
        }
        // As in httpPost, the cancel flag is cleared on every exit that gets here.
        userCancelled = Boolean.FALSE;
        
        if (exception != null)
            throw exception;
                
        return(result);
    }
    
    /**
     * Saves a 200 reply body into the file at destination. 3xx replies are followed recursively,
     * and any other code throws with the server's response message.
     */
    public static byte[] httpDownload(String source, String destination, String[][] headers, ResponseListener listener) throws Exception {
        HttpConnection          connection = null;
        InputStream             is = null;
        ByteArrayOutputStream   baos = null;
        FileConnection          fc = null;
        OutputStream            os = null;
        Exception               exception = null;
        Timer                   timer;
        
        timer = new Timer();
        
        
        try
        {
            // Open the connection and extract the data.
            connection = (HttpConnection)Connector.open(source);
            MailLog.logHttp(source, CYahooMailClient.settings.showPasswords?null:"passwd");

            // Here the timeout is armed before the request method is set, and it covers the file
            // writing too.
            timer.schedule(new TimeoutTask(connection), 60000);
            
            connection.setRequestMethod(HttpConnection.GET);

            baos = new ByteArrayOutputStream();
            
            // A header named Content-Type in any letter case is left out. Entries are not
            // null-checked, so a null entry or name fails with the generic error.
            if (headers != null)
                for (int i = 0; i < headers.length; i++)
                    if (headers[i][0].toLowerCase().compareTo("content-type")!=0)
                        connection.setRequestProperty(headers[i][0], headers[i][1]);
            
            connection.setRequestProperty("Accept-Encoding", "gzip");

            int code = connection.getResponseCode();
            String encodingType = connection.getHeaderField("Content-Encoding");
            is = connection.openInputStream();
            
            if ((encodingType != null) && (encodingType.compareTo("gzip") == 0))
                is = new GzipInputStream(is);
            
            // Only a 200 creates or touches the file, so other codes leave an existing file
            // unchanged.
            if ((code == 200)) {
                byte[]  tempData   = new byte[1024];
                int     bytesRead  = 0;

                // Create the file, or empty it if it already exists.
                fc = (FileConnection) Connector.open(destination, Connector.READ_WRITE);
                if (!fc.exists())  {
                    fc.create();
                } else {
                    // An existing file is emptied first, so a failed or cancelled download leaves
                    // only the bytes written so far.
                    fc.truncate(0);
                }

                os = fc.openOutputStream();
                
                // A zero-byte read keeps the loop going, and it ends on -1 or on Cancel. Each
                // chunk is flushed as soon as it is written.
                while ((!userCancelled) && ((bytesRead = is.read(tempData, 0, tempData.length)) >= 0)) {
                    os.write(tempData, 0 , bytesRead);
                    os.flush();
                }
                
                if (userCancelled)
                    exception = cancelError();

            } else if (code >= 300 && code < 400) { // redirect
                timer.cancel();
                return httpDownload(connection.getHeaderField("location"), destination, headers, listener);
            } else {
                exception = new Exception("" + Localizer.format("KTextGenericError", new Object[] {connection.getResponseMessage()}));
            }

        } catch (SecurityException ex){

            // There is no separate IOException catch here, so connection failures end in the
            // generic error carrying the exception's message, not in KTextErrorInConnection.
            MailLog.logException("CHTTP:httpDownload", ex);
            exception = new Exception(Localizer.getText("KTextHttpPermissionError"));
        } catch (Exception ex){
            MailLog.logException("CHTTP:httpDownload",ex);

            exception = new Exception(""+
                Localizer.format("KTextGenericError",new Object[] {ex.getMessage()}));
        } finally {
           // Logs only the status line, never the body.
           try {MailLog.logHttp("Download: " + connection.getResponseCode() + " " + connection.getResponseMessage(), null);} catch (Exception ex) {}
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError", new Object[] {ex.getMessage()}));
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError",new Object[] {ex.getMessage()}));
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError",new Object[] {ex.getMessage()}));
                }
            }
            
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError",new Object[] {ex.getMessage()}));
                }
            }
            if (os !=null) {
                try {
                    os.close();
                } catch (Exception ex) {
                    exception = new Exception(Localizer.format("KTextGenericError",new Object[] {ex.getMessage()}));
                }
            }
        }
        // The timer is cancelled and the cancel flag cleared before any exception is thrown.
        timer.cancel();
        userCancelled = Boolean.FALSE;
        if (exception != null) {
            throw exception;
        }

        return(baos.toByteArray());
    }

    

    /**
     * Used only as the monitor for the debug blocks in httpPostSocket and filled in on first use.
     */
    private static Class debugLogClass;
    
    /**
     * A ClassNotFoundException becomes NoClassDefFoundError, an Error, which the catch (Exception)
     * blocks in httpPostSocket do not catch, so it leaves that method after its finally block
     * runs.
     */
    private static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
    
    
}
