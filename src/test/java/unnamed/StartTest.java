/*
 * Boots the app's main midlet in MicroEmulator with a repaint listener that records the colour of
 * the top-left pixel of every repaint. The test waits for the canvas to become current and for the
 * launcher screen. It then checks that the first repaint had the loading background colour, and
 * that exit ends the app and stops both schedulers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/** The MIDlet's start in MicroEmulator: canvas current, the loading screen, then the first screen. */
public class StartTest {

    @Test
    public void startPaintsTheLoadingScreenThenTheLauncherAndExitEndsTheMidlet() {
        final Vector corners = new Vector();
        MidpTestSupport.addRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // Only the low 24 bits are kept, dropping alpha, so the value compares with a
                // plain RGB colour.
                corners.addElement(new Integer(image.getData()[0] & 0xFFFFFF));
            }
        });
        MIDlet midlet = MidpTestSupport.boot("com.qualatec.j2me.Main");
        assertTrue(AppRuntime.isLaunched());
        final GameCanvas canvas = AppRuntime.getCanvas();
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        assertTrue("canvas current", MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return display.getCurrent() == canvas;
            }
        }, 5000));
        assertTrue("launcher screen", MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                // At least two repaints are required so the first entry is not the only one
                // recorded by the time the launcher is up.
                return canvas.getContainer().findWidget("msgText") != null && corners.size() > 1;
            }
        }, 5000));
        // LOADING_BACKGROUND_COLOR of /config.xml
        assertEquals(new Integer(0x1e3a5f), corners.firstElement());

        ((BaseMidlet) midlet).exit(); // what the Exit command does
        assertTrue("ended", MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !AppRuntime.isLaunched();
            }
        }, 5000));
        // Exit must stop both workers, not only clear the launched flag.
        assertFalse(Scheduler.INSTANCE.isRunning());
        assertFalse(TaskScheduler.INSTANCE.isRunning());
    }
}
