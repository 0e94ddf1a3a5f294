package unnamed;

/**
 * Receives the result of a background request: the error or null, the reply body and the request code.
 */
public interface ResponseListener {

    /**
     * error is null on success. One listener can serve several requests; code tells which one
     * answered.
     */
    void onResponse(Exception error, byte[] data, int code);
}
