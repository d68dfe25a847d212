/*
 * Base for elements that show a string: it stores the text, resolves a font from style attributes,
 * and keeps that font until clearCachedStyle is called. Per-element default font values, when set,
 * answer getProperty before the superclass does. invoke dispatches operations by name and hands
 * unmatched names or wrong argument counts to the superclass.
 */
package unnamed;

public abstract class StyledText extends BaseElement {
    protected String text;
    private FontWrapper font;

    /**
     * Null means no default was set, so getProperty falls through to the superclass.
     */
    private Integer defaultFontFace; // optional, custom font
    private Integer defaultFontStyle; // optional, custom font
    private Integer defaultFontSize; // optional, custom font

    public StyledText(final String tag) {
        super(tag);

        this.defaultFontFace = null;
        this.defaultFontStyle = null;
        this.defaultFontSize = null;
    }

    public boolean setAttribute(final String key, final String value) {
        if ("text".equals(key)) {
            // Routed through setText so that the element is refreshed as well.
            this.setText(value);
            return true;
        }

        return super.setAttribute(key, value);
    }

    public final Object getAttribute(final String key) {
        if("text".equals(key)) {
            return this.text;
        }

        return super.getAttribute(key);
    }

    public boolean isFocusable() { return false; }

    /**
     * A text is no pointer target: presses, drags and releases go to the widget it labels, or to
     * the pane it scrolls in.
     */
    public boolean handleEvent(byte type, int x, int y) {
        // With no parent the event is reported as not handled.
        return (this.parent != null) && this.parent.handleEvent(type, x, y);
    }

    public final void setDefaultFontStyle(int style) {
        this.defaultFontStyle = new Integer(style);
    }

    public final String getText() { return this.text; }

    protected String textValue() { return this.text; }

    public StyledText setText(String text) {
        // Returns this so that calls can be chained; refresh runs after every change, even when
        // the text is the same.
        this.text = text;
        this.refresh();
        return this;
    }

    protected final FontWrapper getFont() {
        if(this.font == null) {
            // Retrieve attributes
            Object value = this.findAttribute("font-face", true);
            // Face and size come from one lookup each and fall back to 0 when absent.
            final int face = (value != null) ? ((Integer)value).intValue() : 0;
            int style = 0;

            // Style instead walks from this element up through every parent and ORs each value
            // found, so a bold parent and an italic child give both bits.
            Widget w = this;
            while(w != null) {
                if((value = w.findAttribute("font-style", false)) != null) {
                    style |= ((Integer)value).intValue();
                }
                w = w.parent;
            }

            value = this.findAttribute("font-size", true);
            final int size = (value != null) ? ((Integer)value).intValue() : 0;

            // Fill and return cache
            this.font = FontWrapper.create(face, style, size);
        }

        return this.font;
    }

    protected final Object getProperty(final String key) {
        // A default is returned only for its own key and only once set; all other keys go to the
        // superclass.
        if((this.defaultFontFace != null) && "font-face".equals(key)) {
            return this.defaultFontFace;
        }
        else if((this.defaultFontStyle != null) && "font-style".equals(key)) {
            return this.defaultFontStyle;
        }
        else if((this.defaultFontSize != null) && "font-size".equals(key)) {
            return this.defaultFontSize;
        }
        return super.getProperty(key);
    }

    public void clearCachedStyle(final boolean measure) {
        // Cleared before the superclass call so that the next getFont rebuilds the font from the
        // current attributes.
        this.font = null; // Invalidate style cache
        super.clearCachedStyle(measure);
    }

    public Object invoke(final String method, final Object[] args) {
        if(method == null) return null;

        Object result;
        // Each name is checked together with its argument count; a name whose count does not match
        // falls through to the superclass.
        if(("setAttribute".equals(method)) && (args != null) && (args.length == 2)) {
            // Boolean results are boxed so that every branch returns an Object.
            result = new Boolean(this.setAttribute((String)args[0], (String)args[1]));
        }
        else if(("getAttribute".equals(method)) && (args != null) && (args.length == 1)) {
            result = this.getAttribute((String)args[0]);
        }
        else if("isFocusable".equals(method)) {
            result = new Boolean(this.isFocusable());
        }
        else if(("setDefaultFontFace".equals(method)) && (args != null) && (args.length == 1)) {
            // The argument is unboxed and boxed again into a new Integer held by this element.
            this.defaultFontFace = new Integer(((Integer)args[0]).intValue());
            result = null;
        }
        else if(("setDefaultFontSize".equals(method)) && (args != null) && (args.length == 1)) {
            this.defaultFontSize = new Integer(((Integer)args[0]).intValue());
            result = null;
        }
        else if(("setDefaultFontStyle".equals(method)) && (args != null) && (args.length == 1)) {
            this.setDefaultFontStyle(((Integer)args[0]).intValue());
            result = null;
        }
        else if("getText".equals(method)) {
            result = this.text;
        }
        else if("setText".equals(method)) {
            result = this.setText((String)args[0]);
        }
        else if(("clearCachedStyle".equals(method)) && (args != null) && (args.length == 1)) {
            this.clearCachedStyle(((Boolean)args[0]).booleanValue());
            result = null;
        }
        else {
            result = super.invoke(method, args);
        }
        return result;
    }
}
