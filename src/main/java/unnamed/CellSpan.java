package unnamed;

/**
 * The cells a widget covers in a table: width columns and height rows.
 */
public final class CellSpan {
    /**
     * Both default to 1, so an unset span covers one cell.
     */
    public int width = 1;
    public int height = 1;
}
