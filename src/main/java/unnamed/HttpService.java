package unnamed;

/**
 * HTTP for the launcher and the scripts. post(url, body) blocks and returns the Response; the
 * calls with a ResultHandler queue a PostTask on TaskScheduler, which hands the Response to the
 * handler (cancelled by the handler's key through HandlerRegistry).
 */
public final class HttpService {
    public static final HttpService INSTANCE = new HttpService();

    /** The client of the running (or last) post, for getTotal/getLoaded. */
    private HttpClient current;

    private HttpService() {
    }

    /**
     * POSTs body to url (a GET when body is null) and waits for the answer. When no connection
     * can be made, the Response holds code 10001..10003 and no body.
     */
    public final Response post(final String url, final byte[] body) {
        // Each blocking post gets a new client and makes it current. getTotal and getLoaded follow
        // the last post started, and the queued calls never become current.
        final HttpClient client = HttpDownloader.create(null, null, false);
        this.current = client;
        // A rangeStart of -1 asks for the whole answer.
        return client.read(url, body, -1, 0);
    }

    /** The content length of the running post, 0 before its headers arrive. */
    public final long getTotal() {
        // Read once into a local, because a new post may replace current meanwhile.
        final HttpClient client = this.current;
        return client == null ? 0L : client.getContentLength();
    }

    /** The bytes of the running post read so far. */
    public final long getLoaded() {
        final HttpClient client = this.current;
        return client == null ? 0L : client.getBytesRead();
    }

    /** GET of url. */
    public final void get(final String url, final ResultHandler handler) {
        queue(url, null, -1, 0, handler);
    }

    /** POST of body to url. */
    public final void post(final String url, final byte[] body, final ResultHandler handler) {
        queue(url, body, -1, 0, handler);
    }

    /** POST of body to url, asking only for the first len bytes of the answer (Range 0..len-1). */
    public final void postRange(final String url, final byte[] body, final int len, final ResultHandler handler) {
        // Range from 0 with size len: a len of 100 asks for bytes 0..99.
        queue(url, body, 0, len, handler);
    }

    /** POST of body[offset, offset+len) to url. */
    public final void postSlice(final String url, final byte[] body, final int offset, final int len, final ResultHandler handler) {
        final byte[] slice = new byte[len];
        // The slice is a copy. A negative len, or offset+len beyond body, throws before anything
        // is queued.
        System.arraycopy(body, offset, slice, 0, len);
        queue(url, slice, -1, 0, handler);
    }

    private static void queue(final String url, final byte[] body, final int rangeStart, final int rangeSize, final ResultHandler handler) {
        // Every queued request gets its own client.
        TaskScheduler.INSTANCE.addTask(new PostTask(HttpDownloader.create(null, null, false), url, body, rangeStart, rangeSize, handler));
    }
}
