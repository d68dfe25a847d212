/*
 * Arranges a widget's visible children in a grid, both to measure the widget and to set each
 * child's bounds. One pass puts each child in a cell from its CellSpan, starting a new row at a
 * "break" child and skipping columns still held by a row span above, and chains the measured sizes
 * into a list. measureTracks then works out column widths and row heights from weights and
 * measured sizes, and sumTracks turns them into sizes and offsets. measure reports padding plus
 * the larger of the preferred size and the grid; layout aligns the grid inside the padding and
 * positions every child.
 */
package unnamed;

/**
 * Table layout
 */

public final class TableLayout implements Layout {
    public static final TableLayout INSTANCE = new TableLayout();

    private TableLayout() {
        // nothing
    }

    public final void measure(Widget widget, int basisWidth, Size size) {
        layoutChildren(widget, false, basisWidth, size);
    }

    public final void layout(Widget widget) {
        // Layout uses the widget's current width as the basis and passes no Size to fill.
        layoutChildren(widget, true, widget.getWidth(), null);
    }

    private static void layoutChildren(Widget widget, boolean perform,
            int basisWidth, Size size) {
        Alignment alignment = widget.getAlignment();
        Padding padding = widget.getPadding();
        Size noCell = widget.getPreferredSize();
        Pair spacing = widget.getSpacing();
        int availableWidth = basisWidth - padding.left - padding.right;
        // The height comes from the widget's current height in both measure and layout.
        int availableHeight = widget.getHeight() - padding.top - padding.bottom;

        // Per column, the first row below a row span that covers it; null until some cell spans
        // more than one row.
        int[] rz = null;

        int column = 0;
        int row = 0;
        // The grid's column and row counts so far.
        int colIndexOf = 0;
        int rowIndexOf = 0;

        Size headSize = null;
        Size ownerSize = null;
        for (Widget child = widget.getFirstChild(); child != null; child = child.nextSibling) {
            if (child.isVisible()) {
                if ("break".equals(child.getTag())) {
                    // A break ends a row only when it holds cells, so leading or repeated breaks
                    // add no empty rows.
                    if (column != 0) {
                        column = 0;
                        row++;
                    }
                } else {
                    Size cellSize = child.measure(availableWidth);
                    // The sizes are chained in child order; layout walks this list to place each
                    // child.
                    if (headSize == null) {
                        headSize = cellSize;
                        ownerSize = cellSize;
                    } else {
                        ownerSize.next = cellSize;
                        ownerSize = cellSize;
                    }

                    CellSpan c = child.getCellSpan();
                    int columnSpan = c.width;
                    int rowSpan = c.height;

                    if (rz != null) {
                        // When a column the cell would take is still held from above, the cell
                        // moves just past it and the check restarts from i=0. Example: rz [2,0],
                        // row 1, column 0, span 1: rz[0] is 2 > 1, so the cell lands in column 1.
                        for (int i = 0; i < columnSpan; i++) {
                            // Columns beyond the array were never covered by a row span.
                            if (column + i < rz.length && rz[column + i] > row) {
                                column += i + 1;
                                i = -1;
                            }
                        }
                    }

                    cellSize.column = column;
                    cellSize.row = row;
                    colIndexOf = Math.max(colIndexOf, column + columnSpan);
                    rowIndexOf = Math.max(rowIndexOf, row + rowSpan);

                    if (rowSpan > 1) {
                        // The array grows to the current column count; each covered column stores
                        // the first row after the span.
                        if (rz == null) {
                            rz = new int[colIndexOf];
                        } else if (rz.length < colIndexOf) {
                            int[] tmp = new int[colIndexOf];
                            System.arraycopy(rz, 0, tmp, 0, rz.length);
                            rz = tmp;
                        }

                        for (int i = 0; i < columnSpan; i++) {
                            rz[column + i] = row + rowSpan;
                        }
                    }

                    column += columnSpan;
                }
            }
        }
        int[] w1 = new int[colIndexOf];
        int[] h1 = new int[rowIndexOf];
        // First pass: each track takes the largest weight (fixed point) among the cells in it.
        // Second pass: each track takes the cells' measured size, or, when it has a weight, that
        // share of the available space.
        measureTracks(headSize, w1, null, true, 0);
        measureTracks(headSize, h1, null, false, 0);
        int[] w2 = new int[colIndexOf];
        int[] h2 = new int[rowIndexOf];
        // Weighted tracks share the space left after the gaps: width 200, 3 columns, spacing 5
        // gives 190.
        measureTracks(headSize, w2, w1, true,
                availableWidth - spacing.first * (colIndexOf - 1));
        measureTracks(headSize, h2, h1, false,
                availableHeight - spacing.second * (rowIndexOf - 1));
        int nw = sumTracks(w2, 0, colIndexOf, spacing.first);
        int nh = sumTracks(h2, 0, rowIndexOf, spacing.second);
        if (!perform) {
            // Measure only: padding plus the larger of the preferred size and the grid.
            size.width = padding.left + Math.max(noCell.width, nw)
                    + padding.right;
            size.height = padding.top + Math.max(noCell.height, nh)
                    + padding.bottom;
        } else {
            int cwx = 0, cwy = 0;
            // Without an alignment the grid sits at the top-left of the padded area.
            if (alignment != null) {
                cwx = alignment.alignX(availableWidth, nw);
                cwy = alignment.alignY(availableHeight, nh);
            }
            cwx += padding.left;
            cwy += padding.top;

            for (Size cur = headSize; cur != null; cur = cur.next) {
                Widget child = cur.widget;
                CellSpan c = child.getCellSpan();
                // x is the sum of the earlier columns, which already includes the gaps between
                // them, plus one more gap. Widths [30,40], spacing 5, column 2: 75 + 5 = 80.
                child.setBounds(cwx + sumTracks(w2, 0, cur.column, spacing.first)
                        + (cur.column > 0 ? spacing.first: 0),
                        cwy + sumTracks(h2, 0, cur.row, spacing.second)
                        + (cur.row > 0 ? spacing.second: 0),
                        sumTracks(w2, cur.column, c.width, spacing.first),
                        sumTracks(h2, cur.row, c.height, spacing.second));
            }
        }
    }

    /**
     * Visits cells by span, smallest first, then the next larger span found, until none is left.
     * Each cell's value goes entirely into its starting track, and the track keeps the largest
     * value. With dc, a track that has a weight gets weight times delta instead of the measured
     * size.
     */
    private static final void measureTracks(Size headSize, int[] c, int[] dc,
            boolean horizontal, int delta) {
        int span = 1;
        int minNext = 0;
        while (span != 0) {
            for (Size size = headSize; size != null; size = size.next) {
                CellSpan cellSize = size.widget.getCellSpan();
                int spanSum = horizontal ? cellSize.width: cellSize.height;
                if (spanSum == span) {
                    int value;
                    if (dc != null) {
                        value = horizontal ? size.width: size.height;
                    } else {
                        Point point = size.widget.getWeight();
                        value = horizontal ? point.x: point.y;
                    }
                    int index = horizontal ? size.column: size.row;
                    if (dc != null && dc[index] != 0) {
                        value = LayoutUnits.multiply(dc[index],
                                LayoutUnits.fromInt(delta));
                        value = LayoutUnits.toInt(value);
                    }
                    c[index] = Math.max(c[index], value);
                } else if (spanSum > span && (minNext == 0 || minNext > spanSum)) {
                    minNext = spanSum;
                }
            }

            span = minNext;
            minNext = 0;
        }

    }

    /**
     * Sums span tracks from start plus the gaps between them: [30,40,50], start 0, span 2, spacing
     * 5 gives 75; span 0 gives 0.
     */
    private static final int sumTracks(int[] csum, int start, int span,
            int spacing) {
        int sum = 0;
        for (int i = 0; i < span; ++i) {
            sum += csum[start + i];
        }
        if (span > 1) {
            sum += spacing * (span - 1);
        }
        return sum;
    }

}
