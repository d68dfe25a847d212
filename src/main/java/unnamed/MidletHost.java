package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The application as seen by the canvas: the MIDlet, the loading-screen settings and the
 * lifecycle callbacks.
 */
public interface MidletHost {
    MIDlet getMidlet();

    int getLoadingBackgroundColor();

    int getLoadingMessageColor();

    String getLoadingMessage();

    /** A resource path of the loading image, or null for none. */
    String getLoadingImage();

    /** Called by the canvas once it is initialised: starts the launcher or the script. */
    void onStart();

    void exit();

    void toggleCanvasEnabled();
}
