package unnamed;

/**
 * Hands an asynchronous result to the script: when the result arrives (onResult, on any thread),
 * the handler is scheduled on the frame worker, which calls the script function exp with one
 * Object[] {var, value, code, envs}. For an HTTP Response, value is its body (null when none) and
 * code its status (Integer); for any other result, value is the result and code is null.
 * var is also the key by which HandlerRegistry and notifyDataChanged cancel the pending job.
 */
public final class ResultHandler implements Activatable {
    private final String exp;
    private final String var;
    private final Object[] envs;
    private Object[] result;

    public ResultHandler(final String exp, final String var, final Object[] envs) {
        this.exp = exp;
        this.var = var;
        this.envs = envs;
    }

    public final String key() {
        return this.var;
    }

    public final void onResult(final Object[] result) {
        // Locked because onResult can run on any thread while isActive runs on the frame worker.
        synchronized (this) {
            this.result = result;
        }
        // The task is scheduled once, so two results before the next frame leave only the later
        // one.
        Scheduler.INSTANCE.schedule(this);
    }

    /**
     * Calls the script function once with the result and is then done.
     */
    public final boolean isActive() {
        final Object[] got;
        synchronized (this) {
            got = this.result;
            // Taken and cleared in one step, so each result is handed over at most once.
            this.result = null;
        }
        // A null or empty result gives a null value and a null code.
        Object value = (got != null && got.length > 0) ? got[0] : null;
        Object code = null;
        if (value instanceof Response) {
            final Response response = (Response) value;
            code = new Integer(response.getCode());
            value = response.getBody();
        }
        ScriptRunner.invoke(this.exp, new Object[] { this.var, value, code, this.envs });
        // True drops the handler; a later onResult schedules it again.
        return true;
    }
}
