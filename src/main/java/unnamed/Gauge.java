package unnamed;

/**
 * A progress bar (tag "gauge"): the part of its box given by the value is filled in its colour
 * ("color", black by default). setVisible hides it while the progress
 * is unknown.
 */
public final class Gauge extends Widget
{
  /** Height of the bar when the style sets no min-size. */
  private static final int HEIGHT = 6;

  /** Fixed point, 0 to LayoutUnits.UNIT. */
  private int value;

  public Gauge()
  {
    super("gauge");
  }

  /**
   * @param ratio the part done, fixed point (LayoutUnits.clamp(done, total))
   */
  public final void setValue(int ratio)
  {
    // Repaints only when the value actually changes.
    if (ratio != value)
    {
      value = ratio;
      requestRepaint();
    }
  }

  /**
   * The work is done: the bar shows full.
   */
  public final void finish()
  {
    setValue(LayoutUnits.UNIT);
  }

  public final Size getPreferredSize()
  {
    Size size = super.getPreferredSize();
    // The bar is at least 6 px high.
    size.height = Math.max(size.height, HEIGHT);
    return size;
  }

  protected final void paintContent(GraphicsPainter g)
  {
    Padding padding = getPadding();
    int width = getWidth() - padding.left - padding.right;
    int height = getHeight() - padding.top - padding.bottom;
    Color color = (Color)findAttribute("color", true);
    g.setColor(color != null ? color.getValue() : 0);
    // The fill width is fit(value, width), from the left of the inner box. Without a "color"
    // attribute the bar is black.
    g.fillRect(padding.left, padding.top, LayoutUnits.fit(value, width), height);
  }
}
