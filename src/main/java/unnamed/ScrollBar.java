package unnamed;

/**
 * A scroll bar: a track with a thumb. The owner sets the thumb's position and size as fixed-point
 * fractions of the track; dragging the thumb moves it and calls updateThumb, which a subclass
 * turns into a new scroll offset. The thumb is a ScrollThumb (tag "scrollthumb") placed by
 * getThumbBounds and hidden while the whole content shows.
 */
public class ScrollBar extends Widget
{
  /** Thickness of the bar, and the shortest thumb, when the style sets no min-size. */
  private static final int THICKNESS = 4;

  /**
   * Which way the track runs; false, the default, is a vertical bar whose track is the inner
   * height.
   */
  private boolean horizontal;

  /** Fixed point, 0 (start) to UNIT (end). */
  private int thumbPosition;

  /** Fixed point: the part of the content that shows. */
  private int thumbSize = LayoutUnits.UNIT;

  /**
   * One model reused by every getThumbBounds call, so placing the thumb allocates nothing; its
   * fields are overwritten each time.
   */
  private final LayoutModel thumbModel = new LayoutModel(Alignment.TOP_LEFT);

  public ScrollBar(String tag)
  {
    super(tag);
    addChild(new ScrollThumb(this, "scrollthumb"));
  }

  public final void setHorizontal(boolean horizontal)
  {
    this.horizontal = horizontal;
    // The THICKNESS minimum switches axis, so the bar's own size may change and its parent must
    // lay out again.
    relayout();
  }

  public final void setThumbPosition(int position)
  {
    thumbPosition = position;
    moveThumb();
  }

  public final void setThumbSize(int size)
  {
    thumbSize = size;
    moveThumb();
  }

  /**
   * Only the thumb is placed again: the bar keeps its size, so the pane needs no new layout.
   */
  private void moveThumb()
  {
    setFlags(LAYOUT_DIRTY, true);
    requestRepaint();
  }

  /**
   * The thumb position, fixed point.
   */
  public final int getThumbPosition()
  {
    return thumbPosition;
  }

  /**
   * The user moved the thumb; nothing by default.
   */
  protected void updateThumb()
  {
  }

  /**
   * At least THICKNESS across the bar.
   */
  public Size getPreferredSize()
  {
    Size size = super.getPreferredSize();
    if (horizontal)
      size.height = Math.max(size.height, THICKNESS);
    else
      size.width = Math.max(size.width, THICKNESS);
    return size;
  }

  /**
   * The bar's size is its preferred size: the thumb, which takes a part of the track, does not
   * count.
   */
  public Size measure(int width)
  {
    // Overrides Widget.measure, so the thumb child is never measured through a layout.
    return getDefaultSize();
  }

  /**
   * A press or a drag on the thumb moves its middle to the pointer.
   */
  public boolean handleEvent(byte type, int x, int y)
  {
    // Only press (20) and drag (22) are taken here; releases go on to the parent.
    if (type == 20 || type == 22)
    {
      Padding padding = getPadding();
      int track = getTrack();
      int length = getThumbLength(track);
      // The pointer's distance from the start of the track, in pixels.
      int at = horizontal ? x - getAnchorX() - padding.left : y - getAnchorY() - padding.top;
      // The thumb's leading edge, so that its middle sits under the pointer; the free range is the
      // track minus the thumb.
      setThumbPosition(LayoutUnits.clamp(at - length / 2, track - length));
      updateThumb();
      return true;
    }
    return super.handleEvent(type, x, y);
  }

  private int getTrack()
  {
    Padding padding = getPadding();
    return horizontal ? getWidth() - padding.left - padding.right : getHeight() - padding.top - padding.bottom;
  }

  private int getThumbLength(int track)
  {
    // For example, a 3-pixel track gives a 3-pixel thumb even though THICKNESS is 4.
    return Math.min(track, Math.max(THICKNESS, LayoutUnits.fit(thumbSize, track)));
  }

  /**
   * The thumb's place in the track, for its ScrollThumb.
   */
  static LayoutData getThumbBounds(ScrollBar bar)
  {
    int track = bar.getTrack();
    int length = bar.getThumbLength(track);
    // Position 0 puts the thumb at the start of the track; the position is scaled over the free
    // length, the track minus the thumb.
    int offset = LayoutUnits.fit(bar.thumbPosition, track - length);
    LayoutModel model = bar.thumbModel;
    if (bar.horizontal)
    {
      model.x = offset;
      model.y = 0;
      model.width = LayoutUnits.fromInt(length);
      // Across the bar the thumb fills the whole thickness (UNIT).
      model.height = LayoutUnits.UNIT;
    }
    else
    {
      model.x = 0;
      model.y = offset;
      model.width = LayoutUnits.UNIT;
      model.height = LayoutUnits.fromInt(length);
    }
    return model;
  }

  /**
   * The thumb hides while the whole content shows.
   */
  static boolean isThumbHidden(ScrollBar bar)
  {
    return bar.thumbSize >= LayoutUnits.UNIT;
  }
}
