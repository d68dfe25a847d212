/*
 * Loads images by URL and keeps each successful result in a table, so later calls with the same
 * URL return the same image. It first decodes the URL directly and, if that throws, reads the
 * whole resource stream into memory and decodes the bytes. Failures are logged and not cached.
 */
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

    public final Image load(final String url) {
        // A null or empty URL returns null at once and is neither logged nor cached.
        if ((url == null) || (url.length() == 0)) return null;

        // Cache hit: the stored image is returned without touching any resource.
        if (this.cache.containsKey(url)) {
            return this.cache.get(url);
        }

        Image result = null;
        try {
            // Try to load local image, simple case
            result = Image.createImage(url);
        }
        catch (final IOException e) { /* ignore */ }

        // Fall back to the resource stream
        try {
            // Only reached when createImage threw; the stream is read to its end.
            if(result == null) {
                final InputStream cachedImage = ResourceLoader.getResourceStream(url, "img");
                if(cachedImage != null) {
                    // The stream is copied into memory because decoding needs the complete byte
                    // array.
                    final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                    final byte[] buffer = new byte[1024];
                    int n;
                    try {
                        // The loop ends when read returns 0 or -1, meaning end of stream.
                        while ((n = cachedImage.read(buffer)) > 0) {
                            bytes.write(buffer, 0, n);
                        }
                    } finally {
                        cachedImage.close();
                    }
                    final byte[] data = bytes.toByteArray();
                    result = Image.createImage(data, 0, data.length);
                }
            }
        }
        catch(Throwable t) { }

        // Only successful loads are stored, so a failing URL is tried again and logged again on
        // each call.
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
        // Dropping the table's references lets the images be collected; the collector is then
        // asked to run.
        System.gc();
    }
}
