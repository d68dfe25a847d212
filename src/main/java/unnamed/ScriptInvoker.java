package unnamed;

/**
 * Runs script calls against a cached target, with start and stop bracketing their use.
 */
public interface ScriptInvoker {

    /**
     * The boolean result comes from the implementation and its meaning is set there.
     */
    boolean invoke( Object cachedObject, Object[] args );
    
    void start();
    
    void stop();
    
}
