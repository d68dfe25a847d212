package unnamed;

/**
 * Where a box sits in an area, on each axis: start, center or end. It is also the direction of a
 * focus move (TOP, BOTTOM, LEFT, RIGHT).
 */
public final class Alignment {
    /**
     * These values 0 to 2 double as indexes in merge.
     */
    private static final int START = 0;
    private static final int CENTER_ = 1;
    private static final int END = 2;

    public static final Alignment TOP_LEFT = new Alignment(START, START);
    public static final Alignment TOP = new Alignment(CENTER_, START);
    public static final Alignment TOP_RIGHT = new Alignment(END, START);
    public static final Alignment LEFT = new Alignment(START, CENTER_);
    public static final Alignment CENTER = new Alignment(CENTER_, CENTER_);
    public static final Alignment RIGHT = new Alignment(END, CENTER_);
    public static final Alignment BOTTOM_LEFT = new Alignment(START, END);
    public static final Alignment BOTTOM = new Alignment(CENTER_, END);
    public static final Alignment BOTTOM_RIGHT = new Alignment(END, END);
    /** No offset: content starts at the top-left corner. */
    public static final Alignment DEFAULT = TOP_LEFT;
    /** A list row: left, centered vertically. */
    public static final Alignment LIST_ITEM = LEFT;
    /** The soft-key bar: at the bottom. */
    public static final Alignment BOTTOM_BAR = BOTTOM;

    /**
     * The order must stay at index vertical * 3 + horizontal, because merge indexes the array that
     * way.
     */
    private static final Alignment[] ALL = { TOP_LEFT, TOP, TOP_RIGHT, LEFT, CENTER, RIGHT,
            BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT };

    private final int horizontal;
    private final int vertical;

    private Alignment(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public boolean isRight() {
        return this.horizontal == END;
    }

    public boolean isHorizontalCenter() {
        return this.horizontal == CENTER_;
    }

    public boolean isBottom() {
        return this.vertical == END;
    }

    public boolean isVerticalCenter() {
        return this.vertical == CENTER_;
    }

    /**
     * The x offset of a box of the given size in an area: 0, (area - size) / 2 or area - size.
     */
    public int alignX(int area, int size) {
        return offset(this.horizontal, area, size);
    }

    public int alignY(int area, int size) {
        return offset(this.vertical, area, size);
    }

    private static int offset(int where, int area, int size) {
        // For example, with area 100 and size 30, start gives 0, center 35 and end 70. A box
        // larger than the area gives a negative offset.
        if (where == END) {
            return area - size;
        }
        if (where == CENTER_) {
            // Integer division drops the remainder: area 101 with size 30 still gives 35.
            return (area - size) / 2;
        }
        return 0;
    }

    /**
     * The vertical placement of base with the horizontal placement of side; a null side keeps
     * base, a null base gives side.
     */
    public static Alignment merge(Alignment base, Alignment side) {
        if (base == null) {
            return side;
        }
        if (side == null) {
            return base;
        }
        // For example, base BOTTOM (vertical end, 2) with side RIGHT (horizontal end, 2) gives
        // ALL[8], which is BOTTOM_RIGHT.
        return ALL[base.vertical * 3 + side.horizontal];
    }
}
