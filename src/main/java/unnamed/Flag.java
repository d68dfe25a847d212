/*
 * Provides five shared flag instances with values 0 through 4, usable wherever LayoutData is
 * expected. Because the constructor is private, callers use these constants and cannot create
 * others.
 */
package unnamed;

/**
 * 一个可以设置多种值的标志。不可使用new，只能使用已定义的常量。
 * 
 */
public final class Flag
  implements LayoutData
{
  /** 标志为0。 */
  public static final Flag ZERO = new Flag((byte) 0);

  /** 标志为1。 */
  public static final Flag ONE = new Flag((byte) 1);

  /** 标志为2。 */
  public static final Flag TWO = new Flag((byte) 2);

  /** 标志为3. */
  public static final Flag THREE = new Flag((byte) 3);

  /** 标志为4. */
  public static final Flag FOUR = new Flag((byte) 4);

  /** 所要设置的标志。 */
  public byte value;

  /**
   * 隐藏构造函数。
   * 
   * @param value
   *            所要设置的标志。
   */
  private Flag(byte value)
  {
    this.value = value;
  }
}
