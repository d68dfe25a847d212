package unnamed;

/**
 * A frame of FrameDispatcher (CommandHandler for the script, or the launcher's frame): it gets the
 * frame messages (action names and their args) through invoke; start runs when it is added, stop
 * when it is removed.
 */
public interface ScriptInvoker {

    /**
     * False takes the message: FrameDispatcher.dispatch then offers it to no further frame.
     */
    boolean invoke( Object action, Object[] args );
    
    void start();
    
    void stop();
    
}
