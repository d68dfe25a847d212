/*
 * Checks the canvas shown before the desktop, using a stub host: how it paints the loading screen,
 * and how key and pointer callbacks become int arrays in queues. Each test builds a fresh
 * GameCanvas around host(), and every host hands back the one MIDlet booted for the class. The
 * queues are read through the static GameCanvas.getKeyQueue and getPointerQueue, in the order the
 * events were posted.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas before the desktop: the loading screen, the key mapping and the pointer events. */
public class GameCanvasTest {

    /**
     * Set once by the emulator boot; every stub host returns this same instance from getMidlet.
     */
    private static MIDlet midlet;

    @BeforeClass
    public static void setUp() {
        midlet = MidpTestSupport.boot();
    }

    /**
     * The loading colours and message are fixed and only the image path varies, so a test can pass
     * a path with no resource behind it, or null; the lifecycle callbacks do nothing.
     */
    private static MidletHost host(final String image) {
        return new MidletHost() {
            public MIDlet getMidlet() {
                return midlet;
            }

            public int getLoadingBackgroundColor() {
                return 0x123456;
            }

            public int getLoadingMessageColor() {
                return 0xFFEE00;
            }

            public String getLoadingMessage() {
                return "Loading";
            }

            public String getLoadingImage() {
                return image;
            }

            public void onStart() {
            }

            public void exit() {
            }

            public void toggleCanvasEnabled() {
            }
        };
    }

    /**
     * getRGB yields ARGB, so the alpha byte is masked off before comparing; otherwise an opaque
     * pixel would never equal a plain RGB value.
     */
    private static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void loadingScreenUsesTheHostsColoursAndSurvivesAMissingImage() {
        // No resource exists at this path, so painting has to fall back to the background colour
        // and the message.
        GameCanvas canvas = new GameCanvas(host("/no/such.png"), true);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        // The first and the last pixel both hold the background, which shows the fill spans the
        // whole canvas.
        assertEquals(0x123456, pixels[0] & 0xFFFFFF);
        assertEquals(0x123456, pixels[w * h - 1] & 0xFFFFFF);
        // Counting more than ten message-coloured pixels shows the text was drawn, without tying
        // the test to one font's glyph shapes.
        assertTrue("message drawn", count(pixels, 0xFFEE00) > 10);
    }

    @Test
    public void rawKeysBecomeFrameworkCodes() {
        GameCanvas canvas = new GameCanvas(host(null), true);
        // In the expected table each key comes out as a single bit value from 1 to 64 with its
        // event byte kept, and KEY_STAR passes through unchanged.
        canvas.postEvent((byte) 10, -6);
        canvas.postEvent((byte) 11, -7);
        canvas.postEvent((byte) 12, canvas.getKeyCode(Canvas.UP));
        canvas.postEvent((byte) 10, canvas.getKeyCode(Canvas.DOWN));
        canvas.postEvent((byte) 10, canvas.getKeyCode(Canvas.LEFT));
        canvas.postEvent((byte) 10, canvas.getKeyCode(Canvas.RIGHT));
        canvas.postEvent((byte) 10, canvas.getKeyCode(Canvas.FIRE));
        canvas.postEvent((byte) 10, Canvas.KEY_STAR);
        int[][] expected = { {10, 32}, {11, 64}, {12, 1}, {10, 2}, {10, 4}, {10, 8}, {10, 16},
                {10, Canvas.KEY_STAR} };
        // The queue holds exactly one entry per post, so no key was dropped or queued twice.
        assertEquals(expected.length, GameCanvas.getKeyQueue(canvas).size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], (int[]) GameCanvas.getKeyQueue(canvas).elementAt(i));
        }
    }

    @Test
    public void aReleaseIsATapOrAfterADragADrop() {
        GameCanvas canvas = new GameCanvas(host(null), true);
        // The first press is released where it began with no drag in between; the second press is
        // dragged before its release.
        canvas.pointerPressed(5, 6);
        canvas.pointerReleased(5, 6);
        canvas.pointerPressed(1, 1);
        canvas.pointerDragged(9, 9);
        canvas.pointerReleased(9, 9);
        // Each press queues 20; a release with no drag queues 21, while a drag queues 22 and the
        // release after it 23, each with the pointer's coordinates.
        int[][] expected = { {20, 5, 6}, {21, 5, 6}, {20, 1, 1}, {22, 9, 9}, {23, 9, 9} };
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], (int[]) GameCanvas.getPointerQueue(canvas).elementAt(i));
        }
    }
}
