/*
 * A mutable pair of int coordinates held in public fields.
 */
package unnamed;

public final class PointI
{
    public int posX;
    public int posY;
    
    public PointI() {
    }
    
    public PointI(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }
}
