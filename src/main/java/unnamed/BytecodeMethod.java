/*
 * Loads one compiled method from a binary stream and interprets its JVM-style bytecode. The
 * constructor reads the header sizes, the code bytes, the exception ranges and the override pairs
 * in a fixed order. execute copies the arguments from the caller's operand stack into a fresh
 * locals frame. It then runs a fetch-and-dispatch loop over a separate operand stack, where each
 * slot has an int side and a reference side and a long spans two slots, low word first. Calls
 * recurse through execute via ScriptProgram.functions, and indexes of 10000 and above are routed
 * to natives, two-slot globals or Java classes. A throwable is matched against the exception table
 * to resume at a handler, or else leaves unchecked to the caller.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Holds one method's parsed header, code and tables; no shown method changes them after
 * construction, and all run state lives in execute's locals, so recursive calls can re-enter the
 * same instance.
 */
final class BytecodeMethod {
  /**
   * Raw bytecode; pc indexes it directly, and branch targets and switch tables are byte offsets
   * within it.
   */
  private byte[] code;
  /**
   * Class this method belongs to; INVOKEVIRTUAL compares a receiver's classInfo against it to
   * decide whether overrides need looking up. Null when built with the stream-only constructor.
   */
  private ScriptRunner owner;
  /**
   * Size of the locals frame; read as an unsigned byte, so at most 255 slots, with a long taking
   * two.
   */
  private int maxLocals;
  /**
   * Size requested for the operand stack frame, also an unsigned byte.
   */
  private int maxStack;
  /**
   * Number of caller stack slots copied into the first locals on entry and removed from the
   * caller's stack; for instance calls this includes the receiver, since INVOKEVIRTUAL finds it at
   * the lowest of those slots.
   */
  private int argCount;
  // 1: one-slot result, 2: two-slot (long) result
  private int returnKind;
  // groups of four: protected start, protected end, handler pc, unused
  private short[] exceptionTable;
  // pairs of (class id, index of the overriding method)
  private short[] overrideTable;

  BytecodeMethod() {}

  /**
   * Reads a method with no owning class; the three-argument form gives the stream layout.
   */
  BytecodeMethod(DataInputStream inputStream) throws IOException {
    this(-1, null, inputStream);
  }

  /**
   * Stream layout, in order: unsigned maxLocals, maxStack and argCount bytes, a signed returnKind
   * byte, a four-byte code length followed by that many code bytes, an unsigned entry count
   * followed by four shorts per exception entry, then an unsigned pair count followed by two
   * shorts per override pair. Multi-byte values are big-endian, as DataInputStream reads them.
   */
  BytecodeMethod(int id, ScriptRunner owner, DataInputStream inputStream) throws IOException {
    this.owner = owner;
    maxLocals = inputStream.readByte() & 255;
    maxStack = inputStream.readByte() & 255;
    argCount = inputStream.readByte() & 255;
    // Kept signed; only 1 and 2 make the invoke paths push a result, and any other value leaves
    // the caller's stack without one.
    returnKind = inputStream.readByte();
    code = readCode(inputStream, inputStream.readInt());
    // Count times four, so 3 entries give 12 shorts. The mask is applied before the shift, so a
    // count byte of 0xFF means 255 entries, not -1.
    exceptionTable = new short[((inputStream.readByte() & 255) << 2)];
    int tableIndex = 0;
    while (tableIndex < exceptionTable.length) {
      exceptionTable[tableIndex] = inputStream.readShort();
      ++tableIndex;
    }
    // Count times two, one (class id, method index) pair each.
    overrideTable = new short[(inputStream.readByte() & 255) << 1];
    tableIndex = 0;
    while (tableIndex < overrideTable.length) {
      overrideTable[tableIndex] = inputStream.readShort();
      ++tableIndex;
    }
  }

  // Reads the code bytes in growing chunks so the buffer only grows with data actually present.
  private static byte[] readCode(DataInputStream inputStream, int length) throws IOException {
    // A negative length from a corrupt stream is rejected before anything is allocated.
    if (length < 0) {
      throw new IOException("invalid code length: " + length);
    }
    // The first chunk is capped at 8192 bytes, so a huge declared length cannot allocate much
    // before any data arrives.
    byte[] data = new byte[Math.min(length, 8192)];
    int filled = 0;
    while (filled < length) {
      if (filled == data.length) {
        // Doubles the buffer, capped at the declared length; for a length of 20000 the sizes go
        // 8192, 16384, 20000. The long arithmetic keeps the doubling from overflowing int.
        data = Arrays.copyOf(data, (int) Math.min((long) data.length * 2, length));
      }
      // readFully either fills to the end of the buffer or throws EOFException, which is why
      // filled can then be set to the whole buffer length.
      inputStream.readFully(data, filled, data.length - filled);
      filled = data.length;
    }
    // When length is zero the loop never runs and an empty array is returned.
    return data;
  }

  public final int getArgCount() {
    return argCount;
  }

  /**
   * Runs the method with argsCount slots taken from prevFrame starting at fromIndex. Returns the
   * result boxed in a ReturnValue, or null for a void RETURN; any throwable not caught by this
   * method's exception table escapes unchecked.
   */
  public final ReturnValue execute(StackFrame prevFrame, int fromIndex, int argsCount) {
    try {
      // Locals are a fresh frame per call, so recursive calls do not share slots.
      StackFrame frame = new StackFrame(maxLocals);
      if (argsCount > 0) {
        int argIndex = 0;
        int toIndex = 0;
        int fromFrameIndex = fromIndex;
        while (argIndex < argsCount) {
          // Both the int and the reference side are copied because the slot's type is not
          // recorded; a long argument arrives as two consecutive slots.
          frame.ints[toIndex] = prevFrame.ints[fromFrameIndex];
          frame.refs[toIndex] = prevFrame.refs[fromFrameIndex];
          ++fromFrameIndex;
          ++toIndex;
          ++argIndex;
        }
      }
      // The operand stack is separate from the locals; sp is the index of the next free slot, so
      // the top value lives at sp - 1.
      StackFrame stack = new StackFrame(maxStack);
      int pc = 0;
      int sp = 0;
      // The outer loop re-enters dispatch after the catch below has chosen a handler.
      while (true) {
        try {
          dispatch:
          while (true) {
            int opcode;
            // pc advances past the opcode before the case runs, so inside each case pc points at
            // the first operand byte and the opcode itself sits at pc - 1.
            switch (opcode = code[pc++] & 255) {
              case 0: // NOP
              case 202: // BREAKPOINT
                continue;

              case 194: // MONITORENTER
              case 195: // MONITOREXIT
                // one thread runs scripts: the lock object is only popped
                --sp;
                continue;

              case 1: // ACONST_NULL
                stack.refs[sp++] = null;
                continue;

              case 2: // ICONST_M1
              case 3: // ICONST_0
              case 4: // ICONST_1
              case 5: // ICONST_2
              case 6: // ICONST_3
              case 7: // ICONST_4
              case 8: // ICONST_5
                // ICONST_M1 is opcode 2, so opcode - 3 maps 2..8 to -1..5.
                stack.ints[sp++] = opcode - 3;
                continue;

              case 9: // LCONST_0
              case 10: // LCONST_1
                // Longs use two slots, low word first then high word; LCONST_1 pushes 1 and then
                // 0.
                stack.ints[sp++] = opcode - 9;
                stack.ints[sp++] = 0;
                continue;

              case 16: // BIPUSH
                // The operand byte is sign-extended, so 0xFF pushes -1.
                stack.ints[sp++] = code[pc++];
                continue;

              case 17: // SIPUSH
                // The high byte stays signed and the low one is masked, so bytes 0xFF 0x38 push
                // -200. Java evaluates the left pc++ first, which keeps the byte order.
                stack.ints[sp++] = code[pc++] << 8 | code[pc++] & 255;
                continue;

              case 18: // LDC
                // Copies the constant pool entry at an unsigned one-byte index, int and reference
                // side together.
                stack.copyEntry(sp++, ScriptProgram.constantPool, code[pc++] & 255);
                continue;

              case 19: // LDC_W
                stack.copyEntry(sp++, ScriptProgram.constantPool, code[pc++] << 8 | code[pc++] & 255);
                continue;

              case 20: { // LDC2_W
                // Reads the index without advancing so pc can step over both operand bytes at
                // once; the long's low and high words are pool entries index and index + 1.
                int index = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                stack.ints[sp++] = ScriptProgram.constantPool.ints[index];
                stack.ints[sp++] = ScriptProgram.constantPool.ints[index + 1];
                continue;
              }

              case 21: // ILOAD
                stack.ints[sp++] = frame.ints[code[pc++] & 255];
                continue;

              case 22: { // LLOAD
                int slot = code[pc++] & 255;
                // Low word from slot and high word from slot + 1, the same order LSTORE writes.
                stack.ints[sp++] = frame.ints[slot];
                stack.ints[sp++] = frame.ints[slot + 1];
                continue;
              }

              case 25: // ALOAD
                stack.copyEntry(sp++, frame, code[pc++] & 255);
                continue;

              case 26: // ILOAD_0
              case 27: // ILOAD_1
              case 28: // ILOAD_2
              case 29: // ILOAD_3
                stack.ints[sp++] = frame.ints[opcode - 26];
                continue;

              case 30: // LLOAD_0
              case 31: // LLOAD_1
              case 32: // LLOAD_2
              case 33: // LLOAD_3
                opcode -= 30;
                stack.ints[sp++] = frame.ints[opcode];
                stack.ints[sp++] = frame.ints[opcode + 1];
                continue;

              case 42: // ALOAD_0
              case 43: // ALOAD_1
              case 44: // ALOAD_2
              case 45: // ALOAD_3
                stack.refs[sp++] = frame.refs[opcode - 42];
                continue;

              case 46: { // IALOAD
                // Pops the index; the array reference below it is replaced in place by the
                // element, so the depth drops by one.
                int index = stack.ints[--sp];
                stack.ints[sp - 1] = ((int[]) stack.refs[sp - 1])[index];
                continue;
              }

              case 47: { // LALOAD
                int index = stack.ints[--sp];
                // The long element is split across two slots: the low word overwrites the array
                // slot and the high word goes on top.
                long l1 = ((long[]) stack.refs[sp - 1])[index];
                stack.ints[sp - 1] = (int) l1;
                stack.ints[sp++] = (int) (l1 >> 32);
                continue;
              }

              case 50: { // AALOAD
                int index = stack.ints[--sp];
                stack.refs[sp - 1] = ((Object[]) stack.refs[sp - 1])[index];
                continue;
              }

              case 51: { // BALOAD
                int index = stack.ints[--sp];
                // BALOAD serves both boolean[] and byte[], as in the JVM, so the runtime array
                // type decides; booleans read as 1 or 0.
                if (stack.refs[sp - 1] instanceof boolean[]) {
                  stack.ints[sp - 1] = ((boolean[]) stack.refs[sp - 1])[index] ? 1 : 0;
                  continue;
                }
                // Bytes are sign-extended to int.
                stack.ints[sp - 1] = ((byte[]) stack.refs[sp - 1])[index];
                continue;
              }

              case 52: { // CALOAD
                int index = stack.ints[--sp];
                // char values widen without sign, so 0xFFFF reads as 65535, while SALOAD below
                // widens the same bits to -1.
                stack.ints[sp - 1] = ((char[]) stack.refs[sp - 1])[index];
                continue;
              }

              case 53: { // SALOAD
                int index = stack.ints[--sp];
                stack.ints[sp - 1] = ((short[]) stack.refs[sp - 1])[index];
                continue;
              }

              case 54: // ISTORE
                frame.ints[code[pc++] & 255] = stack.ints[--sp];
                continue;

              case 55: { // LSTORE
                int slot = code[pc++] & 255;
                // The high word is on top, so it is popped first into slot + 1, then the low word
                // into slot.
                frame.ints[slot + 1] = stack.ints[--sp];
                frame.ints[slot] = stack.ints[--sp];
                continue;
              }

              case 58: // ASTORE
                frame.refs[code[pc++] & 255] = stack.refs[--sp];
                continue;

              case 59: // ISTORE_0
              case 60: // ISTORE_1
              case 61: // ISTORE_2
              case 62: // ISTORE_3
                frame.ints[opcode - 59] = stack.ints[--sp];
                continue;

              case 63: // LSTORE_0
              case 64: // LSTORE_1
              case 65: // LSTORE_2
              case 66: // LSTORE_3
                opcode -= 63;
                frame.ints[opcode + 1] = stack.ints[--sp];
                frame.ints[opcode] = stack.ints[--sp];
                continue;

              case 75: // ASTORE_0
              case 76: // ASTORE_1
              case 77: // ASTORE_2
              case 78: // ASTORE_3
                frame.refs[opcode - 75] = stack.refs[--sp];
                continue;

              // Array at sp - 3, index at sp - 2 and value at sp - 1; all three slots are
              // consumed.
              case 79: // IASTORE
                ((int[]) stack.refs[sp - 3])[stack.ints[sp - 2]] = stack.ints[sp - 1];
                sp -= 3;
                continue;

              // Array at sp - 4 and index at sp - 3, with the long in the top two slots.
              case 80: // LASTORE
                ((long[]) stack.refs[sp - 4])[stack.ints[sp - 3]] = stack.getLong(sp);
                sp -= 4;
                continue;

              case 83: { // AASTORE
                Object o = stack.refs[sp - 1];
                ((Object[]) stack.refs[sp - 3])[stack.ints[sp - 2]] = o;
                sp -= 3;
                continue;
              }

              case 84: { // BASTORE
                // sp drops by three first, so afterwards the array is at sp and the index at sp +
                // 1. As in BALOAD the array type picks boolean or byte, and a boolean stores true
                // for any nonzero value.
                int value = stack.ints[sp - 1];
                sp -= 3;
                if (stack.refs[sp] instanceof boolean[]) {
                  ((boolean[]) stack.refs[sp])[stack.ints[sp + 1]] = value != 0;
                  continue;
                }
                ((byte[]) stack.refs[sp])[stack.ints[sp + 1]] = (byte) value;
                continue;
              }

              case 85: { // CASTORE
                // The value is narrowed on store, keeping only the low 16 bits.
                int value = stack.ints[sp - 1];
                ((char[]) stack.refs[sp - 3])[stack.ints[sp - 2]] = (char) value;
                sp -= 3;
                continue;
              }

              case 86: { // SASTORE
                int value = stack.ints[sp - 1];
                ((short[]) stack.refs[sp - 3])[stack.ints[sp - 2]] = (short) value;
                sp -= 3;
                continue;
              }

              case 87: // POP
                --sp;
                continue;

              case 88: // POP2
                // POP2 also drops a single long, since a long spans two slots.
                sp -= 2;
                continue;

              case 89: // DUP
                // Both sides of the slot are duplicated because the code does not track whether it
                // holds an int or a reference.
                stack.ints[sp] = stack.ints[sp - 1];
                stack.refs[sp] = stack.refs[sp - 1];
                sp++;
                continue;

              case 90: // DUP_X1
                // Slot sp serves as scratch for the top value: [a, b] becomes [b, a, b].
                stack.ints[sp] = stack.ints[sp - 1];
                stack.refs[sp] = stack.refs[sp - 1];
                stack.ints[sp - 1] = stack.ints[sp - 2];
                stack.refs[sp - 1] = stack.refs[sp - 2];
                stack.ints[sp - 2] = stack.ints[sp];
                stack.refs[sp - 2] = stack.refs[sp];
                sp++;
                continue;

              case 91: // DUP_X2
                // Shifts three entries up one slot and puts the old top under them: [a, b, c]
                // becomes [c, a, b, c].
                stack.ints[sp] = stack.ints[sp - 1];
                stack.ints[sp - 1] = stack.ints[sp - 2];
                stack.ints[sp - 2] = stack.ints[sp - 3];
                stack.ints[sp - 3] = stack.ints[sp];
                stack.refs[sp] = stack.refs[sp - 1];
                stack.refs[sp - 1] = stack.refs[sp - 2];
                stack.refs[sp - 2] = stack.refs[sp - 3];
                stack.refs[sp - 3] = stack.refs[sp];
                sp++;
                continue;

              case 92: // DUP2
                // Copies the top two slots, which may be one long or two single values: [a, b]
                // becomes [a, b, a, b].
                stack.ints[sp] = stack.ints[sp - 2];
                stack.ints[sp + 1] = stack.ints[sp - 1];
                stack.refs[sp] = stack.refs[sp - 2];
                stack.refs[sp + 1] = stack.refs[sp - 1];
                sp += 2;
                continue;

              case 93: // DUP2_X1
                // sp and sp + 1 hold the copied pair while the rest shifts: [a, b, c] becomes [b,
                // c, a, b, c].
                stack.ints[sp + 1] = stack.ints[sp - 1];
                stack.ints[sp] = stack.ints[sp - 2];
                stack.ints[sp - 1] = stack.ints[sp - 3];
                stack.ints[sp - 2] = stack.ints[sp + 1];
                stack.ints[sp - 3] = stack.ints[sp];
                stack.refs[sp + 1] = stack.refs[sp - 1];
                stack.refs[sp] = stack.refs[sp - 2];
                stack.refs[sp - 1] = stack.refs[sp - 3];
                stack.refs[sp - 2] = stack.refs[sp + 1];
                stack.refs[sp - 3] = stack.refs[sp];
                sp += 2;
                continue;

              case 94: // DUP2_X2
                // Same pattern one slot deeper: [a, b, c, d] becomes [c, d, a, b, c, d].
                stack.ints[sp + 1] = stack.ints[sp - 1];
                stack.ints[sp] = stack.ints[sp - 2];
                stack.ints[sp - 1] = stack.ints[sp - 3];
                stack.ints[sp - 2] = stack.ints[sp - 4];
                stack.ints[sp - 3] = stack.ints[sp + 1];
                stack.ints[sp - 4] = stack.ints[sp];
                stack.refs[sp + 1] = stack.refs[sp - 1];
                stack.refs[sp] = stack.refs[sp - 2];
                stack.refs[sp - 1] = stack.refs[sp - 3];
                stack.refs[sp - 2] = stack.refs[sp - 4];
                stack.refs[sp - 3] = stack.refs[sp + 1];
                stack.refs[sp - 4] = stack.refs[sp];
                sp += 2;
                continue;

              case 95: { // SWAP
                int value = stack.ints[sp - 1];
                stack.ints[sp - 1] = stack.ints[sp - 2];
                stack.ints[sp - 2] = value;
                Object o = stack.refs[sp - 1];
                stack.refs[sp - 1] = stack.refs[sp - 2];
                stack.refs[sp - 2] = o;
                continue;
              }

              case 96: // IADD
                // The right operand is on top; popping it first leaves the left operand at sp - 1
                // to be updated in place. Overflow wraps as in Java.
                --sp;
                stack.ints[sp - 1] += stack.ints[sp];
                continue;

              case 97: { // LADD
                // The code treats getLong(n) as the long held in slots n - 2 and n - 1, so this
                // adds the top long to the one below it; the four slots are replaced by the sum,
                // low word first.
                long l1 = stack.getLong(sp) + stack.getLong(sp - 2);
                sp -= 4;
                stack.ints[sp++] = (int) l1;
                stack.ints[sp++] = (int) (l1 >> 32);
                continue;
              }

              case 100: // ISUB
                --sp;
                stack.ints[sp - 1] -= stack.ints[sp];
                continue;

              case 101: { // LSUB
                // Order matters here: the lower long, pushed first, minus the top one.
                long l1 = stack.getLong(sp - 2) - stack.getLong(sp);
                sp -= 4;
                stack.ints[sp++] = (int) l1;
                stack.ints[sp++] = (int) (l1 >> 32);
                continue;
              }

              case 104: // IMUL
                --sp;
                stack.ints[sp - 1] *= stack.ints[sp];
                continue;

              case 105: { // LMUL
                long l1 = stack.getLong(sp) * stack.getLong(sp - 2);
                sp -= 4;
                stack.ints[sp++] = (int) l1;
                stack.ints[sp++] = (int) (l1 >> 32);
                continue;
              }

              case 108: // IDIV
                --sp;
                // Division by zero throws ArithmeticException, which is matched against the
                // exception table like any other throwable; Java truncates toward zero, so -7 / 2
                // gives -3.
                stack.ints[sp - 1] /= stack.ints[sp];
                continue;

              case 109: { // LDIV
                long l1 = stack.getLong(sp - 2) / stack.getLong(sp);
                sp -= 4;
                stack.ints[sp++] = (int) l1;
                stack.ints[sp++] = (int) (l1 >> 32);
                continue;
              }

              case 112: // IREM
                --sp;
                stack.ints[sp - 1] %= stack.ints[sp];
                continue;

              case 113: { // LREM
                // The remainder takes the sign of the dividend: -7 % 2 gives -1.
                long l1 = stack.getLong(sp - 2) % stack.getLong(sp);
                sp -= 4;
                stack.ints[sp++] = (int) l1;
                stack.ints[sp++] = (int) (l1 >> 32);
                continue;
              }

              case 116: // INEG
                stack.ints[sp - 1] = -stack.ints[sp - 1];
                continue;

              case 117: { // LNEG
                // Negates in place, so the stack depth stays the same.
                long l1 = -stack.getLong(sp);
                stack.ints[sp - 1] = (int) (l1 >> 32);
                stack.ints[sp - 2] = (int) l1;
                continue;
              }

              case 120: // ISHL
                // Java uses only the low five bits of the shift distance, so a distance of 33
                // shifts by 1.
                stack.ints[sp - 2] = stack.ints[sp - 2] << stack.ints[sp - 1];
                --sp;
                continue;

              case 121: { // LSHL
                --sp;
                // After the pop the shift count sits at sp and the long in sp - 2 and sp - 1; a
                // long shift uses the low six bits of the count.
                long l1 = stack.getLong(sp) << stack.ints[sp];
                stack.ints[sp - 2] = (int) l1;
                stack.ints[sp - 1] = (int) (l1 >> 32);
                continue;
              }

              case 122: // ISHR
                stack.ints[sp - 2] = stack.ints[sp - 2] >> stack.ints[sp - 1];
                --sp;
                continue;

              case 123: { // LSHR
                --sp;
                long l1 = stack.getLong(sp) >> stack.ints[sp];
                stack.ints[sp - 2] = (int) l1;
                stack.ints[sp - 1] = (int) (l1 >> 32);
                continue;
              }

              case 124: { // IUSHR
                int value;
                // Builds a logical right shift from an arithmetic one. For a negative value the
                // sign-filled bits are cleared by adding 2 << ~s, whose distance masks to 31 - s:
                // for -16 >>> 4, -16 >> 4 is -1, 2 << 27 is 0x10000000, and the sum is 0x0FFFFFFF.
                // With s = 0 the added term is 2 << 31, which is 0, leaving the value unchanged.
                if ((value = stack.ints[sp - 2]) < 0) {
                  stack.ints[sp - 2] = (value >> stack.ints[sp - 1]) + (2 << ~stack.ints[sp - 1]);
                } else {
                  stack.ints[sp - 2] = value >> stack.ints[sp - 1];
                }
                --sp;
                continue;
              }

              case 125: { // LUSHR
                --sp;
                long l1 = stack.getLong(sp);
                int shift = stack.ints[sp];
                long l2;
                // Same construction for longs with distances masked to six bits, so 2L << ~shift
                // shifts by 63 - shift.
                if (l1 < 0L) {
                  l2 = (l1 >> shift) + (2L << ~shift);
                } else {
                  l2 = l1 >> shift;
                }
                stack.ints[sp - 2] = (int) l2;
                stack.ints[sp - 1] = (int) (l2 >> 32);
                continue;
              }

              case 126: // IAND
                stack.ints[sp - 2] &= stack.ints[sp - 1];
                --sp;
                continue;

              case 127: // LAND
                // Bitwise long ops work word by word: low words at sp - 4 and sp - 2, high words
                // at sp - 3 and sp - 1.
                stack.ints[sp - 3] &= stack.ints[sp - 1];
                stack.ints[sp - 4] &= stack.ints[sp - 2];
                sp -= 2;
                continue;

              case 128: // IOR
                stack.ints[sp - 2] |= stack.ints[sp - 1];
                --sp;
                continue;

              case 129: // LOR
                stack.ints[sp - 3] |= stack.ints[sp - 1];
                stack.ints[sp - 4] |= stack.ints[sp - 2];
                sp -= 2;
                continue;

              case 130: // IXOR
                stack.ints[sp - 2] ^= stack.ints[sp - 1];
                --sp;
                continue;

              case 131: // LXOR
                stack.ints[sp - 3] ^= stack.ints[sp - 1];
                stack.ints[sp - 4] ^= stack.ints[sp - 2];
                sp -= 2;
                continue;

              case 132: // IINC
                // The slot index is read before the increment byte because Java evaluates the
                // left-hand array index first; the increment is a signed byte, so 0xFF subtracts
                // 1.
                frame.ints[code[pc++] & 255] += code[pc++];
                continue;

              case 133: // I2L
                // Widens the int at sp - 1 into a long written over slots sp - 1 and sp, then
                // grows the stack by one.
                stack.setLong(sp + 1, stack.ints[sp - 1]);
                ++sp;
                continue;

              case 136: // L2I
                // Keeps the low 32 bits of the long and drops its high slot.
                stack.ints[sp - 2] = (int) stack.getLong(sp);
                --sp;
                continue;

              case 145: // I2B
                stack.ints[sp - 1] = (byte) stack.ints[sp - 1];
                continue;

              case 146: // I2C
                // Zero-extends to 16 bits, so -1 becomes 65535.
                stack.ints[sp - 1] &= 0xffff;
                continue;

              case 147: // I2S
                stack.ints[sp - 1] = (short) stack.ints[sp - 1];
                continue;

              case 148: { // LCMP
                long l1 = stack.getLong(sp - 2);
                long l2 = stack.getLong(sp);
                sp -= 4;
                // Pushes -1, 0 or 1 comparing the lower long with the top one; four slots in, one
                // out.
                stack.ints[sp++] = l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
                continue;
              }

              case 153: // IFEQ
                if (stack.ints[--sp] == 0) {
                  // Branch offsets are signed and measured from the opcode address. pc is opcode +
                  // 1 here, so adding offset - 3 and then the two operand bytes lands on opcode +
                  // offset: an IFEQ at 10 with offset 20 goes to 11 + 17 + 2 = 30. If not taken,
                  // pc just skips the operands.
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 154: // IFNE
                if (stack.ints[--sp] != 0) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 155: // IFLT
                if (stack.ints[--sp] < 0) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 156: // IFGE
                if (stack.ints[--sp] >= 0) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 157: // IFGT
                if (stack.ints[--sp] > 0) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 158: // IFLE
                if (stack.ints[--sp] <= 0) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 159: // IF_ICMPEQ
                // Both operands are popped first; stack.ints[sp] is the value pushed first and sp
                // + 1 the second, so IF_ICMPLT branches when first < second.
                sp -= 2;
                if (stack.ints[sp] == stack.ints[sp + 1]) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 160: // IF_ICMPNE
                sp -= 2;
                if (stack.ints[sp] != stack.ints[sp + 1]) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 161: // IF_ICMPLT
                sp -= 2;
                if (stack.ints[sp] < stack.ints[sp + 1]) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 162: // IF_ICMPGE
                sp -= 2;
                if (stack.ints[sp] >= stack.ints[sp + 1]) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 163: // IF_ICMPGT
                sp -= 2;
                if (stack.ints[sp] > stack.ints[sp + 1]) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 164: // IF_ICMPLE
                sp -= 2;
                if (stack.ints[sp] <= stack.ints[sp + 1]) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 165: // IF_ACMPEQ
                sp -= 2;
                // References are compared by identity, not by equals.
                if (stack.refs[sp] == stack.refs[sp + 1]) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 166: // IF_ACMPNE
                sp -= 2;
                if (stack.refs[sp] != stack.refs[sp + 1]) {
                  pc += (code[pc] << 8 | code[pc + 1] & 255) - 3;
                }
                pc += 2;
                continue;

              case 167: // GOTO
                // pc is opcode + 1, so adding offset - 1 jumps to opcode + offset.
                pc += (code[pc] << 8 | code[pc + 1] & 255) - 1;
                continue;

              case 168: // JSR
                stack.ints[sp++] = pc + 2;
                pc = code[pc] << 8 | code[pc + 1] & 255;
                continue;

              case 169: // RET
                pc = frame.ints[code[pc] & 255];
                continue;

              case 170: { // TABLESWITCH
                int opPc = pc - 1;
                // operands start at the next four-byte boundary
                int tableStart = opPc + 1 + (3 - opPc & 3);
                // After the padding the table holds the default offset, low, high, then one
                // four-byte offset per key from low to high. For an opcode at 5 the padding is (3
                // - 5) & 3 = 2, so the table starts at 8.
                int low = readInt(tableStart + 4);
                int key = stack.ints[sp - 1];
                // A key in range picks entry key - low at tableStart + 12 + 4 * (key - low); with
                // low 1 and key 3 that is tableStart + 20. Out-of-range keys take the default, and
                // targets are relative to the opcode address.
                pc = key >= low && key <= readInt(tableStart + 8)
                    ? opPc + readInt(tableStart + (12 + (key - low << 2)))
                    : opPc + readInt(tableStart);
                // The key is popped only after it has been read above.
                --sp;
                continue;
              }

              case 171: { // LOOKUPSWITCH
                int opPc = pc - 1;
                // Same alignment as TABLESWITCH; minus binds tighter than &, so this is (3 - opPc)
                // & 3.
                int padding = 3 - opPc & 3;
                int key = stack.ints[sp - 1];
                int defaultOffset = readInt(opPc + 1 + padding);
                int pairCount = readInt(opPc + 5 + padding);
                // Pairs of (match key, offset) start after the default and the pair count; they
                // are scanned linearly and the first equal key wins, with the default taken when
                // none match.
                int pairPos = opPc + padding + 9;
                int pairIndex = 0;
                int target;
                while (true) {
                  if (pairIndex >= pairCount) {
                    target = opPc + defaultOffset;
                    break;
                  }
                  if (key == readInt(pairPos)) {
                    target = opPc + readInt(pairPos + 4);
                    break;
                  }
                  pairPos += 8;
                  pairIndex++;
                }
                pc = target;
                --sp;
                continue;
              }

              case 172: // IRETURN
                // Only the top value is returned; the rest of this frame's stack is discarded with
                // it.
                return new ReturnValue(stack.ints[--sp]);

              case 173: // LRETURN
                // The long is read from the top two slots without changing sp, since the frame is
                // discarded.
                return new ReturnValue(stack.getLong(sp));

              case 176: // ARETURN
                return new ReturnValue(stack.refs[--sp]);

              case 177: // RETURN
                // Void methods hand back null; invoke sites check the callee's returnKind rather
                // than the result.
                return null;

              case 178: { // GETSTATIC
                int index;
                // Indexes of 10000 and above address a two-slot value starting at index - 10000,
                // so 10005 reads globals 5 and 6.
                if ((index = code[pc++] << 8 | code[pc++] & 255) >= 10000) {
                  // 静态变量, two slots
                  index -= 10000;
                  stack.copyEntry(sp, ScriptProgram.globals, index);
                  stack.copyEntry(sp + 1, ScriptProgram.globals, index + 1);
                  sp += 2;
                  continue;
                }
                stack.copyEntry(sp, ScriptProgram.globals, index);
                sp++;
                continue;
              }

              case 179: { // PUTSTATIC
                int index = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                if (index >= 10000) {
                  index -= 10000;
                  // The high-index form pops two slots into two consecutive globals, low word
                  // first.
                  ScriptProgram.globals.copyEntry(index, stack, sp - 2);
                  ScriptProgram.globals.copyEntry(index + 1, stack, sp - 1);
                  sp -= 2;
                  continue;
                }
                ScriptProgram.globals.copyEntry(index, stack, sp - 1);
                --sp;
                continue;
              }

              case 180: { // GETFIELD
                int index = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                if (index >= 10000) {
                  // The receiver at sp - 1 is replaced by the two-slot field value, which spans sp
                  // - 1 and sp, so the stack grows by one.
                  stack.copyWideEntry(sp - 1, ((ScriptObject) stack.refs[sp - 1]).fieldTable, index - 10000);
                  sp++;
                  continue;
                }
                // A single-slot field overwrites the receiver slot, so the depth stays the same.
                stack.copyEntry(sp - 1, ((ScriptObject) stack.refs[sp - 1]).fieldTable, index);
                continue;
              }

              case 181: { // PUTFIELD
                int index = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                if (index >= 10000) {
                  // The receiver is at sp - 3 with the two-slot value above it; all three slots
                  // are consumed.
                  index -= 10000;
                  ((ScriptObject) stack.refs[sp - 3]).fieldTable.copyWideEntry(index, stack, sp - 2);
                  sp -= 3;
                  continue;
                }
                ((ScriptObject) stack.refs[sp - 2]).fieldTable.copyEntry(index, stack, sp - 1);
                sp -= 2;
                continue;
              }

              case 182: { // INVOKEVIRTUAL
                int index = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                if (index >= 10000) {
                  // native method, unless the receiver's class overrides it in bytecode
                  index -= 10000;
                  Object o;
                  // argSlots gives how many slots the native call takes, and the receiver is the
                  // lowest of them. Only a ScriptObject receiver is checked for a bytecode
                  // override.
                  if ((o = stack.refs[sp - ScriptProgram.argSlots[index]]) instanceof ScriptObject) {
                    int receiverClassId = ((ScriptObject) o).classInfo.id;
                    // The override table for this native is scanned in (class id, method index)
                    // pairs; only an exact class id match counts, and the first one wins.
                    for (int pair = 0; pair < ScriptProgram.overrideTables[index].length; pair += 2) {
                      if (ScriptProgram.overrideTables[index][pair] == receiverClassId) {
                        BytecodeMethod override = ScriptProgram.functions[ScriptProgram.overrideTables[index][pair + 1]];
                        // The arguments are removed before the override runs, so its result lands
                        // where the receiver was.
                        sp -= ScriptProgram.argSlots[index];
                        ReturnValue overrideRet = override.execute(stack, sp, override.argCount);
                        if (override.returnKind == 1) {
                          stack.ints[sp] = overrideRet.value;
                          stack.refs[sp] = overrideRet.ref;
                          sp++;
                          // continue dispatch moves on to the next opcode; a plain continue here
                          // would only advance the pair loop.
                          continue dispatch;
                        }
                        if (override.returnKind == 2) {
                          sp += 2;
                          // returnKind 2 grows the stack by two and writes the long into those
                          // slots; other kinds push nothing.
                          stack.setLong(sp, overrideRet.wide);
                        }
                        continue dispatch;
                      }
                    }
                  }
                  // With no override the native handler takes and returns sp, so it is responsible
                  // for popping its arguments and pushing any result.
                  sp = StackFrame.callNative(index, sp, stack);
                  continue;
                }
                // Below 10000 the index selects a bytecode method in ScriptProgram.functions.
                BytecodeMethod calleeMethod = ScriptProgram.functions[index];
                sp -= calleeMethod.argCount;
                ScriptObject receiver;
                // The receiver is the first argument slot. If its class is not the method's owner,
                // the override table is searched for the receiver's class id; with no match the
                // original method runs.
                if ((receiver = (ScriptObject) stack.refs[sp]).classInfo != calleeMethod.owner) {
                  for (int pair = 0; pair < calleeMethod.overrideTable.length; pair += 2) {
                    if (calleeMethod.overrideTable[pair] == receiver.classInfo.id) {
                      calleeMethod = ScriptProgram.functions[calleeMethod.overrideTable[pair + 1]];
                      break;
                    }
                  }
                }
                // The callee copies its arguments out of this stack at sp, then its result is
                // written back starting at that same slot.
                ReturnValue calleeRet = calleeMethod.execute(stack, sp, calleeMethod.argCount);
                if (calleeMethod.returnKind == 1) {
                  stack.ints[sp] = calleeRet.value;
                  stack.refs[sp] = calleeRet.ref;
                  sp++;
                  continue;
                }
                if (calleeMethod.returnKind == 2) {
                  sp += 2;
                  stack.setLong(sp, calleeRet.wide);
                }
                continue;
              }

              case 183: // INVOKESPECIAL
              case 184: // INVOKESTATIC
              case 185: { // INVOKEINTERFACE
                // Only INVOKEINTERFACE skips an extra operand byte after the index.
                boolean jumpAfter = opcode == 185;
                int index = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                // These three opcodes do no override lookup: indexes of 10000 and above go
                // straight to the native handler, and others call the listed method directly.
                if (index >= 10000) {
                  sp = StackFrame.callNative(index - 10000, sp, stack);
                } else {
                  BytecodeMethod calleeMethod = ScriptProgram.functions[index];
                  sp -= calleeMethod.argCount;
                  ReturnValue calleeRet = calleeMethod.execute(stack, sp, calleeMethod.argCount);
                  if (calleeMethod.returnKind == 1) {
                    stack.ints[sp] = calleeRet.value;
                    stack.refs[sp] = calleeRet.ref;
                    sp++;
                  } else if (calleeMethod.returnKind == 2) {
                    sp += 2;
                    stack.setLong(sp, calleeRet.wide);
                  }
                }
                if (jumpAfter) {
                  ++pc;
                }
                continue;
              }

              case 187: { // NEW
                int index = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                if (index >= 10000) {
                  // A class index of 10000 or more gets a plain Object rather than a ScriptObject,
                  // so INSTANCEOF with a Java class index accepts it.
                  stack.refs[sp++] = new Object();
                  continue;
                }
                // Builds the instance from the class record at that index.
                stack.refs[sp++] = new ScriptObject(ScriptProgram.records[index]);
                continue;
              }

              case 188: { // NEWARRAY
                // Type codes follow the JVM's atype values; codes not listed here, such as float
                // and double, leave null on the stack.
                byte arrayType = code[pc++];
                // The count is replaced by the array; a negative count throws
                // NegativeArraySizeException into the handler search.
                int length = stack.ints[sp - 1];
                Object array;
                switch (arrayType) {
                  case 4:
                    array = new boolean[length];
                    break;
                  case 5:
                    array = new char[length];
                    break;
                  case 8:
                    array = new byte[length];
                    break;
                  case 9:
                    array = new short[length];
                    break;
                  case 10:
                    array = new int[length];
                    break;
                  case 11:
                    array = new long[length];
                    break;
                  default:
                    array = null;
                    break;
                }
                stack.refs[sp - 1] = array;
                continue;
              }

              case 189: // ANEWARRAY
                // The element class index is skipped, and every reference array is created as
                // Object[].
                pc += 2;
                stack.refs[sp - 1] = new Object[stack.ints[sp - 1]];
                continue;

              case 190: { // ARRAYLENGTH
                Object o = stack.refs[sp - 1];
                int length;
                // Each primitive array type needs its own cast, since Java arrays share no common
                // type that exposes length.
                if (o instanceof char[]) {
                  length = ((char[]) o).length;
                } else if (o instanceof boolean[]) {
                  length = ((boolean[]) o).length;
                } else if (o instanceof int[]) {
                  length = ((int[]) o).length;
                } else if (o instanceof byte[]) {
                  length = ((byte[]) o).length;
                } else if (o instanceof short[]) {
                  length = ((short[]) o).length;
                } else if (o instanceof Object[]) {
                  length = ((Object[]) o).length;
                } else if (o instanceof long[]) {
                  length = ((long[]) o).length;
                } else if (o == null) {
                  throw new NullPointerException("数组为NULL");
                } else {
                  throw new RuntimeException("未知的数组" + o.getClass().getName());
                }
                stack.ints[sp - 1] = length;
                continue;
              }

              case 191: // ATHROW
                // The thrown object goes to the catch below, just like exceptions raised by the
                // interpreter itself.
                throw (Throwable) stack.refs[--sp];

              case 192: // CHECKCAST
                // No type check is made; only the class index is skipped.
                pc += 2;
                continue;

              case 193: { // INSTANCEOF
                int index = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                Object o = stack.refs[sp - 1];
                // The slot now carries an int result, so its reference side is cleared.
                stack.refs[sp - 1] = null;
                stack.ints[sp - 1] = isInstance(o, index) ? 1 : 0;
                continue;
              }

              case 198: { // IFNULL
                // pc moves past the operands before the test, so pc + offset - 3 is again the
                // opcode address plus offset.
                int offset = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                --sp;
                if (stack.refs[sp] == null) {
                  pc += offset - 3;
                }
                continue;
              }

              case 199: { // IFNONNULL
                int offset = code[pc] << 8 | code[pc + 1] & 255;
                pc += 2;
                --sp;
                if (stack.refs[sp] != null) {
                  pc += offset - 3;
                }
                continue;
              }

              case 200: // GOTO_W
                // Four-byte signed offset, relative to the opcode like GOTO.
                pc += (code[pc] << 24 | (code[pc + 1] & 255) << 16 | (code[pc + 2] & 255) << 8 | code[pc + 3] & 255) - 1;
                continue;

              case 201: // JSR_W
                stack.ints[sp++] = pc;
                pc += (code[pc] << 24 | (code[pc + 1] & 255) << 16 | (code[pc + 2] & 255) << 8 | code[pc + 3] & 255) - 1;
                continue;

              case 196: // WIDE
              case 197: // MULTIANEWARRAY
              default:
                // Opcodes not handled above, including WIDE and MULTIANEWARRAY, log the pc and
                // throw; that RuntimeException is itself checked against the exception table.
                Logger.getInstance().debug("unkown code:" + pc);
                throw new RuntimeException("unkown code:" + opcode);
            }
          }
        } catch (Throwable throwable) {
          // Entries are checked in order and the first whose range holds pc wins, using start < pc
          // <= end. The fourth short is never read, so no exception type is compared and any
          // throwable can match.
          int tableIndex = 0;
          while (tableIndex < exceptionTable.length) {
            if (pc > exceptionTable[tableIndex] && pc <= exceptionTable[tableIndex + 1]) {
              pc = exceptionTable[tableIndex + 2];
              Logger.getInstance().debug("捕获异常,跳转到:" + pc);
              // The operand stack is reset so the handler starts with only the throwable, in slot
              // 0.
              stack.refs[0] = throwable;
              sp = 1;
              break;
            }
            tableIndex += 4;
          }
          // When no range matched, the throwable leaves this frame for the caller's own search.
          if (tableIndex >= exceptionTable.length) throw throwable;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows checked and unchecked throwables alike from a method that declares none.
      throw sneakyThrow(thrown);
    }
  }

  // big-endian int (switch tables)
  private final int readInt(int off) {
    // off is an absolute code offset, and all four bytes must lie inside code.
    return code[off] << 24 | (code[off + 1] & 255) << 16 | (code[off + 2] & 255) << 8 | code[off + 3] & 255;
  }

  // INSTANCEOF: an index below 10000 is a script class (a match on the class or one of its
  // super classes); 10000 or more is a Java class, which any non-null Java object passes.
  private static boolean isInstance(Object o, int index) {
    if (o == null) {
      return false;
    }
    if (index >= 10000) {
      return !(o instanceof ScriptObject);
    }
    if (!(o instanceof ScriptObject)) {
      return false;
    }
    // Walks from the object's class up its superId chain; a negative superId ends the chain.
    ScriptRunner type = ((ScriptObject) o).classInfo;
    while (type != null) {
      if (type.id == index) {
        return true;
      }
      type = type.superId >= 0 ? ScriptProgram.records[type.superId] : null;
    }
    return false;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the cast is erased, so the original
    // throwable propagates unchanged; the method never returns normally.
    throw (T) thrown;
  }
}
