package unnamed;

final class ScrollBarWidget extends Component {
    private ScrollPane scrollPane;

    ScrollBarWidget(final ScrollPane scrollPane, final String tagName) {
        super(tagName);
        this.scrollPane = scrollPane;
    }
    
    @Override
    public final String getTypeName() {
        return "scrollbar";
    }
    
    /**
     * Layout data depends on orientation: FOUR when horizontal, TWO otherwise.
     */
    @Override
    protected final Object getAttribute(final String attrName) {
        if ("layout-data".equals(attrName)) {
            if (ScrollPane.isHorizontal(this.scrollPane)) {
                return Flag.FOUR;
            }
            return Flag.TWO;
        }
        else {
            return super.getAttribute(attrName);
        }
    }
    
    /**
     * Recomputes the ScrollPane track extent on the axis set by its orientation, using this bar's
     * span.
     */
    @Override
    protected final void updateThumb() {
        if (ScrollPane.isHorizontal(this.scrollPane)) {
            ScrollPane.setTrackWidth(this.scrollPane, LayoutUnits.fit(this.getSpan(), ScrollPane.getScrollBarSize(this.scrollPane) - ScrollPane.getViewportHeight(this.scrollPane)));
        }
        else {
            ScrollPane.setTrackHeight(this.scrollPane, LayoutUnits.fit(this.getSpan(), ScrollPane.getTrackWidth(this.scrollPane) - ScrollPane.getTrackHeight(this.scrollPane)));
        }
    }
}
