package unnamed;

/**
 * Layout data for AlignLayout: a position (x, y), a size and an alignment in the parent's
 * content area. A width or height above LayoutUnits.UNIT is a fixed-point pixel size, a negative
 * one means "size to content", anything else is a fraction of the area.
 */
public final class LayoutModel implements LayoutData {
    /** Fills the whole area from the top-left corner. */
    public static final LayoutData DEFAULT_BOUNDS = new LayoutModel(Alignment.TOP_LEFT, LayoutUnits.UNIT, LayoutUnits.UNIT);

    /**
     * No constructor sets x or y, so they stay 0 unless assigned.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    public Alignment alignment;

    /**
     * Sized to content, placed by the alignment.
     */
    public LayoutModel(Alignment alignment) {
        // A width and height of -1 mean the widget is sized to its content in both directions.
        this(alignment, -1, -1);
    }

    public LayoutModel(Alignment alignment, int width, int height) {
        this.alignment = alignment;
        this.width = width;
        this.height = height;
    }
}
