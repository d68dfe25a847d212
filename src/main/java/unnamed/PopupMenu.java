/*
 * A popup menu widget owned by a MenuScreen, with its own focus manager and position layout data.
 * positionAt measures the popup within an anchor, puts its bottom edge at a given y, shifts it
 * left to fit, and adds it to the anchor. close hides any open submenus and then detaches the
 * popup. Each layout pass clears its focus.
 */
package unnamed;

public final class PopupMenu extends MenuBase {
    private final FocusManager focusManager;
    private final LayoutModel position;
    final MenuScreen owner;
    
    public PopupMenu(final MenuScreen owner) {
        super("menupopup");
        this.owner = owner;
        this.position = new LayoutModel(null, -1, -1);
        this.focusManager = new MenuFocusManager(this, this, true);
    }
    
    @Override
    public final FocusManager getFocusManager() {
        return this.focusManager;
    }
    
    @Override
    public final LayoutData getLayoutData() {
        return this.position;
    }
    
    /**
     * Width comes from measuring within the anchor's available width, and height is capped at its
     * available height. Example: anchor width 240, menu width 100, farLeft 200, bottomEdge 300 and
     * height 80 give x 140 and y 220. A null anchor does nothing.
     */
    public final void positionAt(final Anchor anchor, final int farLeft, final int bottomEdge) {
        if (anchor != null) {
            final int anchorRight = anchor.getAvailableWidth();
            final int anchorBottom = anchor.getAvailableHeight();
            final Size size = this.measure(anchorRight);
            final int width = size.width;
            final int height = Math.min(size.height, anchorBottom);
            int x = farLeft;
            final int y = bottomEdge - height;
            if (farLeft + width > anchorRight) {
                x = anchorRight - width;
            }
            this.position.x = x;
            this.position.y = y;
            anchor.addChild(this);
        }
    }
    
    /**
     * Hides the popup: its open submenus first, then it leaves the desktop.
     */
    public final void close() {
        // A popup that is not attached has nothing to hide.
        if (super.parent == null) {
            return;
        }
        for (Widget submenu = this.getFirstChild(); submenu != null; submenu = submenu.nextSibling) {
            if (submenu instanceof MenuScreen) {
                ((MenuScreen)submenu).hidePopup();
            }
        }
        this.detach();
    }
    
    @Override
    protected final void doLayout() {
        this.focusManager.clearFocus();
    }
}
