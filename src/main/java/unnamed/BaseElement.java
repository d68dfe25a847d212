package unnamed;

/**
 * An element the user acts on: focusable unless its "focusable" value says otherwise, it tracks
 * a pointer press (dragged, released inside) and gives its text style: colour, shadow colour,
 * underline and decoration.
 */
public class BaseElement extends Widget {
    private boolean pressed;
    private boolean dragged;
    private boolean releasedInside;

    public BaseElement() {
        this("element");
    }

    public BaseElement(String tag) {
        super(tag);
    }

    public boolean isFocusable() {
        Object f = this.findAttribute("focusable", false);
        // A missing or non-Boolean "focusable" value leaves the element focusable; only an
        // explicit false turns focus off.
        return !(f instanceof Boolean) || ((Boolean) f).booleanValue();
    }

    /**
     * Records press (20), drag (22) and release (21, 23); a press or drag after a press is
     * handled here, a release is left to the subclass.
     */
    public boolean handleEvent(byte type, int x, int y) {
        switch (type) {
            case 20:
                this.pressed = true;
                this.dragged = false;
                this.releasedInside = false;
                return true;
            case 22:
                if (this.pressed) {
                    this.dragged = true;
                    return true;
                }
                // A drag with no press before it is not consumed here and goes on to the parent
                // class.
                break;
            case 21:
            case 23:
                // Inside means half-open bounds: with anchor x 10 and width 40, x 10 to 49 is
                // inside and 50 is not. There must also have been a press.
                this.releasedInside = this.pressed && x >= this.getAnchorX() && y >= this.getAnchorY()
                        && x < this.getAnchorX() + this.getWidth()
                        && y < this.getAnchorY() + this.getHeight();
                this.pressed = false;
                // Returns false without calling super, so whether the release is consumed is up to
                // the subclass.
                return false;
        }
        return super.handleEvent(type, x, y);
    }

    public final boolean wasDragged() {
        return this.dragged;
    }

    /**
     * True when the last release lay inside the element (desktop coordinates).
     */
    public final boolean isReleasedInside() {
        return this.releasedInside;
    }

    public final Color getColor() {
        return (Color) this.findAttribute("color", true);
    }

    public final Color getShadowColor() {
        return (Color) this.findAttribute("shadow-color", true);
    }

    /**
     * True when the font style (gathered up the parents) has the underline bit.
     */
    public final boolean isUnderlined() {
        // The underline bit on any ancestor counts, even when the element's own style lacks it.
        for (Widget w = this; w != null; w = w.parent) {
            Object style = w.findAttribute("font-style", false);
            // A "font-style" value that is not an Integer throws ClassCastException here.
            if (style != null && (((Integer) style).intValue() & javax.microedition.lcdui.Font.STYLE_UNDERLINED) != 0) {
                return true;
            }
        }
        return false;
    }

    public final Decoration getDecoration() {
        return (Decoration) this.findAttribute("decoration", true);
    }
}
