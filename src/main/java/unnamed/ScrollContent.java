package unnamed;

final class ScrollContent extends Widget {
    private final Layout contentLayout;
    private ScrollPane owner;

    ScrollContent(final ScrollPane owner, final String name) {
        super(name);
        this.owner = owner;
        this.contentLayout = new Layout(false, Alignment.TOP_LEFT);
    }
    
    /**
     * Inner size shrinks by the current scroll offset on each axis.
     */
    @Override
    public final int getInnerWidth() {
        return super.getInnerWidth() - ScrollPane.getScrollX(this.owner);
    }
    
    @Override
    public final int getInnerHeight() {
        return super.getInnerHeight() - ScrollPane.getScrollY(this.owner);
    }
    
    @Override
    public final ItemListener getRenderer() {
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
     * Hit testing adds the scroll offsets, so the point is looked up in content coordinates.
     */
    @Override
    public final Widget findChild(final int focusAnchor, final int y) {
        return this.findChildIn(focusAnchor + ScrollPane.getScrollX(this.owner), y + ScrollPane.getScrollY(this.owner), this.getWidth(), this.getHeight(), ScrollPane.getScrollBarSize(this.owner), ScrollPane.getTrackWidth(this.owner));
    }
    
    /**
     * Clears parent on every child strictly between the first and the last; those two keep their
     * parent links.
     */
    @Override
    public final void unlinkSiblings() {
        if (this.getFirstChild() != null) {
            for (Widget child = this.getFirstChild().nextSibling; child != null && child != this.getLastChild(); child = child.nextSibling) {
                child.parent = null;
            }
        }
    }
    
    /**
     * After base layout, the pane's extents are set from the container, a quarter of one extent is
     * stored as the bar size, and the offset is clamped when it would run past the end.
     */
    @Override
    protected final void layoutScrollBars() {
        super.layoutScrollBars();
        final Padding padding = this.getPadding();
        if (ScrollPane.isHorizontal(this.owner)) {
            ScrollPane.setScrollX(this.owner, this.owner.container.getContentWidth());
            ScrollPane.setScrollY(this.owner, this.owner.container.getSize(this.getSlot()).width - padding.left - padding.right);
            ScrollPane.setViewportWidth(this.owner, this.owner.container.getContentHeight());
            ScrollPane.setScrollBarSize(this.owner, ScrollPane.getViewportHeight(this.owner) / 4);
            // Overflow on both axes sets the track to the bar size and turns auto-scroll off.
            if (ScrollPane.hasHorizontalOverflow(this.owner) && ScrollPane.hasVerticalOverflow(this.owner)) {
                ScrollPane.setTrackWidth(this.owner, ScrollPane.getScrollBarSize(this.owner));
                ScrollPane.setAutoScroll(this.owner, false);
            }
            else if (ScrollPane.getScrollX(this.owner) > ScrollPane.getScrollBarSize(this.owner) - ScrollPane.getViewportHeight(this.owner)) {
                ScrollPane.setTrackWidth(this.owner, ScrollPane.getScrollBarSize(this.owner) - ScrollPane.getViewportHeight(this.owner));
            }
        }
        else {
            ScrollPane.setViewportHeight(this.owner, this.owner.container.getContentHeight());
            ScrollPane.setScrollY(this.owner, this.owner.container.getContentWidth());
            ScrollPane.setViewportWidth(this.owner, this.owner.container.getSize(this.getSlot()).height - padding.top - padding.bottom);
            ScrollPane.setScrollBarSize(this.owner, ScrollPane.getTrackHeight(this.owner) / 4);
            if (ScrollPane.hasHorizontalOverflow(this.owner) && ScrollPane.hasVerticalOverflow(this.owner)) {
                ScrollPane.setTrackHeight(this.owner, ScrollPane.getTrackWidth(this.owner));
                ScrollPane.setAutoScroll(this.owner, false);
            }
            else if (ScrollPane.getScrollY(this.owner) > ScrollPane.getTrackWidth(this.owner) - ScrollPane.getTrackHeight(this.owner)) {
                ScrollPane.setTrackHeight(this.owner, ScrollPane.getTrackWidth(this.owner) - ScrollPane.getTrackHeight(this.owner));
            }
        }
        ScrollPane.refreshBars(this.owner);
    }
    
    /**
     * Children are placed shifted back by the scroll offset.
     */
    @Override
    protected final void setBoundsInner(final int n, final int n2, final int w, final int h) {
        super.setBoundsInner(n - ScrollPane.getScrollX(this.owner), n2 - ScrollPane.getScrollY(this.owner), w, h);
    }
    
    @Override
    protected final void paintScrolled(final GraphicsPainter g2d) {
        // Translation is undone afterwards, so painting that follows is not offset.
        g2d.translate(-ScrollPane.getScrollX(this.owner), -ScrollPane.getScrollY(this.owner));
        super.paintScrolled(g2d);
        g2d.translate(ScrollPane.getScrollX(this.owner), ScrollPane.getScrollY(this.owner));
    }
}
