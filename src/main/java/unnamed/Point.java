/*
 * A mutable pair of integer coordinates, both zero when built without arguments.
 */
package unnamed;

public final class Point
{
  public int x;
  public int y;

  public Point()
  {
  }

  public Point( int p_X, int p_Y )
  {
    this.x = p_X;
    this.y = p_Y;
  }
}
