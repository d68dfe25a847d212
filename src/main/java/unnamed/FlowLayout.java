package unnamed;

/**
 * Puts the visible children one after another along one axis, with the container's gap between
 * them: side by side when horizontal, one under the other otherwise. Each child is measured at the
 * inner width, so a run may be longer than the container (a scroll pane shows the rest). Across
 * the axis a row of a vertical flow takes the whole inner width, and an item of a horizontal flow
 * takes its measured height, placed by the alignment. Along the axis the alignment places the
 * whole run when it is shorter than the container.
 */
public final class FlowLayout implements Layout
{
  /** Set by ScrollPane.setHorizontal on the layout of its container. */
  public boolean horizontal;

  private final Alignment alignment;

  public FlowLayout(boolean horizontal, Alignment alignment)
  {
    this.horizontal = horizontal;
    this.alignment = alignment;
  }

  /**
   * Measure pass: the sum of the children along the axis and the largest across it, plus padding,
   * never smaller than the container's preferred size.
   */
  public final void measure(Widget container, int measureWidth, Size size)
  {
    Padding padding = container.getPadding();
    Size preferred = container.getPreferredSize();
    int gap = gap(container);
    // Children are measured at the inner width in both directions, even when the flow is
    // horizontal.
    int inner = measureWidth - padding.left - padding.right;
    int along = 0;
    int across = 0;
    int count = 0;
    for (Widget child = container.getFirstChild(); child != null; child = child.nextSibling)
    {
      if (!child.isVisible())
        continue;
      Size measured = child.measure(inner);
      if (horizontal)
      {
        along += measured.width;
        across = Math.max(across, measured.height);
      }
      else
      {
        along += measured.height;
        across = Math.max(across, measured.width);
      }
      count++;
    }
    // Gaps go only between children. Three children with gap 4 add 8; zero or one child adds none.
    if (count > 1)
      along += (count - 1) * gap;
    int width = horizontal ? along : across;
    int height = horizontal ? across : along;
    // The preferred size is a floor for the content, and the padding is added outside it.
    // Preferred width 50, content 30 and padding 2+2 give 54.
    size.width = padding.left + Math.max(preferred.width, width) + padding.right;
    size.height = padding.top + Math.max(preferred.height, height) + padding.bottom;
  }

  /**
   * Placement pass in the container's current size.
   */
  public final void layout(Widget container)
  {
    Padding padding = container.getPadding();
    int gap = gap(container);
    int innerWidth = container.getWidth() - padding.left - padding.right;
    int innerHeight = container.getHeight() - padding.top - padding.bottom;
    int count = 0;
    int total = 0;
    for (Widget child = container.getFirstChild(); child != null; child = child.nextSibling)
    {
      if (!child.isVisible())
        continue;
      // Children are measured again here, at the container's actual inner width, which may differ
      // from the width given to measure.
      Size measured = child.measure(innerWidth);
      total += horizontal ? measured.width : measured.height;
      count++;
    }
    if (count > 1)
      total += (count - 1) * gap;

    int position = 0;
    if (alignment != null)
      position = horizontal ? alignment.alignX(innerWidth, total) : alignment.alignY(innerHeight, total);
    // Clamped at 0, so a run longer than the inner size starts at the leading edge and runs past
    // the far edge.
    position = Math.max(0, position);
    for (Widget child = container.getFirstChild(); child != null; child = child.nextSibling)
    {
      if (!child.isVisible())
        continue;
      if (horizontal)
      {
        Size measured = child.measure(innerWidth);
        // Across a horizontal flow each child is aligned by its own height; with no alignment it
        // goes to the top.
        int y = alignment != null ? alignment.alignY(innerHeight, measured.height) : 0;
        child.setBounds(padding.left + position, padding.top + y, measured.width, measured.height);
        position += measured.width + gap;
      }
      else
      {
        Size measured = child.measure(innerWidth);
        // In a vertical flow every row takes the full inner width, whatever width it measured.
        child.setBounds(padding.left, padding.top + position, innerWidth, measured.height);
        position += measured.height + gap;
      }
    }
  }

  private int gap(Widget container)
  {
    Pair spacing = container.getSpacing();
    if (spacing == null)
      return 0;
    // spacing.first is the horizontal gap, spacing.second the vertical one.
    return horizontal ? spacing.first : spacing.second;
  }
}
