package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    public static final ImageCache instance = new ImageCache();

    private final Hashtable<String, Image> cache;

    public ImageCache() {
        this.cache = new Hashtable<String, Image>();
    }

    /**
     * Returns null for a null or empty url; failures are not cached, so a later call tries again.
     */
    public final Image load(final String url) {
        if ((url == null) || (url.length() == 0)) return null;

        if (this.cache.containsKey(url)) {
            return (Image)this.cache.get(url);
        }

        Image result = null;
        try {
            // Try to load local image, simple case
            result = Image.createImage(url);
        }
        catch (final IOException e) { /* ignore */ }

        // Fall back to the resource stream
        try {
            // Only reached when createImage threw; the stream is read in one call sized by
            // available(), which assumes the whole resource is already buffered.
            if(result == null) {
                final InputStream cachedImage = ResourceLoader.getResourceStream(url, "img");
                if(cachedImage != null) {
                    final byte[] data = new byte[cachedImage.available()];
                    cachedImage.read(data, 0, data.length);
                    result = Image.createImage(data, 0, data.length);
                    cachedImage.close();
                }
            }
        }
        catch(Throwable t) { }

        if (result != null) {
            this.cache.put(url, result);
        }
        else {
            Logger.getInstance().error("Error loading : " + url);
        }

        return result;
    }

    public final void clear() {
        this.cache.clear();
        // Dropping the only references lets the images be collected right away.
        System.gc();
    }
}
