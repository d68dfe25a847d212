package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots MicroEmulator headless (no display) in the test JVM, so that Image, Font, RecordStore,
 * Display and the JSR-75 FileConnection ("file:///root1/...", rooted in a temp folder) work in
 * tests. Call {@link #boot()} first in a test (or its @BeforeClass); later calls do nothing.
 * RMS is kept in memory. {@link #boot(String)} starts the named MIDlet instead of the idle one;
 * it can only be the first boot of the JVM (surefire runs each test class in its own JVM).
 */
public final class MidpTestSupport {

    private static Common emulator;
    private static File fsRoot;
    private static final Vector repaintListeners = new Vector();

    private MidpTestSupport() {
    }

    /** Boots the emulator with an idle MIDlet; returns that MIDlet. */
    public static synchronized MIDlet boot() {
        // The idle MIDlet's class name is also what the else branch below accepts as "no MIDlet
        // asked for".
        return boot(IdleMidlet.class.getName());
    }

    /**
     * Boots the emulator and starts the MIDlet class given (loaded by the test class loader, so
     * the test sees the same statics); returns the running MIDlet.
     */
    public static synchronized MIDlet boot(String midletClass) {
        // Only the first call boots. Later calls skip to the check below, since the emulator is
        // held statically for the whole JVM.
        if (emulator == null) {
            try {
                // Set before any AWT class loads, because the headless mode is fixed when AWT
                // starts.
                System.setProperty("java.awt.headless", "true");
                // The nanoTime suffix gives each JVM its own folder, so runs never see one
                // another's files.
                fsRoot = new File(System.getProperty("java.io.tmpdir"),
                        "midp-fs-" + System.nanoTime());
                // The FileConnection root "root1" must exist as a folder before the file system is
                // registered on fsRoot.
                new File(fsRoot, "root1").mkdirs();
                // Headless only builds the emulator and its context here. The private fields
                // "emulator" and "context" are read by reflection, so renaming them in Headless
                // breaks the boot.
                Headless headless = new Headless();
                Field f = Headless.class.getDeclaredField("emulator");
                f.setAccessible(true);
                emulator = (Common) f.get(headless);
                f = Headless.class.getDeclaredField("context");
                f.setAccessible(true);
                ((NoUiDisplayComponent) ((EmulatorContext) f.get(headless)).getDisplayComponent())
                        .addDisplayRepaintListener(new DisplayRepaintListener() {
                            // Only this one listener is ever added to the display. It forwards
                            // each repaint to whatever is in repaintListeners at that moment, so
                            // listeners added after boot are heard too.
                            public void repaintInvoked(MutableImage image) {
                                for (int i = 0; i < repaintListeners.size(); i++) {
                                    ((DisplayRepaintListener) repaintListeners.elementAt(i))
                                            .repaintInvoked(image);
                                }
                            }
                        });
                // "--rms memory" keeps record stores out of the disk. "--usesystemclassloader"
                // loads the MIDlet with the test's class loader.
                List args = new ArrayList();
                args.add("--rms");
                args.add("memory");
                args.add("--usesystemclassloader");
                args.add(midletClass);
                DeviceEntry device = new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false);
                // initParams also picks the MIDlet to start: the last argument, midletClass.
                emulator.initParams(args, device, J2SEDevice.class);
                Map params = new HashMap();
                params.put("fsRoot", fsRoot.getAbsolutePath());
                emulator.registerImplementation("org.microemu.cldc.file.FileSystem", params, false);
                emulator.initMIDlet(true);
            } catch (Exception e) {
                // Any failure surfaces as an unchecked error, so it fails the test that called
                // boot.
                throw new IllegalStateException("MicroEmulator boot failed: " + e);
            }
        } else if (!midletClass.equals(IdleMidlet.class.getName())
                && !midletClass.equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            // A second boot may name the idle MIDlet or the one already running, and gets the
            // running one. Any other name cannot be started any more.
            throw new IllegalStateException("MicroEmulator already booted with "
                    + MIDletBridge.getCurrentMIDlet().getClass().getName());
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Hears every screen the emulator paints (image.getData(): ARGB pixels, the display's full
     * width per row). Add it before boot to see the MIDlet's first screen.
     */
    public static void addRepaintListener(DisplayRepaintListener listener) {
        // Vector is synchronized, so adding here is safe while the emulator thread iterates the
        // list.
        repaintListeners.addElement(listener);
    }

    /** The folder that holds the JSR-75 root "root1/" (file:///root1/...). */
    public static File getFileRoot() {
        // Booting first makes sure fsRoot is set.
        boot();
        return fsRoot;
    }

    /** Waits up to timeoutMs for cond to hold; returns whether it did. */
    public static boolean waitFor(Condition cond, long timeoutMs) {
        // With timeoutMs 0 or less the loop is skipped, and only the final check below decides.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.holds()) {
                    return true;
                }
                // Polls every 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt gives up at once and reports false.
                return false;
            } catch (RuntimeException e) {
                // not yet
            }
        }
        // One last check after the deadline. Unlike the checks in the loop, a RuntimeException
        // thrown here reaches the caller.
        return cond.holds();
    }

    /** A condition polled by waitFor. */
    public interface Condition {
        boolean holds();
    }

    /** The MIDlet that boot() starts when no other is named: it does nothing. */
    public static class IdleMidlet extends MIDlet {
        /**
         * Public, static and with the default constructor, so the emulator can create it from its
         * class name.
         */
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
