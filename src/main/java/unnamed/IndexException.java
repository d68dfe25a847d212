/*
 * Pairs an exception that carries an index in its message with static helpers: ASCII case
 * conversion, digit parsing, and copying arrays into a Vector or a Hashtable.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class IndexException extends Exception {

    public IndexException(int index) {
        super("index:" + index);
    }

    public static String empty() {
        return "";
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static char toUpperCase(char ch) {
        // Only ASCII a to z (97 to 122) move down by 32 to A to Z. Every other character comes
        // back unchanged.
        if (ch >= 97 && ch <= 122) {
            ch -= 32;
        }
        return ch;
    }

    public static char toLowerCase(char ch) {
        if (ch >= 65 && ch <= 90) {
            ch += 32;
        }
        return ch;
    }

    public static boolean isDigit(char ch) {
        return ch >= 48 && ch <= 57;
    }

    public static int digitValue(char c, int radix) {
        int result = -1;
        if (radix >= 2 && radix <= 36) {
            if (isDigit(c)) {
                result = c - 48;
            } else if (c >= 65 && c <= 90 || c >= 97 && c <= 122) {
                // For a letter, c & 31 gives its alphabet position from 1, so 'A' and 'a' become
                // 10 and 'z' becomes 35. Any result not below radix turns into -1; for example,
                // digitValue('9', 8) is -1.
                result = (c & 31) + 9;
            }
        }
        return result < radix ? result : -1;
    }

    public static Vector toVector(Object[] array) {
        Vector v = new Vector(array.length);
        for (int i = 0; i < array.length; i++) {
            v.addElement(array[i]);
        }
        return v;
    }

    public static Hashtable toHashtable(Object[] keys, Object[] values) {
        final Hashtable table = new Hashtable(keys.length);
        // Pairs past the end of the shorter array are dropped. A null key or value makes
        // Hashtable.put throw.
        final int size = (keys.length > values.length) ? values.length : keys.length;
        for (int i = 0; i < size; i++) {
            table.put(keys[i], values[i]);
        }
        return table;
    }

    public static Exception makeException(String message) {
        return new Exception(message);
    }
}
