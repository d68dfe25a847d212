/*
 * Performs one HTTP request through the client, optionally for a byte range, and hands the
 * Response to the callback inside a one-element array. The task registers itself when built and
 * unregisters in release, which also drops every reference it holds. A cancel sets a flag and
 * aborts the client, so the callback is skipped even when it arrives during the blocking read.
 */
package unnamed;

final class PostTask implements RemovableTask {
    private ResultHandler callback;
    private String url;
    private byte[] body;
    private int rangeStart;
    private int rangeSize;
    private volatile boolean cancelled;
    private HttpClient client;

    /**
     * rangeStart below 0 asks for the whole answer; otherwise only rangeSize bytes from
     * rangeStart (an HTTP Range request).
     */
    PostTask(HttpClient client, String url, byte[] body, int rangeStart, int rangeSize, ResultHandler callback) {
        this.client = client;
        this.callback = callback;
        this.url = url;
        this.body = body;
        this.rangeStart = rangeStart;
        this.rangeSize = rangeSize;

        // Registration happens at construction, so every task is known to the registry until
        // release runs.
        HandlerRegistry.INSTANCE.register(this);
    }

    public final String getKey() {
        // The key comes from the callback and becomes null after release.
        return (callback == null) ? null : callback.key();
    }

    public final void cancel() {
        this.cancelled = true;

        // release() may null the field meanwhile, so it is read once.
        final HttpClient client = this.client;
        if(client != null) {
            client.cancel();
        }
    }

    /**
     * Every path returns true, which the local name marks as finished; the request runs at most
     * once because release clears the fields that the validity check needs.
     */
    public final synchronized boolean isActive() {
        if(this.cancelled) {
            // A task cancelled before it runs only releases itself and never issues the request.
            this.release();
            return true;
        }

        boolean finished = true;
        synchronized(this) {
            try {
                if((this.client == null) || (this.callback == null) || (this.url == null)) return true; // Invalid task, terminate
                Response results = this.client.read(this.url, this.body, this.rangeStart, this.rangeSize);
                // Checked again after the blocking read, since cancel may have arrived while the
                // client was waiting.
                if(!this.cancelled) {
                    this.callback.onResult(new Object[] { results });
                }
            }
            catch(Throwable t) {
                Logger.printError(t);
            }
            finally {
                // Runs on success, on error and on the invalid-task return alike, so the task
                // never stays registered after this call.
                this.release();
            }

            return finished;
        }
    }

    private void release() {
        synchronized(this) {
            HandlerRegistry.INSTANCE.unregister(this);

            this.client = null;
            this.callback = null;
            this.url = null;
            this.body = null;
        }
    }

    public final String toString() {
        return "DoPostTask";
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }
}
