package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Item that works with a graphics painter and a pair of images.
 */
public interface Drawable {
    /**
     * @param g graphics painter
     */
    public abstract boolean onImage(GraphicsPainter g);

    /**
     * Set images of the drawable
     *
     * @param image  the first image
     * @param image1 the second image
     */
    public abstract void setImages(Image image, Image image1);
}
