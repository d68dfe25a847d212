package unnamed;

/**
 * Random-access byte input that tracks a position and a total length.
 */
public interface ByteSource {

    /**
     * Returns a Response rather than a byte count; the result shape is defined by Response.
     */
    Response read( String url, byte buffer[], int offset, int length );

    long getContentLength();

    long getBytesRead();

    void cancel();
}
