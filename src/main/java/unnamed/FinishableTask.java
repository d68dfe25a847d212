package unnamed;

/**
 * A task that may stay scheduled: isActive() does one step (true = done), isFinished() says it
 * is over and may be dropped without another step.
 */
public interface FinishableTask extends Activatable {
    /**
     * True lets the task be dropped without isActive being called again.
     */
    boolean isFinished();
}
