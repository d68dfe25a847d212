package unnamed;

/**
 * The outline a text item draws around its text (style property "decoration", e.g.
 * "decoration: 2 #ff0000 down"): how far, in which colour and towards which side.
 */
public final class Decoration
{
  /** Outline width in pixels, as written in the style. */
  private final String size;

  /** Outline colour, 0xRRGGBB. */
  private final int color;

  /** "up", "down", "left" or "right". */
  private final String direction;

  public Decoration(String size, int color, String direction)
  {
    // Values are stored as given. Nothing is parsed or checked, so getSize returns the text as
    // written.
    this.size = size;
    this.color = color;
    this.direction = direction;
  }

  public final String getSize()
  {
    return size;
  }

  public final int getColor()
  {
    return color;
  }

  public final String getDirection()
  {
    return direction;
  }
}
