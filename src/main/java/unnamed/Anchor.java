package unnamed;

import java.util.Vector;

/**
 * A root that shows one screen (a Context) filling its area, with an overlay layer above it for
 * popups and loose widgets. The overlay is an Overlay whose parent is this anchor without
 * being one of its children; the focus managers of overlay widgets are stacked here, the newest
 * taking the keys.
 */
public class Anchor extends Widget {
    private Context screen;
    private final Overlay host;
    private final Vector focusManagers = new Vector();
    private final LayoutModel model = new LayoutModel(Alignment.TOP_LEFT);

    public Anchor() {
        super("desktop");
        // The overlay has this anchor as parent but is never added as a child. Layout, painting,
        // hit-testing, search and restyling reach it explicitly.
        this.host = new Overlay(this);
    }

    public final Context getScreen() {
        return this.screen;
    }

    /**
     * Shows the screen in place of the current one (which is detached, not released) and focuses
     * its first focusable widget.
     */
    public void setScreen(Context screen) {
        if (screen == this.screen) {
            return;
        }
        if (this.screen != null) {
            // The old screen is only detached, so it can be shown again later.
            this.screen.detach();
        }
        this.screen = screen;
        if (screen != null) {
            // The screen is inserted at index 0. The overlay is painted after all children, so it
            // stays above the screen.
            this.insertChild(screen, 0, true);
            screen.setBounds(0, 0, this.getWidth(), this.getHeight());
            screen.validate();
            FocusManager focusManager = screen.getFocusManager();
            if (focusManager != null) {
                // Focus on the new screen starts fresh.
                focusManager.clearFocusAndRefresh();
            }
        }
        this.requestRepaint();
    }

    public final int getAvailableWidth() {
        return this.getWidth();
    }

    public final int getAvailableHeight() {
        return this.getHeight();
    }

    /**
     * Widgets added to an anchor go to the overlay, placed by their layout data.
     */
    public Widget addChild(Widget child) {
        if (child instanceof Context) {
            this.setScreen((Context) child);
        } else if (child != null) {
            this.host.addChild(child);
        }
        return this;
    }

    /**
     * Removes every overlay widget with the given tag.
     */
    public final void removeByName(String tag) {
        Widget w = this.host.getFirstChild();
        while (w != null) {
            // The next sibling is read before detaching, since detaching unlinks w. tag must not
            // be null.
            Widget next = w.nextSibling;
            if (tag.equals(w.getTag())) {
                w.detach();
            }
            w = next;
        }
    }

    public final void addFocusManager(FocusManager focusManager) {
        // No duplicates are added, so a single remove takes a manager out.
        if (!this.focusManagers.contains(focusManager)) {
            this.focusManagers.addElement(focusManager);
        }
    }

    public final void removeFocusManager(FocusManager focusManager) {
        this.focusManagers.removeElement(focusManager);
    }

    /**
     * The newest overlay focus manager, else the screen's, else none.
     */
    public FocusManager getFocusManager() {
        if (!this.focusManagers.isEmpty()) {
            // The newest overlay focus manager takes the keys.
            return (FocusManager) this.focusManagers.lastElement();
        }
        return this.screen != null ? this.screen.getFocusManager() : null;
    }

    /**
     * Searches the overlay first, then the screen.
     */
    public Widget findWidget(String id) {
        Widget found = this.host.findWidget(id);
        return found != null ? found : super.findWidget(id);
    }

    /**
     * Overlay widgets lie above the screen, so they are hit first.
     */
    public Widget getChildAt(int x, int y) {
        Widget hit = this.host.getFirstChild() == null ? null
                : this.host.getChildAt(x - this.getOffsetX(), y - this.getOffsetY());
        return hit != null ? hit : super.getChildAt(x, y);
    }

    /**
     * The screen always fills the anchor (doLayout), so no layout places it.
     */
    public Layout getLayout() {
        return null;
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // The overlay always covers the anchor from 0,0.
        this.host.setBounds(0, 0, width, height);
        this.relayout();
    }

    protected void doLayout() {
        if (this.screen != null) {
            this.screen.setBounds(0, 0, this.getWidth(), this.getHeight());
        }
        // The overlay is marked dirty so validate lays it out even when it did not ask to be.
        this.host.setFlags(LAYOUT_DIRTY, true);
        this.host.validate();
    }

    protected void paintChildren(GraphicsPainter g) {
        super.paintChildren(g);
        this.host.paint(g);
    }

    /**
     * The overlay's child count says whether a popup is shown.
     */
    final Widget getOverlay() {
        return this.host;
    }

    static LayoutModel getModel(Anchor anchor) {
        return anchor.model;
    }

    static Widget getHost(Anchor anchor) {
        return anchor.host;
    }
}
