/*
 * Dispatches script commands. A command found in the exit table counts as handled without running;
 * any other command goes to ScriptRunner, and an exception is logged and also counts as handled.
 * start runs the script's main entry, and stop unregisters this handler from the runtime and
 * requests garbage collection.
 */
package unnamed;

import java.util.Hashtable;

public final class CommandHandler implements ScriptInvoker {
    private static final Hashtable exitCommands;
    public static final CommandHandler INSTANCE;

    public final boolean invoke(Object command, Object[] parameters) {
        boolean success;
        try {
            if (exitCommands.containsKey(command)) {
                success = true;
            } else {
                success = ScriptRunner.invoke(command, parameters);
            }
        } catch (Exception e) {
            success = true;
            Logger.printError(e);
        }
        return success;
    }
    
    public final void start() {
        ScriptRunner.runMain();
    }

    public final void stop() {
        AppRuntime.getInstance().removeListener(this);
        System.gc();
    }

    static {
        exitCommands = new Hashtable();
        CommandHandler.exitCommands.put("!exit", "");
        INSTANCE = new CommandHandler();
    }
}
