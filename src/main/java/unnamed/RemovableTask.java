package unnamed;

/**
 * A queued job that can be cancelled by its key (HandlerRegistry holds it under that key).
 */
public interface RemovableTask extends Activatable {
    /**
     * Must not change while the task is queued, since HandlerRegistry holds it under this key.
     */
    String getKey();

    void cancel();
}
