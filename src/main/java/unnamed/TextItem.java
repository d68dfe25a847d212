/*
 * Draws one line of styled text and scrolls it sideways while focused when it is wider than its
 * content box. measure adds the text width and font height to the superclass size, limited by the
 * parent's border width. doLayout places the text origin from padding and alignment and builds a
 * BoundedStepper between the scroll bounds; focus changes start and stop that stepper on the
 * shared Scheduler. paintContent draws an optional outline decoration, then either a gradient
 * shadow image or plain text, then an optional underline. addChild adds nothing and returns null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends StyledText {

    /**
     * Text origin and usable height, set by doLayout and shifted by the scroll animation.
     */
    protected int textX, textY, textHeight;
    /**
     * Scroll direction, reset to 1 by doLayout and on focus loss; other code reads and sets it
     * through getScrollDir and setScrollDir.
     */
    private int scrollDir_;
    /**
     * The resting textX from the last layout, restored when focus is lost.
     */
    private int savedX;
    /**
     * Stepper that moves textX for overflowing text; null when the text fits or is absent.
     */
    private Activatable scrollAnim;

    public TextItem() {
        this("text");
    }

    public TextItem(String tag) {
        super(tag);
        this.scrollDir_ = 1;
    }

    public final Layout getLayout() {
        return null;
    }

    /**
     * If fits fails, it returns the default size. Otherwise a fixed style width replaces the
     * superclass width, then the text width, or one space width when the text is null, is added
     * along with the font height.
     */
    public Size measure(int width) {
        Size preferredSize;
        if (this.fits(width)) {

            preferredSize = super.measure(width);

            if (preferredSize != null) {
                if (this.getStyleWidth() > 0) {
                    preferredSize.width = this.getStyleWidth();
                }
            }

            String text = this.getText();
            FontWrapper fontInfo = this.getFont();
            if (fontInfo != null) {
                if (text != null) {
                    preferredSize.width = preferredSize.width + fontInfo.getStringWidth(text);
                    if (this.parent != null) {
                        if (preferredSize != null) {
                            // With no style width, the width is cut to the parent's border width
                            // when that border is wider than a space; for example, border 120,
                            // space 4 and a measured width 150 give 120.
                            if ((this.parent.getBorderWidth() > fontInfo.getCharWidth(' '))
                                    && (preferredSize.width > this.parent.getBorderWidth())) {
                                if (this.getStyleWidth() <= 0) {
                                    preferredSize.width = this.parent.getBorderWidth();
                                }
                            }
                        }
                    }
                } else {
                    preferredSize.width = preferredSize.width + fontInfo.getCharWidth(' ');
                }
                preferredSize.height = preferredSize.height + fontInfo.getHeight();
            }

            return preferredSize;
        } else {

            preferredSize = this.getDefaultSize();
            return preferredSize;
        }
    }

    /**
     * The fixed width the layout data gives, in pixels; 0 when it gives none.
     */
    private int getStyleWidth() {
        LayoutData bounds = this.getLayoutData();
        // The width is held in LayoutUnits and counts only when it exceeds one unit.
        if ((bounds instanceof LayoutModel) && (((LayoutModel) bounds).width > LayoutUnits.UNIT)) {
            return LayoutUnits.toInt(((LayoutModel) bounds).width);
        }
        return 0;
    }

    /**
     * A text takes the focus (and then scrolls when too wide) only when its "focusable" value
     * says so.
     */
    public boolean isFocusable() {
        return Boolean.TRUE.equals(this.getProperty("focusable"));
    }

    public final Widget addChild(Widget child) {
        return null;
    }

    protected void doLayout() {
        Padding padding = this.getPadding();
        this.textHeight = this.getHeight() - padding.top - padding.bottom;
        this.textX = padding.left;
        this.textY = padding.top;
        String text;
        if ((text = this.textValue()) != null) {
            FontWrapper fontInfo = this.getFont();
            Alignment align = this.getAlignment();
            int textWidth = fontInfo.getStringWidth(text);
            int visibleWidth = this.getWidth() - padding.left - padding.right;
            if (align != null) {
                this.textX += align.alignX(visibleWidth, textWidth);
                this.textY += align.alignY(this.textHeight, fontInfo.getHeight());
            }
            this.savedX = this.textX;
            // Any existing stepper is removed, so only the bounds from this layout are animated.
            if (this.scrollAnim != null) {
                Scheduler.INSTANCE.remove(this.scrollAnim);
                this.scrollAnim = null;
            }
            // text wider than the item scrolls between these bounds while focused
            if (textWidth > visibleWidth) {
                // Example: with padding left 2, visible width 50, text width 80 and textX 2,
                // overflow is 30, minScroll is min(2, -28) = -28 and maxScroll is 2, so the text
                // can slide 30 pixels to the left.
                int overflow = textWidth - visibleWidth;
                int minScroll = Math.min(this.textX, -overflow + padding.left);
                int maxScroll = minScroll + overflow;
                this.scrollDir_ = 1;
                this.scrollAnim = new BoundedStepper(this, minScroll, maxScroll);
                // If the item is not focused yet, onFocusGained schedules the stepper later.
                if (this.isFocused())
                    Scheduler.INSTANCE.schedule(this.scrollAnim);
            }
        }
        this.requestRepaint();
    }

    protected void paintContent(GraphicsPainter target) {
        FontWrapper fontInfo = this.getFont();
        String text;
        if ((text = this.textValue()) != null) {
            target.setFont(this.getFont());
            Color color = this.getColor();
            Decoration decoration;
            if ((decoration = this.getDecoration()) != null) {
                // The decoration size is parsed as an int, and the text is drawn repeatedly in the
                // decoration colour at offsets from 0 to that size on the axis the direction
                // names, before the main text.
                int outlineWidth = Integer.parseInt(decoration.getSize());
                target.setColor(decoration.getColor());
                for (int i = 0; i <= outlineWidth; i++) {
                    for (int j = 0; j <= outlineWidth; j++) {
                        if ("up".equals(decoration.getDirection()))
                            target.drawString(text, this.textX, this.textY + i, 0);
                        else if ("down".equals(decoration.getDirection()))
                            target.drawString(text, this.textX, this.textY - i, 0);
                        else if ("left".equals(decoration.getDirection()))
                            target.drawString(text, this.textX - j, this.textY, 0);
                        else if ("right".equals(decoration.getDirection()))
                            target.drawString(text, this.textX + j, this.textY, 0);
                    }
                }
            }
            if (color != null)
                target.setColor(color.getValue());
            else {
                target.setColor(0);//black
            }
            Color shadow;
            if ((shadow = this.getShadowColor()) != null) {
                // The text is drawn into a new mutable image to form a mask: every pixel that is
                // not -1 (opaque white) takes the current shadow colour, and white pixels lose
                // their alpha and become transparent.
                int[] pixelBuffer = new int[fontInfo.getStringWidth(text) * fontInfo.getHeight()];
                Image textMask = Image.createImage(fontInfo.getStringWidth(text),
                        fontInfo.getHeight());
                Graphics maskGraphics = textMask.getGraphics();
                int redComponent = (shadow.getValue() >> 16) & 0xff;
                int greenComponent = (shadow.getValue() >> 8) & 0xff;
                int blueComponent = shadow.getValue() & 0xff;
                // Each channel drops by its step at the first pixel of every row while it stays
                // above the step, darkening the colour from top to bottom; for example, red 200
                // with font height 20 loses 10 per row.
                int redStep = redComponent / fontInfo.getHeight();
                int greenStep = greenComponent / fontInfo.getHeight();
                int blueStep = blueComponent / fontInfo.getHeight();
                int currentColor = shadow.getValue();
                maskGraphics.drawString(text, 0, 0, 0);
                textMask.getRGB(pixelBuffer, 0, fontInfo.getStringWidth(text), 0, 0,
                        fontInfo.getStringWidth(text), fontInfo.getHeight());
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    if (pixelBuffer[pixelIndex] != -1)
                        pixelBuffer[pixelIndex] = currentColor;
                    else {
                        pixelBuffer[pixelIndex] = pixelBuffer[pixelIndex] & 0xFFFFFF;
                    }
                    if ((pixelIndex % fontInfo.getStringWidth(text)) == 0) {
                        if (redComponent > redStep)
                            redComponent -= redStep;

                        if (greenComponent > greenStep)
                            greenComponent -= greenStep;

                        if (blueComponent > blueStep)
                            blueComponent -= blueStep;

                        currentColor = 0xFF000000 + (redComponent << 16) + (greenComponent << 8)
                                + blueComponent;
                    }
                }
                // With a shadow colour, this image takes the place of the plain text draw, so the
                // gradient replaces the text colour.
                target.drawImage(Image.createRGBImage(pixelBuffer, fontInfo.getStringWidth(text),
                        fontInfo.getHeight(), true), this.textX, this.textY, 0);
            } else
                target.drawString(text, this.textX, this.textY, 0);

            if (this.isUnderlined()) {
                if (color != null)
                    target.setColor(color.getValue());
                else
                    target.setColor(0); //black
                target.setStrokeStyle(0);
                // a horizontal line along the bottom of the text
                int underlineY = this.textY + fontInfo.getHeight() - 1;
                target.drawLine(this.textX, underlineY, this.textX + fontInfo.getStringWidth(text) - 1, underlineY);
            }
        }
    }

    protected void onFocusGained(
            Widget previousFocusHolder) {
        // Only text wider than its box has a stepper; focus restarts it.
        if (this.scrollAnim != null) {
            Scheduler.INSTANCE.remove(this.scrollAnim);
            Scheduler.INSTANCE.schedule(this.scrollAnim);
        }
    }

    protected void onFocusLost(
            Widget nextFocusHolder) {
        // Stops the scrolling and returns the text to its resting position and direction.
        if (this.scrollAnim != null) {
            Scheduler.INSTANCE.remove(this.scrollAnim);
            this.textX = this.savedX;
            this.scrollDir_ = 1;
        }
    }

    /**
     * Static access to scrollDir_ for code outside this class.
     */
    static int getScrollDir(TextItem item) {
        return item.scrollDir_;
    }

    static void setScrollDir(TextItem item, int scrollDir) {
        item.scrollDir_ = scrollDir;
    }
}
