/*
 * Loads the image at "src" through ImageCache and paints it at the label's alignment inside the
 * padding. With "frames" above 1 it wraps the image in a Sprite cut into equal frames and
 * schedules one FrameTicker on Scheduler. startTicker is called from setText (through
 * buildAnimation), a "frames" change, initialize, setVisible and paintContent, so the ticker
 * starts on whichever call first finds the label animating and on the desktop. The static
 * accessors at the end expose the frame time, delay, sprite and ticker field.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A picture: the image at "src" (setText), shown whole or, with "frames" above 1, as a strip of
 * equal frames side by side that FrameTicker steps through every "delay" milliseconds while the
 * label is on the desktop.
 */
public class Label extends Widget {
    private String src;
    private Image image;
    private Sprite animation;
    private int frames = 1;
    private int frameDelay = 100;
    private long lastFrameTime;
    private FrameTicker ticker;

    public Label() {
        super("picture");
    }

    /**
     * Sets the image path; null or an image that cannot be loaded shows nothing.
     */
    public Label setText(String src) {
        this.src = src;
        this.image = src != null ? ImageCache.instance.load(src) : null;
        this.buildAnimation();
        this.relayout();
        return this;
    }

    private void buildAnimation() {
        this.animation = null;
        this.lastFrameTime = 0L;
        // The width check keeps each frame at least one pixel wide; integer division drops any
        // remainder, so a 100-pixel strip with 3 frames gives 33-pixel frames.
        if (this.image != null && this.frames > 1 && this.image.getWidth() >= this.frames) {
            this.animation = new Sprite(this.image, this.image.getWidth() / this.frames, this.image.getHeight());
            this.startTicker();
        }
    }

    private void startTicker() {
        // The null check keeps more than one ticker from being scheduled. A call made before the
        // label reaches the desktop does nothing, so a later call such as a paint has to start it.
        if (this.ticker == null && this.isAnimating() && this.isDisplayed()) {
            this.ticker = new FrameTicker(this);
            Scheduler.INSTANCE.schedule(this.ticker);
        }
    }

    public boolean setAttribute(String key, String value) {
        if ("src".equals(key)) {
            this.setText(value);
        } else if ("frames".equals(key) || "delay".equals(key)) {
            // Only the first parsed number is used; when parsing yields null the setting stays
            // unchanged.
            int[] n = StyleConverter.parseInts(value, 1, ",");
            if (n != null && "frames".equals(key)) {
                // A value below 1 becomes 1, which means no sprite; rebuilding also resets
                // lastFrameTime to 0.
                this.frames = Math.max(1, n[0]);
                this.buildAnimation();
                this.relayout();
            } else if (n != null) {
                this.frameDelay = Math.max(0, n[0]);
            }
        } else {
            return super.setAttribute(key, value);
        }
        return true;
    }

    public Object getAttribute(String key) {
        if ("src".equals(key)) {
            return this.src;
        }
        return super.getAttribute(key);
    }

    public final boolean isAnimating() {
        return this.animation != null && this.isVisible();
    }

    /**
     * True while the label is in the desktop's tree and visible.
     */
    public final boolean isDisplayed() {
        return this.isVisible() && this.getDesktop() != null;
    }

    public final void refreshView() {
        this.requestRepaint();
    }

    protected void initialize(Widget parent) {
        this.startTicker();
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        this.startTicker();
    }

    public Size getPreferredSize() {
        Size size = super.getPreferredSize();
        if (this.image != null) {
            // With a sprite the label asks for the width of one frame, not of the whole strip.
            int w = this.animation != null ? this.animation.getWidth() : this.image.getWidth();
            size.width = Math.max(size.width, w);
            size.height = Math.max(size.height, this.image.getHeight());
        }
        return size;
    }

    protected void paintContent(GraphicsPainter g) {
        // Painted means shown: the ticker starts here once the label's screen is on the desktop.
        this.startTicker();
        if (this.image == null) {
            return;
        }
        Padding p = this.getPadding();
        int w = this.animation != null ? this.animation.getWidth() : this.image.getWidth();
        int h = this.image.getHeight();
        int x = p.left;
        int y = p.top;
        Alignment align = this.getAlignment();
        if (align != null) {
            // The alignment offsets the image within the area left after padding, so it stays
            // inside the padding.
            x += align.alignX(this.getWidth() - p.left - p.right, w);
            y += align.alignY(this.getHeight() - p.top - p.bottom, h);
        }
        if (this.animation != null) {
            this.animation.setPosition(x, y);
            this.animation.paint(g.getGraphics());
        } else {
            // 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
            g.drawImage(this.image, x, y, 20);
        }
    }

    static long getLastFrameTime(Label label) {
        return label.lastFrameTime;
    }

    static void setLastFrameTime(Label label, long time) {
        label.lastFrameTime = time;
    }

    static int getFrameDelay(Label label) {
        return label.frameDelay;
    }

    static Sprite getAnimation(Label label) {
        return label.animation;
    }

    /**
     * Setting the ticker back to null lets startTicker schedule a new one on a later call.
     */
    static void setTicker(Label label, FrameTicker ticker) {
        label.ticker = ticker;
    }
}
