package unnamed;

import javax.microedition.lcdui.Image;

public final class FadeAnimation implements Drawable {
    private int durationMs;
    private long startTime;
    private int minAlpha;
    private int alphaStep;
    private Image background;
    private int[] pixels;
    private int width;
    private int height;
    private int frame;

    public FadeAnimation(final int durationMs) {
        super();
        this.startTime = -1L;
        this.frame = 0;
        this.durationMs = durationMs;
        // Per-frame alpha decrement; e.g. 500 ms at a 50 ms frame delay gives 255 / 10 = 25. A
        // duration shorter than one frame delay divides by zero.
        this.minAlpha = 0xFF / (durationMs / Scheduler.INSTANCE.getFrameDelay());
        // Shifted into the alpha byte so it can be subtracted straight from ARGB pixels.
        this.alphaStep = this.minAlpha << 24;
    }

    public final void setImages(final Image gotData, final Image failedImage) {
        this.startTime = -1L;
        this.width = gotData.getWidth();
        this.height = gotData.getHeight();
        this.pixels = new int[this.width * this.height];
        gotData.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        this.background = failedImage;
    }

    @Override
    public final boolean onImage(final GraphicsPainter p) {
        p.drawImage(this.background, 0, 0, 0);
        if (this.startTime == -1L) {
            this.startTime = System.currentTimeMillis();
        }
        // Stops on timeout, on an empty image, or once the first pixel's alpha falls below one
        // step.
        if (System.currentTimeMillis() - this.startTime > this.durationMs || this.pixels.length == 0 || this.pixels[0] >>> 24 < this.minAlpha) {
            return true;
        }
        // Alternate frames fade alternate pixels, so each pixel loses one step every two frames; a
        // pixel with less alpha than one step turns fully transparent instead of wrapping.
        int step = this.frame++ % 2;
        for (int i = this.pixels.length - 1 - step; i >= 0; i -= 2) {
            this.pixels[i] = this.pixels[i] >>> 24 < this.minAlpha ? this.pixels[i] & 0xFFFFFF : this.pixels[i] - this.alphaStep;
        }
        p.drawRgb(this.pixels, 0, this.width, 0, 0, this.width, this.height, true);
        return false;
    }
}
