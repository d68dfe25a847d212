package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class record of the loaded script (id, super class, field slots and an optional static
 * initializer, run once); its static methods load code.bin and run exported script functions,
 * looked up by signature key.
 */
public class ScriptRunner
{
    /** 标签号。 */
    int id;

    /** 空间大小。 */
    int size;

    /** Record id of the super class, or -1 (INSTANCEOF follows it). */
    int superId;

    /** 类的静态初始化方法。 */
    private BytecodeMethod staticInit;

    private boolean started;

    /**
     * 生成桥接标签数据。
     * 
     * @param id
     *            标签号。
     * @param input
     *            输入流。
     * @throws IOException
     *             I/O 错误。
     */
    public ScriptRunner(int id, DataInputStream input) throws IOException
    {
        this.id = id;

        // The first short is the super class record (-1 for none); the length short below is
        // read but not used to limit parsing.
        superId = input.readShort();
        size = input.readShort();
        // 含有指令并将其读入。
        boolean hasStaticInit = input.readBoolean();
        if (hasStaticInit)
        {
            input.readShort();
     
            staticInit = new BytecodeMethod(-1, this, input);
        }
    }

    /** 启动标签。 */
    public final void run()
    {
        // The static initializer runs at most once; later calls return at once even if there is none.
        if (started)
        {
            return;
        }

        started = true;
        if (staticInit == null)
        {
            return;
        }
        staticInit.execute(null, 0, 0);
    }

    private ScriptRunner()
    {
    }

    public static void loadCode(String path)
    {
        InputStream is = ResourceLoader.getResourceStream(path, "code");
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(is);
            if (!ScriptProgram.load(dis, false))
            {
                // The error is logged by load; the caller does not go on to run the script.
                throw new RuntimeException("bad code file: " + path);
            }
        }
        catch (Exception e)
        {
            // Only the message is carried into the new exception; the cause and its type are lost.
            throw new RuntimeException(e.getMessage());
        }
        finally
        {
            try
            {
                // Both streams are closed and close errors are ignored, so cleanup does not hide
                // the first exception.
                if (null != dis)
                {
                    dis.close();
                }
                if(is!=null)
                {
                    is.close();
                }
                
            }
            catch (IOException e)
            {
            }
        }
    }
   
    
    /**
     * A no-argument form is tried first, then an Object[] form; for example, "main" tries
     * "Functions|main|()V".
     */
    private static BytecodeMethod findFunction(String funname)
    {
        String methodname = "Functions|" + funname + "|()V";
        BytecodeMethod run = (BytecodeMethod) ScriptProgram.exportedFunctions.get(methodname);
        if (run == null)
        {
            methodname = "Functions|" + funname + "|([Ljava/lang/Object;)V";

            run = (BytecodeMethod) ScriptProgram.exportedFunctions.get(methodname);
        }
        return run;
    }

    public static void runMain()
    {
        ScriptProgram.initialize();
        // Static initialisation runs, if present, before main.
        BytecodeMethod run = findFunction("<clinit>");

        if (run != null)
        {
            ScriptProgram.runFunction(run);
        }

        run = findFunction("main");

        if (run == null)
        {
            throw new RuntimeException("no define main,KVM not start.");
        }

        ScriptProgram.runFunction(run);
    }

    public static boolean invoke(Object funname, Object[] parm)
    {
        // A null or empty name returns false without any lookup; an unknown name throws.
        if (null == funname || funname.toString().length() <= 0)
        {
            return false;
        }

        BytecodeMethod run = findFunction(funname.toString());
        if (run == null)
        {
            throw new RuntimeException("no define method:" + funname);
        }

        ScriptProgram.callVoid(run, parm);

        return true;
    }

    public static boolean invokeBool(Object funname, Object[] parm)
    {
        if (null == funname || funname.toString().length() <= 0)
        {
            return false;
        }

        String name = funname.toString();

        String methodname = "Functions|" + name + "|()Z";
        BytecodeMethod run = (BytecodeMethod) ScriptProgram.exportedFunctions.get(methodname);
        if (run == null)
        {
            methodname = "Functions|" + name + "|([Ljava/lang/Object;)Z";

            run = (BytecodeMethod) ScriptProgram.exportedFunctions.get(methodname);
        }

        if (run == null)
        {
            throw new RuntimeException("no define method:" + funname);
        }

        try
        {
            int ret = ScriptProgram.callInt(run, parm);
            // Only a result of exactly 1 counts as true; every other value is false.
            if (1 == ret)
            {
                return true;
            }

            return false;
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

}
