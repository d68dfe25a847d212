package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The application's canvas. Until it is initialised it paints the loading screen from the host's
 * getLoading* values; then it holds the desktop, queues key and pointer events for CanvasTicker
 * (which feeds them to the desktop's FocusManager each frame) and paints the desktop into a back
 * buffer on the frame worker.
 */
public class GameCanvas extends Canvas {

    // Framework key codes.
    static final int KEY_UP = 1;
    static final int KEY_DOWN = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 8;
    static final int KEY_FIRE = 16;
    static final int KEY_SOFT_LEFT = 32;
    static final int KEY_SOFT_RIGHT = 64;
    // Raw soft-key codes (SoftKeyListener posts them too).
    static final int RAW_SOFT_LEFT = -6;
    static final int RAW_SOFT_RIGHT = -7;

    private final MidletHost host;
    private Desktop desktop;
    /**
     * Written on the frame worker and read by paint on the UI thread.
     */
    private volatile boolean initialized = false;
    private boolean running = false;
    private boolean hidden = false;

    private final Vector keyQueue = new Vector();
    private final Vector pointerQueue = new Vector();
    private boolean dragged = false;

    private boolean sizePending = false;
    private int pendingWidth;
    private int pendingHeight;

    /**
     * Both start true, so the first frame after start-up lays out and paints.
     */
    private volatile boolean repaintPending = true;
    private volatile boolean layoutPending = true;
    private Image buffer;
    /**
     * Set by paint on the UI thread, and polled by the initialisation task on the frame worker.
     */
    private volatile boolean painted = false;

    public GameCanvas(final MidletHost host, final boolean fullScreen) {
        this.host = host;
        setFullScreenMode(fullScreen);
        Command ok = null;
        Command cancel = null;
        if (!fullScreen) {
            // Without the full screen the soft keys belong to the command bar: they come as
            // Commands, which SoftKeyListener turns back into the soft-key events.
            ok = new Command("OK", Command.OK, 1);
            cancel = new Command("Back", Command.BACK, 1);
            addCommand(ok);
            addCommand(cancel);
        }
        final MIDlet midlet = host.getMidlet();
        // The MIDlet gets the remaining commands only if it implements CommandListener; otherwise
        // null is passed.
        setCommandListener(new SoftKeyListener(this, ok, cancel,
                midlet instanceof CommandListener ? (CommandListener) midlet : null));
    }

    /**
     * Schedules the initialisation on the frame worker: once the loading screen has been painted
     * (or after a second), the desktop is built, host.onStart() runs and CanvasTicker is
     * scheduled.
     */
    final void initialize() {
        final long start = System.currentTimeMillis();
        Scheduler.INSTANCE.schedule(new Activatable() {
            public boolean isActive() {
                // Returning false keeps the task scheduled. The loading screen gets up to 1000 ms
                // to be painted once: unpainted at 400 ms, the task tries again; at 1000 ms it
                // goes on regardless.
                if (!painted && System.currentTimeMillis() - start < 1000L) {
                    return false;
                }
                initializeNow();
                return true;
            }
        });
    }

    private void initializeNow() {
        // A second run leaves the existing desktop alone.
        if (this.initialized) {
            return;
        }
        this.desktop = new Desktop();
        // A width or height of 0 here leaves the desktop unsized and running false until a later
        // size arrives through CanvasTicker.
        applySize(this, getWidth(), getHeight());
        // From here paint no longer draws the loading screen; until the first render it draws
        // nothing.
        this.initialized = true;
        try {
            this.host.onStart();
        } finally {
            Scheduler.INSTANCE.schedule(new CanvasTicker(this));
            requestRepaint();
        }
    }

    /** The desktop (null until initialised). */
    public final Anchor getContainer() {
        return this.desktop;
    }

    /** The desktop (ViewBridge reaches it through AppRuntime.current()). */
    public final Anchor getAnchor() {
        return this.desktop;
    }

    /** Queues a key event: type 10 pressed, 11 released, 12 repeated; the raw code is mapped. */
    public final void postEvent(final byte type, final int rawKeyCode) {
        // Mapping happens on the posting thread, so the queue holds framework codes.
        final int code = mapKey(rawKeyCode);
        // Both queues are locked: the UI thread adds to them and the ticker takes from them.
        synchronized (this.keyQueue) {
            this.keyQueue.addElement(new int[] { type, code });
        }
    }

    /** Raw device key code to framework code: arrows 1/2/4/8, FIRE 16, soft keys 32/64; else raw. */
    final int mapKey(final int rawKeyCode) {
        if (rawKeyCode == RAW_SOFT_LEFT) {
            return KEY_SOFT_LEFT;
        }
        if (rawKeyCode == RAW_SOFT_RIGHT) {
            return KEY_SOFT_RIGHT;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code the device does not know.
            // action stays 0 and the raw code is returned.
            action = getGameAction(rawKeyCode);
        } catch (final IllegalArgumentException e) {
            // Not a key the device knows.
        }
        switch (action) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
            default:
                return rawKeyCode;
        }
    }

    protected final void keyPressed(final int keyCode) {
        postEvent((byte) 10, keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        postEvent((byte) 11, keyCode);
    }

    protected final void keyRepeated(final int keyCode) {
        postEvent((byte) 12, keyCode);
    }

    protected final void pointerPressed(final int x, final int y) {
        // Reset on every press, so a tap that follows an earlier drag is still a tap.
        this.dragged = false;
        postPointer(20, x, y);
    }

    protected final void pointerDragged(final int x, final int y) {
        this.dragged = true;
        postPointer(22, x, y);
    }

    /** A release ends a tap (21) or, after a drag, a drop (23). */
    protected final void pointerReleased(final int x, final int y) {
        // Pointer types: 20 press, 22 drag, 21 release after a tap, 23 release after a drag.
        postPointer(this.dragged ? 23 : 21, x, y);
        this.dragged = false;
    }

    private void postPointer(final int type, final int x, final int y) {
        synchronized (this.pointerQueue) {
            this.pointerQueue.addElement(new int[] { type, x, y });
        }
    }

    /**
     * Only recorded here. The ticker applies the size on the frame worker through applySize, and
     * the last size given wins.
     */
    protected final void sizeChanged(final int w, final int h) {
        this.pendingWidth = w;
        this.pendingHeight = h;
        this.sizePending = true;
    }

    protected final void showNotify() {
        this.hidden = false;
        requestRepaint();
    }

    protected final void hideNotify() {
        this.hidden = true;
    }

    /** Paints the desktop at the next frame. */
    public final void requestRepaint() {
        this.repaintPending = true;
    }

    /** Lays the desktop out (and paints it) at the next frame. */
    public final void requestLayout() {
        this.layoutPending = true;
        this.repaintPending = true;
    }

    /** After a pause: size, layout and paint again. */
    public final void resume() {
        // This re-applies the current size even if it has not changed.
        sizeChanged(getWidth(), getHeight());
        requestLayout();
    }

    /** The debug overlay flag (AppRuntime.enabled; BaseMidlet.toggleCanvasEnabled toggles it). */
    public final boolean isEnabled() {
        // The flag is static, so it is shared by every canvas.
        return AppRuntime.enabled;
    }

    public final void setEnabled(final boolean enabled) {
        AppRuntime.enabled = enabled;
        requestRepaint();
    }

    protected final void paint(final Graphics g) {
        if (!this.initialized) {
            paintLoading(g);
            this.painted = true;
            return;
        }
        // Read once into a local, because render may swap the buffer on the frame worker.
        final Image image = this.buffer;
        if (image != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.painted = true;
    }

    /** The loading screen: background, the image centred, the message under it. */
    private void paintLoading(final Graphics g) {
        final int w = getWidth();
        final int h = getHeight();
        g.setColor(this.host.getLoadingBackgroundColor());
        g.fillRect(0, 0, w, h);
        final Font font = Font.getDefaultFont();
        // Without an image the message is centred on its own. With an image, the image and message
        // are centred as one block: h=320, image 100 and font 20 give top 100 and text at 200.
        int textY = (h - font.getHeight()) / 2;
        final String path = this.host.getLoadingImage();
        // A blank path means no image.
        if (path != null && path.trim().length() > 0) {
            try {
                final Image image = Image.createImage(path.trim());
                final int top = (h - image.getHeight() - font.getHeight()) / 2;
                g.drawImage(image, w / 2, top, Graphics.TOP | Graphics.HCENTER);
                textY = top + image.getHeight();
            } catch (final Exception e) {
                // No image: the message alone.
            }
        }
        final String message = this.host.getLoadingMessage();
        if (message != null) {
            g.setColor(this.host.getLoadingMessageColor());
            g.setFont(font);
            g.drawString(message, w / 2, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Paints the desktop into the back buffer and shows it. */
    private void render() {
        final int w = getWidth();
        final int h = getHeight();
        // At zero size nothing is rendered.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The buffer is only recreated when the canvas size changes.
        if (this.buffer == null || this.buffer.getWidth() != w || this.buffer.getHeight() != h) {
            this.buffer = Image.createImage(w, h);
        }
        // A widget's relayout on the desktop only asks for a repaint: lay out what is dirty first.
        this.desktop.validate();
        final Graphics g = this.buffer.getGraphics();
        // The background is cleared to white every frame.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        this.desktop.paint(new GraphicsPainter(g));
        if (AppRuntime.enabled) {
            paintDebug(g, w);
        }
        repaint();
        // serviceRepaints blocks until paint has copied the buffer, so the next render does not
        // draw into it while it is being shown.
        serviceRepaints();
    }

    /** The debug overlay: free and total memory. */
    private static void paintDebug(final Graphics g, final int w) {
        final Runtime rt = Runtime.getRuntime();
        // >> 10 turns bytes into KB: 2097152 becomes 2048.
        final String text = (rt.freeMemory() >> 10) + "/" + (rt.totalMemory() >> 10) + "K";
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0x000000);
        // A black box 2 px wider than the text sits behind it, and the text is right-aligned at
        // w-1.
        g.fillRect(w - font.stringWidth(text) - 2, 0, font.stringWidth(text) + 2, font.getHeight());
        g.setColor(0x00FF00);
        g.drawString(text, w - 1, 0, Graphics.TOP | Graphics.RIGHT);
    }

    // Accessors for CanvasTicker, the per-frame pump.

    static boolean hasPendingSize(final GameCanvas c) {
        return c.sizePending;
    }

    static int getPendingWidth(final GameCanvas c) {
        return c.pendingWidth;
    }

    static int getPendingHeight(final GameCanvas c) {
        return c.pendingHeight;
    }

    /** Sizes the desktop to w x h; from then on the canvas runs. */
    static void applySize(final GameCanvas c, final int w, final int h) {
        // The pending flag is cleared even when the size is ignored (no desktop, or a zero side).
        c.sizePending = false;
        // running becomes true only when there is a desktop and both sides are positive.
        if (c.desktop != null && w > 0 && h > 0) {
            c.desktop.setBounds(0, 0, w, h);
            c.running = true;
            c.requestLayout();
        }
    }

    /** Whether the desktop has been sized. */
    static boolean isRunning(final GameCanvas c) {
        return c.running;
    }

    /** Input and layout wait while the canvas is hidden (e.g. behind an Alert). */
    static boolean isPaused(final GameCanvas c) {
        return c.hidden;
    }

    static Vector getKeyQueue(final GameCanvas c) {
        return c.keyQueue;
    }

    static Vector getPointerQueue(final GameCanvas c) {
        return c.pointerQueue;
    }

    static Desktop getDesktop(final GameCanvas c) {
        return c.desktop;
    }

    static boolean isLayoutPending(final GameCanvas c) {
        return c.layoutPending;
    }

    static void doLayout(final GameCanvas c) {
        // Cleared before validate, so a layout requested during validation is kept for the next
        // frame.
        c.layoutPending = false;
        c.desktop.validate();
        // A layout is always followed by a paint.
        c.repaintPending = true;
    }

    static boolean isRepaintPending(final GameCanvas c) {
        return c.repaintPending;
    }

    static void repaintNow(final GameCanvas c) {
        // Cleared before render, so a request made during render is kept for the next frame.
        c.repaintPending = false;
        c.render();
    }
}
