/*
 * Lays out a parent's visible children in a fixed grid of equal-sized cells. Both measuring and
 * layout share one pass over the child list, arrange, which only positions children when laying
 * out and only gathers their largest preferred size when measuring. Children are placed left to
 * right and then top to bottom, and the pass stops once every cell is filled.
 */
package unnamed;

public final class GridLayout implements Layout {
    /**
     * Shared default instance, built with the no-argument constructor, so it is a single cell.
     */
    public static final GridLayout instance = new GridLayout();

    private int columns;
    private int rows;

    public GridLayout() {
        this(1, 1);
    }

    public GridLayout(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public final void measure(Widget parent, int containerWidth, Size size) {
        this.arrange(parent, false, containerWidth, size);
    }

    public final void layout(Widget parent) {
        this.arrange(parent, true, parent.getWidth(), null);
    }

    private void arrange(Widget parent, boolean isLayout, int containerWidth, Size size) {
        Padding padding = parent.getPadding();
        Size mySize = parent.getPreferredSize();

        // Calculate sizes:
        final Pair spacing = parent.getSpacing();
        // Spacing only goes between cells, so n columns have n - 1 gaps; for 3 columns and spacing
        // 4 this is 8.
        final int excessWidth = spacing.first * (this.columns - 1);
        final int excessHeight = spacing.second * (this.rows - 1);
        containerWidth -= (padding.left + padding.right);
        final int containerHeight = parent.getHeight() - (padding.top + padding.bottom);
        // Each cell gets an equal share of the inner width after the gaps; for a width of 100,
        // padding 5 + 5 and 3 columns with 8 of gaps, (90 - 8) / 3 = 27, and integer division
        // leaves the remaining 1 pixel unused.
        final int maxWidth = (containerWidth - excessWidth) / this.columns;
        final int maxHeight = (containerHeight - excessHeight) / this.rows;
        int currentColumn = 0;
        int currentRow = 0;
        int measuredWidth = 0;
        int measuredHeight = 0;

        Widget sibling = parent.getFirstChild();
        while (sibling != null) {
            if (sibling.isVisible()) {
                // Update layout
                if(isLayout) {
                    // A cell's origin is its index times the cell size plus one gap, offset by the
                    // padding; column 2 of the example above starts at 5 + 2 * (27 + 4) = 67.
                    sibling.setBounds(padding.left + currentColumn * (maxWidth + spacing.first),
                                      padding.top + currentRow * (maxHeight + spacing.second),
                                      maxWidth, maxHeight);
                }
                else { // Get preferred Size
                    // Children are measured against the inner width, not the cell width, and only
                    // the widest and tallest answers are kept.
                    final Size siblingSize = sibling.measure(containerWidth);
                    measuredWidth = Math.max(measuredWidth, siblingSize.width);
                    measuredHeight = Math.max(measuredHeight, siblingSize.height);
                }

                // Invisible children take no cell, so only visible ones advance the position.
                currentColumn++;
                if (currentColumn >= this.columns) {
                    currentColumn = 0;
                    currentRow++;
                    // Once rows times columns visible children are placed, any later children are
                    // neither measured nor given bounds.
                    if (currentRow >= this.rows) {
                        break;
                    }
                }
            }

            sibling = sibling.nextSibling;
        }

        if(!isLayout) {
            // The grid needs the largest child in every cell plus the gaps; the parent's preferred
            // size wins when it is larger, and padding is added outside both.
            size.width = padding.left + Math.max(mySize.width, measuredWidth * this.columns + excessWidth)
                         + padding.right;
            size.height = padding.top + Math.max(mySize.height, measuredHeight * this.rows + excessHeight)
                          + padding.bottom;
        }
    }
}
