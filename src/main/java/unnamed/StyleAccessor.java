/*
 * Exposes a style Context's layout, margin, border, padding, alignment and gap as typed Widget
 * getters. Each value is read with findAttribute(name, false) and cast to the type the getter
 * returns.
 */
package unnamed;

final class StyleAccessor extends Widget {

    private Context style;


    StyleAccessor(Context style) {
        this.style = style;
    }

    public final Layout getLayout() {
        return (Layout) style.findAttribute("layout", false);
    }
    
    public final LayoutData getLayoutData() {
        // The compact flag chooses between two fixed shared LayoutData values; no attribute is
        // read here.
        if (style.compact) {
            return LayoutModel.DEFAULT_BOUNDS;
        } else {
            return Flag.ZERO;
        }
    }

    public final Padding getMargin() {
        return (Padding) style.findAttribute("margin", false);
    }

    public final Padding getBorder() {
        return (Padding) style.findAttribute("border", false);
    }

    public final Padding getPadding() {
        return (Padding) style.findAttribute("padding", false);
    }

    public final Alignment getAlignment() {
        return (Alignment) style.findAttribute("align", false);
    }

    public final Pair getSpacing() {
        return (Pair) style.findAttribute("gap", false);
    }
}
