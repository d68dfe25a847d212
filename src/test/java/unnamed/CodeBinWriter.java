package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes code.bin files (the format ScriptProgram.load reads): exports, constant pool, globals,
 * class records, functions and native slots. Tests build their programs with it, and
 * {@link #bundled()} is the program of src/main/resources/code/code.bin.
 */
public final class CodeBinWriter {
    /** Native codes (StackFrame.callNative; NativeTableTest checks the table). */
    public static final int PUT_SETTING = 2, GET_SETTING = 3, VIEW_INVOKE = 83, FORWARD_LOCAL = 84, FIND_WIDGET = 105;

    /**
     * Each section is kept in its own buffer because toBytes writes a section's count before the
     * section, and the counts are only known once everything has been added.
     */
    private final ByteArrayOutputStream exports = new ByteArrayOutputStream(), pool = new ByteArrayOutputStream(),
            records = new ByteArrayOutputStream(), functions = new ByteArrayOutputStream(),
            natives = new ByteArrayOutputStream();
    /**
     * poolSlots counts slots, not constants: a long takes two, so it can be larger than the number
     * of constants written.
     */
    private int exportCount, poolSlots, globalCount, recordCount, functionCount, nativeCount;

    /**
     * A new wrapper on every call is harmless because DataOutputStream writes straight through to
     * the buffer and keeps no bytes of its own.
     */
    private static DataOutputStream out(ByteArrayOutputStream b) {
        return new DataOutputStream(b);
    }

    /** Pool slot of a String constant (for LDC). */
    public int string(String s) throws IOException {
        // The tag byte comes before the value: 1 is int, 2 is long and 3 is String, the same tags
        // intConst and longConst write.
        out(pool).writeByte(3);
        // writeUTF writes a 2-byte length and modified UTF-8, so a string longer than 65535
        // encoded bytes throws UTFDataFormatException.
        out(pool).writeUTF(s);
        return poolSlots++;
    }

    /** Pool slot of an int constant. */
    public int intConst(int v) throws IOException {
        out(pool).writeByte(1);
        out(pool).writeInt(v);
        return poolSlots++;
    }

    /** Pool slot of a long constant (two slots, for LDC2_W). */
    public int longConst(long v) throws IOException {
        out(pool).writeByte(2);
        out(pool).writeLong(v);
        // The long's index is the first of its two slots. If slots 0 to 2 are taken, it returns 3
        // and the next constant gets 5.
        poolSlots += 2;
        return poolSlots - 2;
    }

    /**
     * Only the number of globals is written; they get no initial values here.
     */
    public void globals(int count) {
        globalCount = count;
    }

    /** A class record: its super record (-1 none), instance slot count, optional static init; returns its id. */
    public int record(int superId, int size, Method clinit) throws IOException {
        DataOutputStream o = out(records);
        // writeShort keeps the low 16 bits, so -1 (no super record) goes out as 0xFFFF.
        o.writeShort(superId);
        o.writeShort(size);
        o.writeBoolean(clinit != null);
        if (clinit != null) {
            byte[] m = clinit.bytes();
            // The length is written in 16 bits, so a static initializer's method bytes must stay
            // under 65536.
            o.writeShort(m.length);
            o.write(m);
        }
        return recordCount++;
    }

    /** A function owned by a record (-1 none); returns its index (the operand of INVOKE*). */
    public int function(int owner, Method m) throws IOException {
        // No length is written before the method bytes, so a reader finds the next record by
        // parsing the method's own layout.
        out(functions).writeShort(owner);
        functions.write(m.bytes());
        return functionCount++;
    }

    /** A native slot: code, argument slot count, (classId, function) overrides; returns the INVOKE operand. */
    public int nativeSlot(int code, int kind, int... overrides) throws IOException {
        DataOutputStream o = out(natives);
        o.writeShort(code);
        o.writeByte(kind);
        o.writeByte(0);
        // Overrides come as (classId, function) pairs; the count written is the number of pairs.
        o.writeShort(overrides.length / 2);
        for (int v : overrides) o.writeShort(v);
        // Native operands are numbered from 10000, apart from function indexes: the first slot is
        // 10000, the second 10001.
        return 10000 + nativeCount++;
    }

    /** An exported function, e.g. "Functions|main|()V". */
    public void export(String name, Method m) throws IOException {
        out(exports).writeUTF(name);
        exports.write(m.bytes());
        exportCount++;
    }

    /**
     * The sections and their order have to match what ScriptProgram.load reads. The export count
     * is an int and every other count is a short.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = out(b);
        o.writeInt(exportCount);
        exports.writeTo(o);
        o.writeShort(poolSlots);
        pool.writeTo(o);
        o.writeShort(globalCount);
        o.writeShort(recordCount);
        records.writeTo(o);
        o.writeShort(functionCount);
        functions.writeTo(o);
        o.writeShort(nativeCount);
        natives.writeTo(o);
        return b.toByteArray();
    }

    /** Writes a file under the test class path (target/test-classes), where resources are looked up. */
    public static void install(String path, byte[] bytes) throws Exception {
        // The root is the code source of this class, so this works only when the test classes are
        // loaded from a directory, not from a jar.
        File f = new File(new File(CodeBinWriter.class.getProtectionDomain().getCodeSource().getLocation().toURI()), path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
    }

    /** The bundled program: main() calls ViewBridge.forwardLocal("main"), which shows /xml/main.xml. */
    public static byte[] bundled() throws IOException {
        CodeBinWriter w = new CodeBinWriter();
        // This is the first constant, so it is pool slot 0 and fits LDC's one-byte operand.
        int main = w.string("main");
        // The native takes one argument slot, the string pushed by LDC.
        int forward = w.nativeSlot(FORWARD_LOCAL, 1);
        // A stack of 1 holds the string. INVOKESTATIC takes a two-byte operand, so s2 writes 10000
        // as 0x27 0x10.
        w.export("Functions|main|()V", new Method(0, 1, 0, 0).op(LDC, main).op(INVOKESTATIC).s2(forward).op(RETURN));
        return w.toBytes();
    }

    // opcodes used by the tests
    public static final int ACONST_NULL = 1, ICONST_0 = 3, ICONST_1 = 4, BIPUSH = 16, SIPUSH = 17, LDC = 18,
            LDC2_W = 20, ILOAD = 21, LLOAD = 22, ALOAD = 25, AALOAD = 50, ISTORE = 54, LSTORE = 55, ASTORE = 58,
            AASTORE = 83, POP = 87, DUP = 89, IADD = 96, LADD = 97, ISUB = 100, IMUL = 104, LMUL = 105, IDIV = 108,
            IREM = 112, INEG = 116, LSHL = 121, ISHR = 122, IUSHR = 124, LUSHR = 125, IINC = 132, I2L = 133, L2I = 136,
            I2B = 145, I2C = 146, I2S = 147, LCMP = 148, IFEQ = 153, IFLT = 155, IF_ICMPGE = 162, IF_ICMPLE = 164,
            GOTO = 167, TABLESWITCH = 170, LOOKUPSWITCH = 171, IRETURN = 172, LRETURN = 173, ARETURN = 176,
            RETURN = 177, GETSTATIC = 178, PUTSTATIC = 179, GETFIELD = 180, PUTFIELD = 181, INVOKEVIRTUAL = 182,
            INVOKESTATIC = 184, NEW = 187, NEWARRAY = 188, ANEWARRAY = 189, INSTANCEOF = 193, MONITORENTER = 194,
            MONITOREXIT = 195, IFNULL = 198;

    /** One method: header, code with labels, exception table and overrides. */
    public static final class Method {
        private final int maxLocals, maxStack, argCount, returnKind;
        private final ByteArrayOutputStream code = new ByteArrayOutputStream();
        private final Map<String, Integer> labels = new HashMap<String, Integer>();
        // {label, position of the offset, opcode address, width}
        private final List<Object[]> fixups = new ArrayList<Object[]>();
        private final List<String> handlers = new ArrayList<String>();
        private final List<Integer> overrides = new ArrayList<Integer>();
        /**
         * This is the code offset of the last opcode written. Branch and switch offsets are
         * relative to it, as in the JVM.
         */
        private int lastOp;

        /** returnKind: 0 void, 1 one slot, 2 long. */
        public Method(int maxLocals, int maxStack, int argCount, int returnKind) {
            this.maxLocals = maxLocals;
            this.maxStack = maxStack;
            this.argCount = argCount;
            this.returnKind = returnKind;
        }

        /** An opcode and its one-byte operands. */
        public Method op(int opcode, int... u1) {
            // The address is taken before the opcode is written, so it points at the opcode byte
            // itself.
            lastOp = code.size();
            code.write(opcode);
            // ByteArrayOutputStream.write keeps only the low 8 bits of each operand.
            for (int b : u1) code.write(b);
            return this;
        }

        public Method s2(int v) {
            // Big-endian: only the low 16 bits of v are written.
            code.write(v >> 8);
            code.write(v);
            return this;
        }

        public Method s4(int v) {
            // The high half goes first, then the low half, giving four big-endian bytes.
            return s2(v >> 16).s2(v);
        }

        /** A branch offset (2 or 4 bytes) to a label, relative to the last opcode. */
        private Method to(String label, int width) {
            // A zero offset is written for now and patched in bytes(), so a branch can jump to a
            // label that is defined later.
            fixups.add(new Object[] { label, code.size(), lastOp, width });
            return width == 2 ? s2(0) : s4(0);
        }

        public Method to(String label) {
            return to(label, 2);
        }

        public Method label(String name) {
            labels.put(name, code.size());
            return this;
        }

        /** TABLESWITCH over low..low+targets.length-1. */
        public Method tableswitch(int low, String dflt, String... targets) {
            // The zero padding after the opcode aligns the operands to a multiple of 4 from the
            // start of this method's code. Offsets stay relative to the TABLESWITCH byte because
            // to() does not move lastOp.
            op(TABLESWITCH);
            while (code.size() % 4 != 0) code.write(0);
            // The operands are the default offset, low and high. For example, low 3 with two
            // targets gives high 4, and with no targets high is low - 1.
            to(dflt, 4).s4(low).s4(low + targets.length - 1);
            for (String t : targets) to(t, 4);
            return this;
        }

        /** LOOKUPSWITCH: keys[i] goes to targets[i]. */
        public Method lookupswitch(String dflt, int[] keys, String... targets) {
            op(LOOKUPSWITCH);
            while (code.size() % 4 != 0) code.write(0);
            to(dflt, 4).s4(keys.length);
            // The pairs are key then offset, and targets needs at least keys.length entries.
            for (int i = 0; i < keys.length; i++) s4(keys[i]).to(targets[i], 4);
            return this;
        }

        /** A handler for code in [from, to) at label handler (the VM ignores the catch type). */
        public Method handler(String from, String to, String handler) {
            // Handlers are stored as flat triples of label names, which are resolved in bytes().
            handlers.add(from);
            handlers.add(to);
            handlers.add(handler);
            return this;
        }

        /** INVOKEVIRTUAL of this method on an object of class classId runs function instead. */
        public Method override(int classId, int function) {
            overrides.add(classId);
            overrides.add(function);
            return this;
        }

        byte[] bytes() throws IOException {
            byte[] c = code.toByteArray();
            for (Object[] f : fixups) {
                // The offset is the label minus the opcode's address. A GOTO at 5 to a label at 12
                // gets 7, and a backward jump gets a negative value. An undefined label makes
                // labels.get return null, and unboxing it throws NullPointerException.
                int off = labels.get(f[0]) - (Integer) f[2], at = (Integer) f[1], width = (Integer) f[3];
                // The low width bytes of the offset are written big-endian into the placeholder.
                for (int i = 0; i < width; i++) c[at + i] = (byte) (off >> (8 * (width - 1 - i)));
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = out(b);
            // Each header field is one byte, so values above 255 keep only their low 8 bits.
            o.writeByte(maxLocals);
            o.writeByte(maxStack);
            o.writeByte(argCount);
            o.writeByte(returnKind);
            o.writeInt(c.length);
            o.write(c);
            // The handler count is one byte, and each handler is three label positions in 16 bits
            // each.
            o.writeByte(handlers.size() / 3);
            for (int i = 0; i < handlers.size(); i++) {
                o.writeShort(labels.get(handlers.get(i)));
                // A zero catch type follows every third position, which closes a handler entry.
                if (i % 3 == 2) o.writeShort(0);
            }
            // This is the number of (classId, function) pairs, followed by the pairs themselves.
            o.writeByte(overrides.size() / 2);
            for (int v : overrides) o.writeShort(v);
            return b.toByteArray();
        }
    }
}
