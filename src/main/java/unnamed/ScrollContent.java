package unnamed;

/**
 * The inner container of a ScrollPane: its children stand one after another in content
 * coordinates, and it is drawn, hit and placed on the desktop shifted back by the pane's scroll
 * offset. After each layout it tells the pane the content and viewport sizes.
 */
final class ScrollContent extends Widget {
    private final Layout contentLayout;
    private ScrollPane owner;

    ScrollContent(final ScrollPane owner, final String name) {
        super(name);
        this.owner = owner;
        this.contentLayout = new FlowLayout(false, Alignment.TOP_LEFT);
    }
    
    /**
     * The children's origin moves back by the current scroll offset on each axis, so hit tests
     * and desktop positions of the children follow the scrolling.
     */
    @Override
    public final int getOffsetX() {
        return super.getOffsetX() - ScrollPane.getScrollX(this.owner);
    }
    
    @Override
    public final int getOffsetY() {
        return super.getOffsetY() - ScrollPane.getScrollY(this.owner);
    }
    
    @Override
    public final Layout getLayout() {
        return this.contentLayout;
    }
    
    @Override
    public final Alignment getAlignment() {
        if (ScrollPane.isHorizontal(this.owner)) {
            return Alignment.LEFT;
        }
        return Alignment.TOP;
    }
    
    /**
     * Removes every child except the pane's top and bottom markers.
     */
    @Override
    public final void clearChildren() {
        Widget child = this.getFirstChild();
        while (child != null) {
            Widget next = child.nextSibling;
            if (!this.owner.isMarker(child)) {
                this.removeChild(child);
            }
            child = next;
        }
    }
    
    /**
     * After the children are placed, the pane gets the content size (from the last measure) and
     * the viewport size (the inner size of this container), a quarter of the viewport as the
     * scroll step, and an offset kept within the content: at its end when the pane scrolls by
     * itself and the content changed.
     */
    @Override
    protected final void doLayout() {
        super.doLayout();
        final Padding padding = this.getPadding();
        if (ScrollPane.isHorizontal(this.owner)) {
            ScrollPane.setExtentWidth(this.owner, this.getContentWidth() - padding.left - padding.right);
            ScrollPane.setViewportWidth(this.owner, this.getWidth() - padding.left - padding.right);
            ScrollPane.setViewportHeight(this.owner, this.getHeight() - padding.top - padding.bottom);
            ScrollPane.setScrollStep(this.owner, ScrollPane.getViewportWidth(this.owner) / 4);
            final int end = Math.max(0, ScrollPane.getExtentWidth(this.owner) - ScrollPane.getViewportWidth(this.owner));
            if (ScrollPane.isAutoScrollPending(this.owner)) {
                ScrollPane.setScrollX(this.owner, end);
                ScrollPane.setContentChanged(this.owner, false);
            }
            else if (ScrollPane.getScrollX(this.owner) > end) {
                ScrollPane.setScrollX(this.owner, end);
            }
        }
        else {
            ScrollPane.setExtentHeight(this.owner, this.getContentHeight() - padding.top - padding.bottom);
            ScrollPane.setViewportWidth(this.owner, this.getWidth() - padding.left - padding.right);
            ScrollPane.setViewportHeight(this.owner, this.getHeight() - padding.top - padding.bottom);
            ScrollPane.setScrollStep(this.owner, ScrollPane.getViewportHeight(this.owner) / 4);
            final int end = Math.max(0, ScrollPane.getExtentHeight(this.owner) - ScrollPane.getViewportHeight(this.owner));
            if (ScrollPane.isAutoScrollPending(this.owner)) {
                ScrollPane.setScrollY(this.owner, end);
                ScrollPane.setContentChanged(this.owner, false);
            }
            else if (ScrollPane.getScrollY(this.owner) > end) {
                ScrollPane.setScrollY(this.owner, end);
            }
        }
        ScrollPane.refreshBars(this.owner);
    }
    
    /**
     * Draws only the children that overlap the visible viewport. Nothing is drawn while the
     * viewport has zero width or height. PAINT_DIRTY on the pane is cleared only when the clip
     * could be set.
     */
    public void draw(GraphicsPainter gfx, int x, int y) {
        ScrollPane pane = this.owner;
        int width = ScrollPane.getViewportWidth(pane);
        int height = ScrollPane.getViewportHeight(pane);
        if (width > 0 && height > 0) {
            int scrollX = ScrollPane.getScrollX(pane);
            int scrollY = ScrollPane.getScrollY(pane);
            gfx.translate(-scrollX, -scrollY);
            // x and y are moved by the scroll offset so the clip and the overlap test use content
            // coordinates. For example, with scrollY 40 and a viewport 100 high, rows 40 to 140 are
            // drawn.
            if (gfx.setClip(x += scrollX, y += scrollY, width, height)) {
                for (Widget child = this.getFirstChild(); child != null; child = child.nextSibling) {
                    if (child.isVisible() && child.intersects(x, y, width, height)) {
                        child.paint(gfx);
                    }
                }
                pane.setFlags(PAINT_DIRTY, false);
            }
            // Translation is undone afterwards, so painting that follows is not offset.
            gfx.translate(scrollX, scrollY);
        }
    }
}
