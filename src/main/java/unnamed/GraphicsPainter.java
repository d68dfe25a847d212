package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Thin wrapper over one MIDP Graphics instance; every call goes straight to that instance, so any
 * state set on it (color, clip, translation) carries over between calls.
 */
public final class GraphicsPainter {

    private Graphics graphics = null;

    /**
     * Constructs a new painter with the given graphics instance.
     * 
     * @param graphics
     *            the graphics instance to use.
     */
    public GraphicsPainter( final Graphics graphics ) {
        // Stored as given; a null graphics makes every later call throw NullPointerException.
        this.graphics = graphics;
    }

    /**
     * Returns the graphics used by this painter.
     * 
     * @return the graphics instance used by this painter.
     */
    public final Graphics getGraphics() {
        return this.graphics;
    }

    /**
     * Translates the origin of the graphics context by the given offsets.
     * 
     * @param dx
     *            the x offset.
     * @param dy
     *            the y offset.
     * @see javax.microedition.lcdui.Graphics#translate(int, int)
     */
    public final void translate( final int dx, final int dy ) {
        // The translation accumulates across calls, so callers must undo their own offset
        // afterwards.
        this.graphics.translate( dx, dy );
    }

    /**
     * @see javax.microedition.lcdui.Graphics#setColor(int)
     */
    public final void setColor( final int color ) {
        this.graphics.setColor( color );
    }

    /**
     * @see javax.microedition.lcdui.Graphics#setStrokeStyle(int)
     */
    public final void setStrokeStyle( final int style ) {
        this.graphics.setStrokeStyle( style );
    }

    /**
     * @see javax.microedition.lcdui.Graphics#setFont(javax.microedition.lcdui.
     *      Font)
     */
    public final void setFont( final FontWrapper font ) {
        // Unwraps the FontWrapper, so font must not be null.
        this.graphics.setFont( font.getFont() );
    }

    /**
     * @see javax.microedition.lcdui.Graphics#getClipX()
     */
    public final int getClipX() {
        return this.graphics.getClipX();
    }

    /**
     * @see javax.microedition.lcdui.Graphics#getClipY()
     */
    public final int getClipY() {
        return this.graphics.getClipY();
    }

    /**
     * @see javax.microedition.lcdui.Graphics#getClipWidth()
     */
    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    /**
     * @see javax.microedition.lcdui.Graphics#getClipHeight()
     */
    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    /**
     * Intersects the current clip with the specified rectangle.
     * 
     * @param x
     *            the x position.
     * @param y
     *            the y position.
     * @param w
     *            the width.
     * @param h
     *            the height.
     * @see javax.microedition.lcdui.Graphics#clipRect(int, int, int, int)
     */
    public final void clipRect( final int x, final int y, final int w,
                                final int h ) {
        // Only narrows the current clip; use setClip to widen it again.
        this.graphics.clipRect( x, y, w, h );
    }

    /**
     * Sets the current clip to the rectangle specified by the given coordinates
     * and dimensions.
     * 
     * @param x
     *            the x position.
     * @param y
     *            the y position.
     * @param w
     *            the width.
     * @param h
     *            the height.
     * @see javax.microedition.lcdui.Graphics#setClip(int, int, int, int)
     */
    public final boolean setClip( final int x, final int y, final int w,
                                  final int h ) {
        // Replaces the clip outright, discarding any earlier narrowing by clipRect.
        this.graphics.setClip( x, y, w, h );
        return this.graphics.getClipWidth() > 0 && this.graphics.getClipHeight() > 0;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Graphics methods
    // //////////////////////////////////////////////////////////////////////////

    /**
     * @see javax.microedition.lcdui.Graphics#drawLine(int, int, int, int)
     */
    public final void drawLine( final int x1, final int y1, final int x2,
                                final int y2 ) {
        this.graphics.drawLine( x1, y1, x2, y2 );
    }

    /**
     * @see javax.microedition.lcdui.Graphics#fillRect(int, int, int, int)
     */
    public final void fillRect( final int left, final int top, final int width,
                                final int height ) {
        this.graphics.fillRect( left, top, width, height );
    }

    /**
     * @see javax.microedition.lcdui.Graphics#drawString(java.lang.String, int,
     *      int, int)
     */
    public final void drawString( final String str, final int x, final int y,
                                  final int anchor ) {
        this.graphics.drawString( str, x, y, anchor );
    }

    public final void drawImage( final Image img, final int x, final int y,
                                 final int anchor ) {
        this.graphics.drawImage( img, x, y, anchor );
    }

    /**
     * @see javax.microedition.lcdui.Graphics#drawRGB(int[], int, int, int, int, int, int, boolean)
     */
    public final void drawRgb( final int[] rgbData, final int offset,
                               final int scanlength, final int x, final int y,
                               final int width, final int height,
                               final boolean processAlpha ) {
        this.graphics.drawRGB( rgbData, offset, scanlength, x, y, width, 
                height, processAlpha );
    }

}
