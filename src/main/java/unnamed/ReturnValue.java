package unnamed;

/**
 * The result of a script method: one slot (value or ref; the other one stays 0 or null, since
 * callers copy both) or a long (wide).
 */
final class ReturnValue {
    int value;
    Object ref;
    /**
     * Only the long constructor sets wide; the others leave it 0.
     */
    long wide;

    ReturnValue(int value) {
        this.value = value;
    }

    ReturnValue(long wide) {
        this.wide = wide;
    }

    ReturnValue(Object ref) {
        this.ref = ref;
    }
}
