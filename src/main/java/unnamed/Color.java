package unnamed;

/**
 * 24位 RGB 图形颜色，代表屏幕上的一种颜色，带有红，绿，蓝三原色成分。
 * 
 */
public final class Color
{
  /** 红色。 */
  public static final Color RED = new Color(0xff0000);

  /** 绿色。 */
  public static final Color GREEN = new Color(0x00ff00);

  /** 蓝色。 */
  public static final Color BLUE = new Color(0x0000ff);

  /** 黑色。 */
  public static final Color BLACK = new Color(0x000000);

  /** 白色。 */
  public static final Color WHITE = new Color(0xffffff);

  /** 颜色“AARRGGBB”值。 */
  private int value;

  /**
   * 构造函数。
   * 
   * @param value
   *            颜色 “00RRGGBB”值。
   */
  public Color(int value)
  {
    // The value is stored as given, with no masking; for example, 0xff0000 is pure red with a zero
    // top byte.
    this.value = value;
  }

  /** 返回颜色值。 */
  public final int getValue()
  {
    return value;
  }
}
