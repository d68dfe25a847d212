package unnamed;

/**
 * 16.16 fixed-point numbers for layout fractions and weights: UNIT is 1.0.
 */
public final class LayoutUnits {
    public static final int UNIT = 1 << 16;
    /** The whole of the available extent. */
    public static final int DEFAULT = UNIT;

    private LayoutUnits() {
    }

    public static int fromInt(int value) {
        // No overflow check: only values from -32768 to 32767 fit.
        return value << 16;
    }

    /**
     * Drops the fraction, rounding toward minus infinity.
     */
    public static int toInt(int value) {
        return value >> 16;
    }

    public static int multiply(int a, int b) {
        // The product goes through a long to avoid overflow; 0.5 × 3.0 is 32768 × 196608 >> 16 =
        // 98304, which is 1.5.
        return (int) (((long) a * b) >> 16);
    }

    /**
     * The ratio a / b of two ints as a fixed-point value kept within 0..UNIT; 0 when b is not
     * positive.
     */
    public static int clamp(int a, int b) {
        if (b <= 0 || a <= 0) {
            return 0;
        }
        if (a >= b) {
            return UNIT;
        }
        // For example clamp(1, 4) is 65536 / 4 = 16384, which is 0.25.
        return (int) (((long) a << 16) / b);
    }

    /**
     * The part of total that the fraction gives, as an int.
     */
    public static int fit(int fraction, int total) {
        // Both steps truncate: 9/10 of 240 is fraction 58982, giving 14155680 >> 16 = 215, not
        // 216.
        return toInt(multiply(fraction, fromInt(total)));
    }
}
