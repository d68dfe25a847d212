package unnamed;

/**
 * Exposes the layout properties of a Context as a Widget.
 */
final class StyleAccessor extends Widget {

    private Context style;


    StyleAccessor(Context style) {
        this.style = style;
    }

    public final Layout getLayout() {
        return (Layout) style.getProperty("layout", false);
    }
    
    public final Bounds getDefaults() {
        // Compact styles use the layout model defaults, others zero bounds.
        if (style.compact) {
            return LayoutModel.DEFAULT;
        } else {
            return Flag.ZERO;
        }
    }

    public final Padding getMargin() {
        return (Padding) style.getProperty("margin", false);
    }

    public final Padding getBorder() {
        return (Padding) style.getProperty("border", false);
    }

    public final Padding getPadding() {
        return (Padding) style.getProperty("padding", false);
    }

    public final Alignment getAlign() {
        return (Alignment) style.getProperty("align", false);
    }

    public final Pair getGap() {
        return (Pair) style.getProperty("gap", false);
    }
}
