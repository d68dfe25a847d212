package unnamed;

/**
 * A measured size. In a table layout it also carries the cell: the widget, its column and row,
 * and the next cell of the same table.
 */
public final class Size {
    public int width;
    public int height;
    /**
     * The widget measured; Widget.measure and getDefaultSize set it to that widget.
     */
    public Widget widget;
    public int column;
    public int row;
    public Size next;
}
