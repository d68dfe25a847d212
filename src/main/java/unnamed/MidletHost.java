package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The application entry point as seen by the platform: the MIDlet, screen size, metadata and
 * lifecycle callbacks.
 */
public interface MidletHost {
    MIDlet getMidlet();

    int getWidth();

    int getHeight();

    String getTitle();

    String getVersion();

    void onStart();

    void onPause();

    void onExit();
}
