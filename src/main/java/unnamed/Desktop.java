package unnamed;

/**
 * The desktop: the root widget the GameCanvas sizes, lays out, paints and feeds with keys and
 * pointer events through getFocusManager(). A repaint request anywhere in its tree reaches the
 * canvas.
 */
public class Desktop extends Anchor {

    /**
     * The topmost overlay widget (popup), or null.
     */
    public final Widget getActivePopup() {
        // Null when no popup is open.
        return this.getOverlay().getLastChild();
    }

    /**
     * Removes the overlay widgets: all of them, or with all false only the topmost.
     */
    public final void closePopups(boolean all) {
        Widget overlay = this.getOverlay();
        // With all false the loop runs once and removes only the top widget. With all true it
        // repeats until the overlay is empty. An empty overlay returns at once.
        do {
            Widget top = overlay.getLastChild();
            if (top == null) {
                return;
            }
            top.detach();
        } while (all);
    }

    void repaintDesktop() {
        GameCanvas canvas = AppRuntime.getCanvas();
        if (canvas != null) {
            canvas.requestRepaint();
        }
    }
}
