package unnamed;

final class ScrollBarWidget extends ScrollBar {
    private ScrollPane scrollPane;

    ScrollBarWidget(final ScrollPane scrollPane, final String id) {
        super("scrollbar");
        this.scrollPane = scrollPane;
        this.setAttribute("id", id);
    }
    
    /**
     * Layout data depends on orientation: FOUR (along the bottom) when horizontal, TWO (on the
     * right side) otherwise.
     */
    @Override
    protected final Object getProperty(final String attrName) {
        if ("layout-data".equals(attrName)) {
            if (ScrollPane.isHorizontal(this.scrollPane)) {
                return Flag.FOUR;
            }
            return Flag.TWO;
        }
        else {
            return super.getProperty(attrName);
        }
    }
    
    /**
     * A moved thumb scrolls the pane: the thumb position is the fraction of the scrollable
     * extent (content minus viewport) on the pane's axis.
     */
    @Override
    protected final void updateThumb() {
        if (ScrollPane.isHorizontal(this.scrollPane)) {
            ScrollPane.setScrollX(this.scrollPane, LayoutUnits.fit(this.getThumbPosition(), ScrollPane.getExtentWidth(this.scrollPane) - ScrollPane.getViewportWidth(this.scrollPane)));
        }
        else {
            ScrollPane.setScrollY(this.scrollPane, LayoutUnits.fit(this.getThumbPosition(), ScrollPane.getExtentHeight(this.scrollPane) - ScrollPane.getViewportHeight(this.scrollPane)));
        }
    }
}
