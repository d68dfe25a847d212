/*
 * Holds four mutable edge insets; the full constructor takes them clockwise from top (top, right,
 * bottom, left), unlike the field order.
 */
package unnamed;

public final class Padding {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Padding() {
        this(0, 0, 0, 0);
    }

    public Padding(final int top, final int right, final int bottom, final int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }
}
