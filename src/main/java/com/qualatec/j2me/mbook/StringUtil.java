package com.qualatec.j2me.mbook;

/**
 * Boolean helpers for attribute and property values.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * "true" (any case, outer spaces ignored) and "1" are true; null and anything else are false.
     */
    public static boolean toBoolean(final String value) {
        if (value == null) {
            return false;
        }
        final String s = value.trim();
        // For example, " TRUE " and " 1 " are true, while "yes" and "2" are false.
        return "true".equals(s.toLowerCase()) || "1".equals(s);
    }

    public static Boolean toObject(final boolean value) {
        // This returns the shared constants, so no Boolean is created.
        return value ? Boolean.TRUE : Boolean.FALSE;
    }
}
