package unnamed;

/**
 * The layout of a scroll pane: each child says where it goes by its layout data. Flag.TWO is a
 * bar on the right side, Flag.FOUR a bar along the bottom; any other child (the content
 * container) fills what the bars leave. Along the scroll axis a size set in the pane's style wins
 * over the content's, so the content can be longer than the pane.
 */
public final class ScrollLayout implements Layout
{
  /**
   * A stateless singleton shared by every scroll pane.
   */
  public static final Layout INSTANCE = new ScrollLayout();

  private ScrollLayout()
  {
  }

  public final void measure(Widget pane, int measureWidth, Size size)
  {
    Padding padding = pane.getPadding();
    Size preferred = pane.getPreferredSize();
    int inner = measureWidth - padding.left - padding.right;
    int side = 0;
    int bottom = 0;
    Widget content = null;
    // Bars keep the largest thickness among them; with several other visible children, the last
    // one is taken as the content.
    for (Widget child = pane.getFirstChild(); child != null; child = child.nextSibling)
    {
      if (!child.isVisible())
        continue;
      LayoutData data = child.getLayoutData();
      if (data == Flag.TWO)
        side = Math.max(side, child.measure(inner).width);
      else if (data == Flag.FOUR)
        bottom = Math.max(bottom, child.measure(inner).height);
      else
        content = child;
    }
    int width = side;
    int height = bottom;
    if (content != null)
    {
      // The content gets the width the side bar leaves, never below 0.
      Size measured = content.measure(Math.max(0, inner - side));
      width += measured.width;
      height += measured.height;
    }
    // Per axis, a positive min-size replaces the measured sum rather than acting as a minimum.
    width = preferred.width > 0 ? preferred.width : width;
    height = preferred.height > 0 ? preferred.height : height;
    size.width = padding.left + width + padding.right;
    size.height = padding.top + height + padding.bottom;
  }

  public final void layout(Widget pane)
  {
    Padding padding = pane.getPadding();
    int innerWidth = pane.getWidth() - padding.left - padding.right;
    int innerHeight = pane.getHeight() - padding.top - padding.bottom;
    int side = 0;
    int bottom = 0;
    // A first pass finds both bar thicknesses, because each bar and the content need both before
    // anything is placed.
    for (Widget child = pane.getFirstChild(); child != null; child = child.nextSibling)
    {
      if (!child.isVisible())
        continue;
      LayoutData data = child.getLayoutData();
      if (data == Flag.TWO)
        side = Math.max(side, child.measure(innerWidth).width);
      else if (data == Flag.FOUR)
        bottom = Math.max(bottom, child.measure(innerWidth).height);
    }
    for (Widget child = pane.getFirstChild(); child != null; child = child.nextSibling)
    {
      if (!child.isVisible())
        continue;
      LayoutData data = child.getLayoutData();
      // The side bar stops above the bottom bar and the bottom bar stops left of the side bar,
      // leaving the corner empty.
      if (data == Flag.TWO)
        child.setBounds(padding.left + innerWidth - side, padding.top, side, innerHeight - bottom);
      else if (data == Flag.FOUR)
        child.setBounds(padding.left, padding.top + innerHeight - bottom, innerWidth - side, bottom);
      else
      {
        // measured at its width, so it knows its whole extent (its size may exceed the bounds)
        child.measure(innerWidth - side);
        child.setBounds(padding.left, padding.top, innerWidth - side, innerHeight - bottom);
      }
    }
  }
}
