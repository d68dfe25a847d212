/*
 * Loads a compiled script program from a data stream into static tables and runs its code. load
 * clears every table, then reads the named exports, the constant pool, globals, records, functions
 * and per-slot tables, in that fixed stream order. Any failure is logged and reported as false.
 * initialize runs each record in index order, and runFunction, callInt and callVoid execute single
 * methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

final class ScriptProgram {
    static StackFrame constantPool;
    static ScriptRunner[] records;
    static BytecodeMethod[] functions;
    static StackFrame globals;
    static short[][] overrideTables;
    // native code per slot: StackFrame.callNative's table
    static short[] codes;
    static byte[] argSlots;
    static byte[] flags;
    static Hashtable exportedFunctions = new Hashtable();

    public ScriptProgram() {
    }

    static boolean load(InputStream stream, boolean flag) {
        // Wraps the stream only when needed, so an existing DataInputStream is read directly.
        DataInputStream input = (DataInputStream)(stream instanceof DataInputStream ? stream : new DataInputStream(stream));

        boolean loaded;
        try {
            // Cleared first so a failed load leaves no tables from an earlier program; fields read
            // before an error keep their new values.
            constantPool = null;
            records = null;
            functions = null;
            globals = null;
            overrideTables = null;
            codes = null;
            argSlots = null;
            flags = null;
            exportedFunctions.clear();
            readExports(input);
            readTables(input);
            loaded = true;
        } catch (Throwable error) {
            Logger.printError(error);
            loaded = false;
        }

        return loaded;
    }

    private static void readExports(DataInputStream input) {
        try {
            int count = input.readInt();

            for(int index = 0; index < count; ++index) {
                String name = input.readUTF();
                BytecodeMethod method = new BytecodeMethod(input);
                exportedFunctions.put(name, method);
            }
        } catch (Throwable thrown) {
            // Checked exceptions pass through undeclared and are caught by load.
            throw sneakyThrow(thrown);
        }
    }

    private static void readTables(DataInputStream input) {
        try {
            constantPool = new StackFrame(input);
            short globalCount = input.readShort();
            // Globals are only sized from the stream; their values are not read from it.
            globals = new StackFrame(globalCount);
            short count;
            records = new ScriptRunner[count = input.readShort()];

            int index;
            for(index = 0; index < count; ++index) {
                records[index] = new ScriptRunner(index, input);
            }

            functions = new BytecodeMethod[count = input.readShort()];

            for(index = 0; index < count; ++index) {
                short recordIndex;
                ScriptRunner owner = null;
                // A negative record index means the function has no owning record; any other index
                // refers to a record already read above.
                if ((recordIndex = input.readShort()) >= 0) {
                    owner = records[recordIndex];
                }

                BytecodeMethod method = new BytecodeMethod(index, owner, input);
                functions[index] = method;
            }

            // The four per-slot arrays share one count and one index, so slot n's entries line up
            // across all of them.
            overrideTables = new short[count = input.readShort()][];
            codes = new short[count];
            argSlots = new byte[count];
            flags = new byte[count];
            short[] emptySlots = new short[0];

            for(int slot = 0; slot < count; ++slot) {
                codes[slot] = input.readShort();
                argSlots[slot] = input.readByte();
                flags[slot] = input.readByte();
                short pairCount;
                if ((pairCount = input.readShort()) != 0) {
                    // Pairs are stored flat, two shorts each: 3 pairs become 6 shorts at [0,1],
                    // [2,3] and [4,5].
                    short[] pairs = new short[pairCount << 1];

                    for(int pair = 0; pair < pairs.length; pair += 2) {
                        pairs[pair] = input.readShort();
                        pairs[pair + 1] = input.readShort();
                    }

                    overrideTables[slot] = pairs;
                } else {
                    // Slots without pairs share one empty array, so no slot is null after a full
                    // load.
                    overrideTables[slot] = emptySlots;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void initialize() {
        try {
            // Runs records in index order; the first failure stops the remaining records and logs
            // an error.
            for(int index = 0; index < records.length; ++index) {
                records[index].run();
            }
        } catch (Throwable error) {
            Logger.printError(error);
            Logger.getInstance().error("静态初始化失败");
        }

    }

    static void runFunction(BytecodeMethod method) {
        try {
            method.execute(null, 0, 0);
        } catch (Throwable error) {
            Logger.printError(error);
        }

    }

    static int callInt(BytecodeMethod method, Object[] args) {
        // Arguments are passed only when the array is nonempty and the method takes arguments;
        // otherwise the method runs with no frame.
        if (args != null && args.length > 0 && method.getArgCount() > 0) {
            if (args.length > 128) {
                throw new RuntimeException("getInt parameter size>128");
            } else {
                // The whole array goes into the single reference slot of a one-slot frame, not one
                // slot per argument; unlike callVoid, errors reach the caller.
                StackFrame frame;
                (frame = new StackFrame(1)).refs[0] = args;
                return method.execute(frame, 0, 1).value;
            }
        } else {
            return method.execute(null, 0, 0).value;
        }
    }

    static void callVoid(BytecodeMethod method, Object[] args) {
        try {
            if (args != null && args.length > 0 && method.getArgCount() > 0) {
                if (args.length > 128) {
                    throw new RuntimeException("getVoid parameter size>128");
                } else {
                    StackFrame frame;
                    (frame = new StackFrame(1)).refs[0] = args;
                    method.execute(frame, 0, 1);
                }
            } else {
                runFunction(method);
            }
        } catch (Throwable error) {
            Logger.printError(error);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so this unchecked cast lets the
        // original throwable escape unchanged; the method never returns, and the callers' throw
        // only satisfies flow analysis.
        throw (T) thrown;
    }
}
