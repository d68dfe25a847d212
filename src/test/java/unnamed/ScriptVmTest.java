/*
 * Builds small code.bin programs with CodeBinWriter, loads each from the class path and runs one
 * exported function. It compares what the function returns with the same computation in plain
 * Java. Each test covers one part of the bytecode interpreter: int and long arithmetic, branches,
 * switches with far targets, static and virtual calls, and records with fields and statics. Others
 * cover exception handlers, narrowing, instanceof, monitors, natives and the load of a cut file.
 * eval exports the method under test, loads the whole writer and runs it at once, so constants,
 * functions and records added to the same writer go out in that one file.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.CodeBinWriter.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CodeBinWriter.Method;

/**
 * The script VM: code.bin files built here are loaded through ScriptRunner.loadCode (from the
 * test class path) and run by ScriptRunner.runMain, CommandHandler and BytecodeMethod.execute.
 */
public class ScriptVmTest {
    /**
     * Export name under which eval places the method under test; methods returning a long use it
     * too.
     */
    private static final String F = "Functions|f|()I";
    private static int files;

    /**
     * The emulator is booted once for all tests in the class; each test then loads its own
     * programs.
     */
    @BeforeClass
    public static void boot() {
        MidpTestSupport.boot();
    }

    /** Loads the program as the app does, from the class path. */
    static void load(byte[] bytes) throws Exception {
        // Each call installs under a fresh name, vmtest-1, vmtest-2 and so on, so no load reads
        // bytes put there by an earlier one.
        String name = "/code/vmtest-" + (++files) + ".bin";
        install(name, bytes);
        ScriptRunner.loadCode(name);
    }

    static ReturnValue run(String export) {
        // Looks up the export in the loaded program and runs it directly, without runMain; the
        // result carries an int in value, a long in wide and a reference in ref.
        return ((BytecodeMethod) ScriptProgram.exportedFunctions.get(export)).execute(null, 0, 0);
    }

    /** Loads w with m exported as f and returns what f returns. */
    static ReturnValue eval(CodeBinWriter w, Method m) throws Exception {
        // w may already hold constants, functions and records that m refers to; they are written
        // into the same file.
        w.export(F, m);
        load(w.toBytes());
        return run(F);
    }

    static int evalInt(CodeBinWriter w, Method m) throws Exception {
        return eval(w, m).value;
    }

    static int evalInt(Method m) throws Exception {
        return evalInt(new CodeBinWriter(), m);
    }

    static long evalLong(Method m) throws Exception {
        return eval(new CodeBinWriter(), m).wide;
    }

    static Method m() {
        // m and ml differ only in the last argument; ml is used for every method that ends in
        // LRETURN.
        return new Method(8, 8, 0, 1);
    }

    static Method ml() {
        return new Method(8, 8, 0, 2);
    }

    @Test
    public void bundledCodeBinIsTheWritersProgram() throws Exception {
        // The resource file is read by a path relative to the working directory, so this test must
        // run from the project root.
        assertArrayEquals(CodeBinWriter.bundled(), Files.readAllBytes(Paths.get("src/main/resources/code/code.bin")));
    }

    @Test
    public void intArithmetic() throws Exception {
        // (7 - 10) * 6 / 4 and its remainder: Java truncates toward zero
        assertEquals(-4, evalInt(m().op(BIPUSH, 7).op(BIPUSH, 10).op(ISUB).op(BIPUSH, 6).op(IMUL).op(BIPUSH, 4).op(IDIV).op(IRETURN)));
        // -18 % 4 is -2: the remainder keeps the dividend's sign.
        assertEquals(-2, evalInt(m().op(BIPUSH, -18).op(BIPUSH, 4).op(IREM).op(IRETURN)));
        // -16 >> 2 is -4: ISHR copies the sign bit in.
        assertEquals(-4, evalInt(m().op(BIPUSH, -16).op(BIPUSH, 2).op(ISHR).op(IRETURN)));
        // IUSHR fills with zeros: 0xFFFFFFF0 >>> 28 leaves 0xF, that is 15.
        assertEquals(15, evalInt(m().op(BIPUSH, -16).op(BIPUSH, 28).op(IUSHR).op(IRETURN)));
        // 1000 does not fit BIPUSH's signed byte, so SIPUSH takes a two-byte operand.
        assertEquals(-1000, evalInt(m().op(SIPUSH).s2(1000).op(INEG).op(IRETURN)));
        // IINC adds -3 to local 1 in place: 7 becomes 4.
        assertEquals(4, evalInt(m().op(BIPUSH, 7).op(ISTORE, 1).op(IINC, 1, -3).op(ILOAD, 1).op(IRETURN)));
    }

    @Test
    public void longValues() throws Exception {
        CodeBinWriter w = new CodeBinWriter();
        int a = w.longConst(0x100000005L), b = w.longConst(-7L);
        // The low halves 5 - 7 borrow from the high half, so this fails if the two 32-bit halves
        // are added without the borrow.
        assertEquals(0x100000005L - 7L, eval(w, ml().op(LDC2_W).s2(a).op(LDC2_W).s2(b).op(LADD).op(LRETURN)).wide);
        w = new CodeBinWriter();
        a = w.longConst(3000000000L);
        // 3000000000 × 3 is 9000000000, past the int range; it is stored in and read back from the
        // two-slot local 2.
        assertEquals(9000000000L, eval(w, ml().op(LDC2_W).s2(a).op(BIPUSH, 3).op(I2L).op(LMUL).op(LSTORE, 2).op(LLOAD, 2).op(LRETURN)).wide);
        // I2L sign-extends -5, so adding 1 gives -4.
        assertEquals(-4L, evalLong(ml().op(BIPUSH, -5).op(I2L).op(ICONST_1).op(I2L).op(LADD).op(LRETURN)));
        assertEquals(1L << 40, evalLong(ml().op(ICONST_1).op(I2L).op(BIPUSH, 40).op(LSHL).op(LRETURN)));
        // -1 >>> 60 leaves only the top four bits, 15.
        assertEquals(15L, evalLong(ml().op(BIPUSH, -1).op(I2L).op(BIPUSH, 60).op(LUSHR).op(LRETURN)));
        w = new CodeBinWriter();
        a = w.longConst(0x700000003L);
        // L2I keeps the low 32 bits of 0x700000003, which is 3.
        assertEquals(3, evalInt(w, m().op(LDC2_W).s2(a).op(L2I).op(IRETURN)));
        // LCMP must not overflow: MAX_VALUE > -1 and MIN_VALUE < 1
        w = new CodeBinWriter();
        a = w.longConst(Long.MAX_VALUE);
        b = w.longConst(-1L);
        assertEquals(1, evalInt(w, m().op(LDC2_W).s2(a).op(LDC2_W).s2(b).op(LCMP).op(IRETURN)));
        w = new CodeBinWriter();
        a = w.longConst(Long.MIN_VALUE);
        assertEquals(-1, evalInt(w, m().op(LDC2_W).s2(a).op(ICONST_1).op(I2L).op(LCMP).op(IRETURN)));
    }

    @Test
    public void branchesAndLoops() throws Exception {
        // s = 0; for (i = 1; i <= 10; i++) s += i;
        Method sum = m().op(ICONST_0).op(ISTORE, 0).op(ICONST_1).op(ISTORE, 1).label("test")
                .op(ILOAD, 1).op(BIPUSH, 10).op(IF_ICMPGE).to("last")
                .op(ILOAD, 0).op(ILOAD, 1).op(IADD).op(ISTORE, 0).op(IINC, 1, 1).op(GOTO).to("test")
                .label("last").op(ILOAD, 0).op(ILOAD, 1).op(IADD).op(IRETURN);
        // The loop leaves on i >= 10 before adding, so 1 to 9 give 45, and the tail adds i, still
        // 10, for 55.
        assertEquals(55, evalInt(sum));
        Method sign = m().op(BIPUSH, -3).op(IFLT).to("neg").op(ICONST_1).op(IRETURN).label("neg").op(BIPUSH, -1).op(IRETURN);
        // IFLT jumps because -3 < 0.
        assertEquals(-1, evalInt(sign));
        Method isNull = m().op(ACONST_NULL).op(IFNULL).to("null").op(ICONST_0).op(IRETURN).label("null").op(ICONST_1).op(IRETURN);
        // IFNULL jumps for the null that was pushed.
        assertEquals(1, evalInt(isNull));
    }

    /**
     * Pads m, then places label with a return of value, so every jump target lies well past a
     * one-byte offset.
     */
    static Method far(Method m, String label, int value) {
        for (int i = 0; i < 150; i++) m.op(0); // NOPs: offsets past 127 need the masked readInt
        return m.label(label).op(SIPUSH).s2(value).op(IRETURN);
    }

    @Test
    public void switches() throws Exception {
        for (int key = -2; key <= 3; key++) {
            // tableswitch with low -1: keys -1, 0 and 1 go to a, b and c; any other key, here -2,
            // 2 and 3, goes to d.
            Method t = m().op(BIPUSH, key).tableswitch(-1, "d", "a", "b", "c");
            // Each far adds 154 bytes before the next label, so d sits more than 600 bytes past
            // the switch.
            far(far(far(far(t, "a", 10), "b", 20), "c", 30), "d", 99);
            int expected = key == -1 ? 10 : key == 0 ? 20 : key == 1 ? 30 : 99;
            assertEquals("tableswitch " + key, expected, evalInt(t));
        }
        int[] keys = { 1, 200, 100000 };
        int[] keyed = { 200, 100000, 7 };
        int[] expected = { 2, 3, 99 };
        for (int i = 0; i < keyed.length; i++) {
            CodeBinWriter w = new CodeBinWriter();
            // The key goes in as an int constant loaded by LDC, since 200 and 100000 do not fit
            // BIPUSH; 7 matches no key and falls to d.
            int k = w.intConst(keyed[i]);
            Method l = m().op(LDC, k).lookupswitch("d", keys, "one", "two", "three");
            far(far(far(far(l, "one", 1), "two", 2), "three", 3), "d", 99);
            assertEquals("lookupswitch " + keyed[i], expected[i], evalInt(w, l));
        }
    }

    @Test
    public void callsPassArgumentsAndResults() throws Exception {
        CodeBinWriter w = new CodeBinWriter();
        // add's arguments arrive in locals 0 and 1 in push order, so 2 and 3 give 5.
        int add = w.function(-1, new Method(2, 2, 2, 1).op(ILOAD, 0).op(ILOAD, 1).op(IADD).op(IRETURN));
        // fact(n) = n <= 1 ? 1 : n * fact(n - 1)
        int fact = 1;
        // The recursive body needs its own function number before function() can return it, so
        // fact holds it ahead; it must equal the number function() gives this second function.
        w.function(-1, new Method(1, 3, 1, 1).op(ILOAD, 0).op(ICONST_1).op(IF_ICMPLE).to("one")
                .op(ILOAD, 0).op(ILOAD, 0).op(ICONST_1).op(ISUB).op(INVOKESTATIC).s2(fact).op(IMUL).op(IRETURN)
                .label("one").op(ICONST_1).op(IRETURN));
        // square reads its long argument from locals 0 and 1 together.
        int square = w.function(-1, new Method(2, 4, 2, 2).op(LLOAD, 0).op(LLOAD, 0).op(LMUL).op(LRETURN));
        // 10! is 3628800, added to 2 + 3.
        assertEquals(5 + 3628800, evalInt(w, m().op(BIPUSH, 2).op(BIPUSH, 3).op(INVOKESTATIC).s2(add)
                .op(BIPUSH, 10).op(INVOKESTATIC).s2(fact).op(IADD).op(IRETURN)));
        // (1 << 20) squared is 1 << 40.
        assertEquals(1L << 40, eval(w, ml().op(ICONST_1).op(I2L).op(BIPUSH, 20).op(LSHL).op(INVOKESTATIC).s2(square).op(LRETURN)).wide);
    }

    @Test
    public void objectsFieldsVirtualCallsAndStatics() throws Exception {
        CodeBinWriter w = new CodeBinWriter();
        w.globals(3);
        w.record(-1, 3, new Method(0, 1, 0, 0).op(BIPUSH, 11).op(PUTSTATIC).s2(0).op(RETURN));
        int sub = w.record(0, 3, null);
        int subValue = 1;
        // Base.value() returns field 0; Sub overrides it with field 0 * 10
        int value = w.function(0, new Method(1, 2, 1, 1).op(ALOAD, 0).op(GETFIELD).s2(0).op(IRETURN).override(sub, subValue));
        w.function(sub, new Method(1, 2, 1, 1).op(ALOAD, 0).op(GETFIELD).s2(0).op(BIPUSH, 10).op(IMUL).op(IRETURN));
        int wide = w.longConst(0x700000002L);
        // The object is a Sub with field 0 set to 4, so INVOKEVIRTUAL of value is expected to land
        // on Sub's override, giving 4 × 10 = 40. The long 0x700000002 stored in field 10001 and
        // shifted right by 32 gives 7, so the result is 40 + 7 = 47.
        Method f = m().op(NEW).s2(sub).op(ASTORE, 0)
                .op(ALOAD, 0).op(BIPUSH, 4).op(PUTFIELD).s2(0)
                .op(ALOAD, 0).op(LDC2_W).s2(wide).op(PUTFIELD).s2(10001)
                .op(ALOAD, 0).op(INVOKEVIRTUAL).s2(value)
                .op(ALOAD, 0).op(GETFIELD).s2(10001).op(BIPUSH, 32).op(LUSHR).op(L2I).op(IADD).op(IRETURN);
        // <clinit> sets static 1 to static 0 + 1; main sets static 2 to static 0 + static 1.
        w.export("Functions|<clinit>|()V", new Method(0, 2, 0, 0).op(GETSTATIC).s2(0).op(ICONST_1).op(IADD).op(PUTSTATIC).s2(1).op(RETURN));
        w.export("Functions|main|()V", new Method(0, 2, 0, 0).op(GETSTATIC).s2(0).op(GETSTATIC).s2(1).op(IADD).op(PUTSTATIC).s2(2).op(RETURN));
        assertEquals(47, evalInt(w, f));
        // runMain: class initialisers, then <clinit>, then main
        ScriptRunner.runMain();
        // The record's initialiser puts 11 into static 0, <clinit> makes static 1 12, and main
        // sums them to 23; each step reads what the one before wrote, so the order decides the
        // result.
        assertEquals(23, ScriptProgram.globals.ints[2]);
    }

    @Test
    public void exceptionsGoToTheScriptsHandlers() throws Exception {
        // 1 / 0 inside s..e raises the exception; the handler at h finds it on the stack, pops it
        // and returns -1.
        Method local = m().label("s").op(ICONST_1).op(ICONST_0).op(IDIV).op(IRETURN).label("e")
                .label("h").op(POP).op(BIPUSH, -1).op(IRETURN).handler("s", "e", "h");
        assertEquals(-1, evalInt(local));
        CodeBinWriter w = new CodeBinWriter();
        // thrower has no handler of its own, so its exception passes to the caller's handler,
        // which returns -2.
        int thrower = w.function(-1, new Method(0, 2, 0, 1).op(ICONST_1).op(ICONST_0).op(IDIV).op(IRETURN));
        assertEquals(-2, evalInt(w, m().label("s").op(INVOKESTATIC).s2(thrower).op(IRETURN).label("e")
                .label("h").op(POP).op(BIPUSH, -2).op(IRETURN).handler("s", "e", "h")));
        // a native that throws (an int[] where getSetting wants a String)
        w = new CodeBinWriter();
        int get = w.nativeSlot(GET_SETTING, 1);
        // NEWARRAY 10 builds the int array handed to getSetting; the native's exception is caught
        // by the script's handler like any other and leads to -3.
        assertEquals(-3, evalInt(w, m().label("s").op(ICONST_1).op(NEWARRAY, 10).op(INVOKESTATIC).s2(get).op(POP).op(ICONST_0).op(IRETURN).label("e")
                .label("h").op(POP).op(BIPUSH, -3).op(IRETURN).handler("s", "e", "h")));
        // with no handler the exception leaves the script
        w.export("Functions|g|()I", new Method(0, 2, 0, 1).op(ICONST_1).op(ICONST_0).op(IDIV).op(IRETURN));
        load(w.toBytes());
        try {
            // The ArithmeticException leaves execute as that type, so the catch below matches it
            // directly.
            run("Functions|g|()I");
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void anUnsupportedOpcodeStopsTheMethod() throws Exception {
        try {
            evalInt(m().op(12).op(139).op(BIPUSH, 5).op(IRETURN)); // FCONST_1, F2I
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void narrowingConversionsSignExtend() throws Exception {
        // 200 fits SIPUSH; I2B keeps the low byte, 200 - 256 = -56.
        assertEquals(-56, evalInt(m().op(SIPUSH).s2(200).op(I2B).op(IRETURN)));
        CodeBinWriter w = new CodeBinWriter();
        int k = w.intConst(40000);
        // 40000 is past SIPUSH's signed range, hence the int constant; I2S gives 40000 - 65536 =
        // -25536.
        assertEquals(-25536, evalInt(w, m().op(LDC, k).op(I2S).op(IRETURN)));
        // I2C zero-extends: -1 becomes 65535.
        assertEquals(65535, evalInt(m().op(BIPUSH, -1).op(I2C).op(IRETURN)));
    }

    @Test
    public void instanceofPushesZeroOrOne() throws Exception {
        CodeBinWriter w = new CodeBinWriter();
        int base = w.record(-1, 0, null), sub = w.record(base, 0, null), other = w.record(-1, 0, null);
        // (sub instanceof base) * 4 + (other instanceof base) * 2 + (null instanceof base)
        Method f = m().op(NEW).s2(sub).op(INSTANCEOF).s2(base).op(BIPUSH, 4).op(IMUL)
                .op(NEW).s2(other).op(INSTANCEOF).s2(base).op(BIPUSH, 2).op(IMUL).op(IADD)
                .op(ACONST_NULL).op(INSTANCEOF).s2(base).op(IADD).op(IRETURN);
        // sub extends base and gives 1 × 4; other does not and gives 0; null gives 0; the total is
        // 4.
        assertEquals(4, evalInt(w, f));
    }

    @Test
    public void monitorsPopTheirObject() throws Exception {
        CodeBinWriter w = new CodeBinWriter();
        w.record(-1, 0, null);
        // synchronized (o) { return 5; } within a two-slot stack
        Method f = new Method(1, 2, 0, 1).op(NEW).s2(0).op(DUP).op(ASTORE, 0).op(MONITORENTER)
                .op(BIPUSH, 5).op(ALOAD, 0).op(MONITOREXIT).op(IRETURN);
        // Stack depth: NEW and DUP make 2, ASTORE leaves 1, MONITORENTER 0, BIPUSH and ALOAD 2,
        // MONITOREXIT 1; a monitor op that left its object on the stack would overflow the two
        // slots.
        assertEquals(5, evalInt(w, f));
    }

    @Test
    public void aFailedLoadStopsThere() throws Exception {
        CodeBinWriter w = new CodeBinWriter();
        w.export("Functions|main|()V", new Method(0, 0, 0, 0).op(RETURN));
        byte[] good = w.toBytes();
        // Dropping the last 3 bytes must make loadCode throw rather than load part of the program.
        byte[] cut = new byte[good.length - 3];
        System.arraycopy(good, 0, cut, 0, cut.length);
        try {
            load(cut);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void nativesPopArgumentsAndPushResults() throws Exception {
        CodeBinWriter w = new CodeBinWriter();
        int put = w.nativeSlot(PUT_SETTING, 2), get = w.nativeSlot(GET_SETTING, 1);
        int key = w.string("vm.key"), value = w.string("v1");
        // put pops the key and the value and pushes nothing; get pops the key and pushes its
        // value, which ARETURN hands back.
        Object got = eval(w, m().op(LDC, key).op(LDC, value).op(INVOKESTATIC).s2(put).op(LDC, key).op(INVOKESTATIC).s2(get).op(ARETURN)).ref;
        assertEquals("v1", got);
        // The value reached the platform's settings, not only the script's stack.
        assertEquals("v1", AppPlatform.getSetting("vm.key"));
        // a native slot with a script override runs the script method for that class
        w = new CodeBinWriter();
        int cls = w.record(-1, 0, null);
        int mine = w.string("mine");
        int fn = w.function(cls, new Method(1, 1, 1, 1).op(LDC, mine).op(ARETURN));
        int virt = w.nativeSlot(GET_SETTING, 1, cls, fn);
        // The receiver is a new cls, so the slot runs fn and returns mine instead of reading a
        // setting.
        assertEquals("mine", eval(w, m().op(NEW).s2(cls).op(INVOKEVIRTUAL).s2(virt).op(ARETURN)).ref);
    }
}
