package unnamed;

/**
 * An HTTP client: one request at a time, its progress, and a cancel for the running one.
 */
public interface HttpClient {

    /**
     * Sends body to url (a GET when body is null); rangeStart below 0 asks for the whole answer,
     * otherwise rangeSize bytes from rangeStart. Returns the answer, or null once cancelled.
     */
    Response read( String url, byte body[], int rangeStart, int rangeSize );

    long getContentLength();

    long getBytesRead();

    /**
     * Per read's contract, a cancelled read returns null.
     */
    void cancel();
}
