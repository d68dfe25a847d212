package unnamed;

/**
 * A script call as a task: on its first step it calls the script function fn with args (one
 * Object[]) through ScriptRunner, and is then done. With autoRelease its handle is freed after
 * the call.
 */
public final class Task implements Activatable {
    private final String fn;
    private final Object[] args;
    private final boolean autoRelease;

    public Task(final String fn, final Object[] args) {
        this(fn, args, false);
    }

    public Task(final String fn, final Object[] args, final boolean autoRelease) {
        this.fn = fn;
        this.args = args;
        this.autoRelease = autoRelease;
    }

    /**
     * Every call runs the script function again; the handle is released in finally, so also when
     * the script throws.
     */
    public final boolean isActive() {
        try {
            ScriptRunner.invoke(this.fn, this.args);
        } finally {
            if (this.autoRelease) {
                // The handle key is this task's hashCode as an Integer.
                HandleRegistry.removeFromCache(new Integer(hashCode()));
            }
        }
        return true;
    }
}
