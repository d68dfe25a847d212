package unnamed;

/**
 * A screen: the widget the desktop shows full size, with a title, a focus manager of its own and
 * two soft-key items (start = left soft key 32, end = right soft key 64). Soft keys come from
 * the "left"/"right" attributes (text; "onleft"/"onright" give their actions) or from the first
 * and second menu children. activate() makes it the desktop's current screen.
 */
public class Context extends Widget {
    /** While false the screen takes no keys or pointer events. */
    public boolean enabled = true;
    /** Compact screens give their content the default layout model (StyleAccessor). */
    public boolean compact;

    private String title;
    /**
     * Set by addChild from the first two menu children, or by the "left"/"right" attributes.
     */
    private MenuScreen startItem;
    private MenuScreen endItem;
    private FocusManager focusManager;

    public Context() {
        this("screen");
    }

    public Context(String tag) {
        super(tag);
    }

    /**
     * Empties the screen before it is filled again: content, soft keys and title go.
     */
    public void prepare() {
        this.clearChildren();
        // The soft-key fields are cleared so that the next menu children added become the soft-key
        // items again.
        this.startItem = null;
        this.endItem = null;
        this.title = null;
    }

    public void setTitle(String title) {
        this.title = title;
        this.relayout();
    }

    /**
     * Shows this screen on the desktop.
     */
    public void activate() {
        GameCanvas canvas = AppRuntime.getCanvas();
        // Until the canvas is initialised getAnchor gives null, and activate then does nothing.
        Anchor desktop = canvas != null ? canvas.getAnchor() : null;
        if (desktop != null) {
            desktop.setScreen(this);
        }
    }

    /**
     * A soft-key item was pressed; start tells whether it is the start (left) item and own whether
     * it is still this screen's item. True when the screen handled it.
     */
    public final boolean activate(SoftKeyItem item, boolean start, boolean own) {
        return this.onSelect(item, start, own);
    }

    /**
     * Soft-key hook; by default the item's own action runs.
     */
    protected boolean onSelect(MenuScreen item, boolean start, boolean own) {
        // Returning false leaves the press unhandled by the screen.
        return false;
    }

    /**
     * The soft-key item for key code 32 (start) or 64 (end), or null.
     */
    public final MenuScreen getSoftKeyItem(int keyCode) {
        if (keyCode == GameCanvas.KEY_SOFT_LEFT) {
            return this.startItem;
        }
        return keyCode == GameCanvas.KEY_SOFT_RIGHT ? this.endItem : null;
    }

    static MenuScreen getStartItem(Context context) {
        return context.startItem;
    }

    static MenuScreen getEndItem(Context context) {
        return context.endItem;
    }

    /**
     * Menu children become the soft-key items, the first the start item, the next the end item.
     */
    public Widget addChild(Widget child) {
        // Only while a slot is free: once both soft keys are set, further menu children are added
        // as plain children.
        if (child instanceof MenuScreen && (this.startItem == null || this.endItem == null)) {
            if (this.startItem == null) {
                this.startItem = (MenuScreen) child;
            } else {
                this.endItem = (MenuScreen) child;
            }
        }
        return super.addChild(child);
    }

    public boolean setAttribute(String key, String value) {
        if ("title".equals(key)) {
            this.setTitle(value);
        } else if ("compact".equals(key)) {
            this.compact = com.qualatec.j2me.mbook.StringUtil.toBoolean(value);
        } else if ("left".equals(key) || "right".equals(key)) {
            boolean start = "left".equals(key);
            MenuScreen old = start ? this.startItem : this.endItem;
            if (old != null) {
                // The old item is detached before its replacement is made, so one key never has
                // two items on the screen.
                old.detach();
            }
            // A null value removes the soft key and adds nothing.
            MenuScreen item = value == null ? null : new SoftKeyItem(this, value, start, start);
            if (start) {
                this.startItem = item;
            } else {
                this.endItem = item;
            }
            if (item != null) {
                // This goes to super.addChild because this.addChild would also put the item into
                // the other free slot. With startItem just set and endItem null, it would become
                // endItem too.
                super.addChild(item);
            }
        } else if ("onleft".equals(key) || "onright".equals(key)) {
            // The action goes to the item that exists now. Set "left"/"right" first: before that
            // nothing happens, and a later "left"/"right" replaces the item and drops the action.
            MenuScreen item = "onleft".equals(key) ? this.startItem : this.endItem;
            if (item != null) {
                item.setAttribute("onaction", value);
            }
        } else {
            return super.setAttribute(key, value);
        }
        return true;
    }

    public Object getAttribute(String key) {
        if ("title".equals(key)) {
            return this.title;
        }
        return super.getAttribute(key);
    }

    /**
     * The screen's own focus manager; none while the screen is disabled.
     */
    public FocusManager getFocusManager() {
        if (this.focusManager == null) {
            // Made once and kept while the screen is disabled, so enabling the screen again gives
            // back the same manager.
            this.focusManager = new ScreenFocusManager(this, this, true);
        }
        return this.enabled ? this.focusManager : null;
    }

    /**
     * Releases the content of the screen and empties it.
     */
    public void unload() {
        // cleanUp runs while the content is still attached; prepare then clears it.
        this.cleanUp();
        this.prepare();
    }

    /**
     * The title takes a line above the content.
     */
    public Padding getPadding() {
        Padding padding = super.getPadding();
        if (this.title != null) {
            padding.top += this.getTitleFont().getHeight();
        }
        return padding;
    }

    private FontWrapper getTitleFont() {
        Object face = this.findAttribute("font-face", true);
        Object style = this.findAttribute("font-style", true);
        Object size = this.findAttribute("font-size", true);
        // Any font attribute that is missing counts as 0.
        return FontWrapper.create(face != null ? ((Integer) face).intValue() : 0,
                style != null ? ((Integer) style).intValue() : 0,
                size != null ? ((Integer) size).intValue() : 0);
    }

    protected void paintContent(GraphicsPainter g) {
        if (this.title != null) {
            Padding m = this.getMargin();
            FontWrapper font = this.getTitleFont();
            Color color = (Color) this.findAttribute("color", true);
            g.setFont(font);
            // Without a "color" attribute the title is black.
            g.setColor(color != null ? color.getValue() : 0);
            // The title is centred across the border width, starting from the left margin. For a
            // border width of 100 and a title 40 wide, x = m.left + 30. It is drawn at the top
            // margin, in the room getPadding adds. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString(this.title, m.left + (this.getBorderWidth() - font.getStringWidth(this.title)) / 2,
                    m.top, 20);
        }
    }
}
