package unnamed;

import java.util.Hashtable;

/**
 * Base of every element on screen: a node of the widget tree with bounds relative to its parent,
 * a style looked up from its own attributes and the loaded stylesheet rules, a layout
 * (Layout) for its children, painting, focus and key/pointer handling.
 * Event codes: keys 10 pressed, 11 released, 12 repeated; pointer 20 pressed, 21 released,
 * 22 dragged, 23 released after a drag; focus 30 gained, 31 lost.
 */
public class Widget {
    /** Flag: the layout of this widget's children must be redone. */
    static final int LAYOUT_DIRTY = 16;
    /** Flag: the widget must be painted again. */
    static final int PAINT_DIRTY = 32;

    /** Marks a style key known to have no value, so the miss is cached too. */
    private static final Object NONE = new Object();

    /**
     * Public links; a widget can hold a parent link that its parent does not list as a child,
     * which detach allows for.
     */
    public Widget parent;
    public Widget nextSibling;

    /**
     * A singly linked child list through nextSibling; insertChild and removeChild keep firstChild,
     * lastChild and childCount in step.
     */
    private Widget firstChild;
    private Widget lastChild;
    private int childCount;

    /**
     * Relative to the parent's child origin (getOffsetX/getOffsetY).
     */
    private int x;
    private int y;
    private int width;
    private int height;
    private int contentWidth;
    private int contentHeight;

    private String tag;
    private String id;
    private String styleClass;
    private boolean visible = true;
    private boolean focused;
    private boolean active = true;
    /**
     * Both flags are set at the start, so the first validate lays out and the first frame paints.
     */
    private int flags = LAYOUT_DIRTY | PAINT_DIRTY;

    /** Values set by setAttribute (already converted), read first by getProperty. */
    private Hashtable attributes;
    /** Style values found for this widget alone (no inheritance), cleared by clearCachedStyle. */
    private Hashtable styleCache;
    /** The stylesheet version the cache was filled from. */
    private int styleVersion;
    private TreeNode source;

    public Widget() {
        this("widget");
    }

    public Widget(String tag) {
        this.tag = tag;
    }

    // ---- tree ----------------------------------------------------------------------------

    public final Widget getFirstChild() {
        return this.firstChild;
    }

    public final Widget getLastChild() {
        return this.lastChild;
    }

    public final int getChildCount() {
        return this.childCount;
    }

    /**
     * Appends the child (taking it from any former parent) and returns this widget; null is
     * ignored.
     */
    public Widget addChild(Widget child) {
        if (child != null) {
            // Index childCount puts the child last.
            this.insertChild(child, this.childCount, true);
        }
        return this;
    }

    /**
     * Puts the child at the given index (clamped to the child count). With notify false the
     * onChildAdded hook is not called, so the child is only linked in.
     */
    public void insertChild(Widget child, int index, boolean notify) {
        // A child moving within this same parent is unlinked first, so the count and the index
        // refer to the list without it.
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        // Index 0 or an empty list puts the child first; lastChild changes only when the list was
        // empty.
        if (index <= 0 || this.firstChild == null) {
            child.nextSibling = this.firstChild;
            this.firstChild = child;
            if (this.lastChild == null) {
                this.lastChild = child;
            }
        } else {
            Widget before = this.firstChild;
            // Walks to the child before the index, stopping at the last one, so an index past the
            // end appends. For index 2, the new child follows the second.
            for (int i = 1; i < index && before.nextSibling != null; i++) {
                before = before.nextSibling;
            }
            child.nextSibling = before.nextSibling;
            before.nextSibling = child;
            if (child.nextSibling == null) {
                this.lastChild = child;
            }
        }
        child.parent = this;
        this.childCount++;
        // Its style was cached for its former place; it is dropped without a relayout, which this
        // widget requests below.
        child.clearCachedStyle(false);
        if (notify) {
            this.onChildAdded(child);
        }
        // initialize runs after the child is linked and after onChildAdded, so it sees its parent.
        child.initialize(this);
        this.relayout();
    }

    /**
     * Makes the given widget the only child; null just removes every child.
     */
    public void setChild(Widget child) {
        // Every former child goes through removeChild and its hooks.
        this.clearChildren();
        this.addChild(child);
    }

    /**
     * Unlinks the child; returns false when it is not a child of this widget.
     */
    public boolean removeChild(Widget child) {
        Widget before = null;
        for (Widget w = this.firstChild; w != null; w = w.nextSibling) {
            if (w == child) {
                if (before == null) {
                    this.firstChild = w.nextSibling;
                } else {
                    before.nextSibling = w.nextSibling;
                }
                if (this.lastChild == w) {
                    this.lastChild = before;
                }
                this.childCount--;
                // The links are cleared before the focus-lost event and the hooks, so these see
                // the child already detached.
                w.nextSibling = null;
                w.parent = null;
                if (w.focused) {
                    w.handleEvent((byte) 31);
                }
                this.onChildRemoved(w);
                w.onDetached(this);
                this.relayout();
                return true;
            }
            before = w;
        }
        return false;
    }

    public void clearChildren() {
        // Always removes the head, so unlinking cannot break the walk; each removal lays out
        // again.
        while (this.firstChild != null) {
            this.removeChild(this.firstChild);
        }
    }

    /**
     * Removes this widget from its parent, if it has one.
     */
    public void detach() {
        if (this.parent != null) {
            Widget p = this.parent;
            // False means the parent does not list this widget.
            if (!p.removeChild(this)) {
                // a parent link without a child entry (Overlay's owner): just drop the link
                this.parent = null;
                this.onDetached(p);
            }
        }
    }

    /**
     * Detaches the widget and releases it and its whole subtree.
     */
    public void dispose() {
        this.detach();
        // Detached first, so release runs on a subtree no longer attached to its parent.
        this.cleanUp();
    }

    /**
     * Releases every descendant and then this widget; the tree stays linked.
     */
    public void cleanUp() {
        // Children are released before their parent.
        for (Widget w = this.firstChild; w != null; w = w.nextSibling) {
            w.cleanUp();
        }
        this.release();
    }

    /**
     * Teardown hook: frees what the widget holds (tasks, streams, images).
     */
    protected void release() {
        if (this.source != null) {
            // A subclass that overrides release keeps this step only by calling super.
            this.source.removeListener(this);
        }
    }

    /**
     * Drops focus and the cached style in the whole subtree and lays it out again.
     */
    public void reset() {
        // Focus is dropped before the children reset; every level then clears its style and lays
        // out again.
        if (this.focused) {
            this.handleEvent((byte) 31);
        }
        for (Widget w = this.firstChild; w != null; w = w.nextSibling) {
            w.reset();
        }
        this.clearCachedStyle(true);
    }

    /**
     * Makes a child for the given XML tag through Config's widgets table, or returns null for an
     * unknown tag. The child takes the XML tag as its own, so the stylesheet's tag selectors
     * match what the XML says.
     */
    public Widget createChild(String tag) {
        String className = (String) Config.getWidgetTable().get(tag);
        if (className == null) {
            return null;
        }
        try {
            // The class needs a public no-argument constructor; any failure is logged and gives
            // null.
            Widget child = (Widget) Class.forName(className).newInstance();
            // Set after construction, replacing the tag the constructor gave.
            child.tag = tag;
            return child;
        } catch (Exception e) {
            Logger.printError(e);
            return null;
        }
    }

    /**
     * Depth-first search of this widget and its descendants for the given id.
     */
    public Widget findWidget(String id) {
        if (id == null) {
            return null;
        }
        // A widget with no id never matches.
        if (id.equals(this.getId())) {
            return this;
        }
        for (Widget w = this.firstChild; w != null; w = w.nextSibling) {
            Widget found = w.findWidget(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Hit test; x and y are in the same space as getX()/getY(). Returns the deepest visible widget
     * under the point: a leaf, or a focusable container none of whose children is hit. A point
     * outside, or on the bare area of a container that cannot take focus, gives null.
     */
    public Widget getChildAt(int x, int y) {
        // The bounds test is in the parent's space; an edge at x + width is outside.
        if (!this.visible || x < this.x || y < this.y || x >= this.x + this.width
                || y >= this.y + this.height) {
            return null;
        }
        // Children are tested in this widget's child space, shifted by getOffsetX/getOffsetY.
        int lx = x - this.getOffsetX();
        int ly = y - this.getOffsetY();
        Widget hit = null;
        // the last child is painted last, i.e. on top, so the last match wins
        for (Widget w = this.firstChild; w != null; w = w.nextSibling) {
            Widget found = w.getChildAt(lx, ly);
            if (found != null) {
                hit = found;
            }
        }
        if (hit != null) {
            return hit;
        }
        // A leaf returns itself; a container returns itself only when it can take focus.
        return (this.firstChild == null || this.isFocusable()) ? this : null;
    }

    /**
     * The desktop this widget is shown on, or null while it is not attached to one.
     */
    public Desktop getDesktop() {
        Widget w = this;
        while (w.parent != null) {
            w = w.parent;
        }
        // Only a tree rooted in a Desktop counts as shown.
        return (w instanceof Desktop) ? (Desktop) w : null;
    }

    // ---- geometry ------------------------------------------------------------------------

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Sets the bounds relative to the parent; a size change lays the children out again.
     */
    public void setBounds(int x, int y, int width, int height) {
        // A move alone keeps the layout; any call marks the paint dirty.
        if (width != this.width || height != this.height) {
            this.flags |= LAYOUT_DIRTY;
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flags |= PAINT_DIRTY;
    }

    /**
     * The origin of the children in the parent's space: getX() unless the content is scrolled.
     */
    public int getOffsetX() {
        // Scrolling subclasses override these to shift the children.
        return this.x;
    }

    public int getOffsetY() {
        return this.y;
    }

    /**
     * The position of the top-left corner on the desktop.
     */
    public final int getAnchorX() {
        // Adds each ancestor's child origin: x 5 in a parent whose offset is 10, under a root at
        // 0, gives 15.
        int ax = this.x;
        for (Widget w = this.parent; w != null; w = w.parent) {
            ax += w.getOffsetX();
        }
        return ax;
    }

    public final int getAnchorY() {
        int ay = this.y;
        for (Widget w = this.parent; w != null; w = w.parent) {
            ay += w.getOffsetY();
        }
        return ay;
    }

    /**
     * True when the bounds overlap the rectangle (in the parent's space).
     */
    public final boolean intersects(int x, int y, int width, int height) {
        // Edges are exclusive: a box at 0 with width 10 does not overlap one starting at 10.
        return this.x < x + width && x < this.x + this.width && this.y < y + height
                && y < this.y + this.height;
    }

    /**
     * The width inside the margins: the box that background and border fill.
     */
    public final int getBorderWidth() {
        Padding m = this.getMargin();
        return this.width - m.left - m.right;
    }

    public final int getBorderHeight() {
        Padding m = this.getMargin();
        return this.height - m.top - m.bottom;
    }

    /**
     * The size the last measure found, padding included; it may exceed the bounds (scrolling).
     */
    public final int getContentWidth() {
        return this.contentWidth;
    }

    public final int getContentHeight() {
        return this.contentHeight;
    }

    /**
     * The left edge of the content: margin, border and padding added up.
     */
    public final int getContentX() {
        return this.getPadding().left;
    }

    public final int getContentY() {
        return this.getPadding().top;
    }

    /**
     * The content insets the layouts use: the style's margin, border and padding added up.
     */
    public Padding getPadding() {
        Padding m = this.getMargin();
        Padding b = this.getBorder();
        // Only "padding" itself, without margin and border.
        Padding p = (Padding) this.findAttribute("padding", false);
        if (p == null) {
            p = new Padding();
        }
        // A new Padding on each call: margin 2, border 1 and padding 3 on a side give 6.
        return new Padding(m.top + b.top + p.top, m.right + b.right + p.right,
                m.bottom + b.bottom + p.bottom, m.left + b.left + p.left);
    }

    public Padding getMargin() {
        Padding m = (Padding) this.findAttribute("margin", false);
        return m != null ? m : new Padding();
    }

    public Padding getBorder() {
        Padding b = (Padding) this.findAttribute("border", false);
        return b != null ? b : new Padding();
    }

    /**
     * The widget's own minimum content box, from the "min-size" style value (0, 0 when unset);
     * the layouts never make a container smaller. The Size is new.
     */
    public Size getPreferredSize() {
        Size size = new Size();
        // A new Size on each call, so callers may change it.
        size.widget = this;
        Size min = (Size) this.findAttribute("min-size", false);
        if (min != null) {
            size.width = min.width;
            size.height = min.height;
        }
        return size;
    }

    /**
     * The size this widget wants at the given width: its layout's measure of the children, or its
     * preferred size plus insets. The returned Size is new and names this widget.
     */
    public Size measure(int width) {
        Size size;
        Layout layout = this.getLayout();
        // Leaves use their default size; the layout runs only for a widget with children.
        if (layout != null && this.firstChild != null) {
            size = new Size();
            size.widget = this;
            layout.measure(this, width, size);
        } else {
            size = this.getDefaultSize();
        }
        // The last measure wins, whatever width it was given.
        this.contentWidth = size.width;
        this.contentHeight = size.height;
        return size;
    }

    /**
     * True when the width leaves room inside the insets.
     */
    public final boolean fits(int width) {
        Padding p = this.getPadding();
        // For example, insets of 3 and 4 need a width of at least 7.
        return width >= p.left + p.right;
    }

    /**
     * The preferred size plus insets, as a new Size naming this widget.
     */
    public final Size getDefaultSize() {
        Size size = this.getPreferredSize();
        Padding p = this.getPadding();
        // A min-size of 40 by 0 with insets of 6 on every side gives 52 by 12.
        size.width += p.left + p.right;
        size.height += p.top + p.bottom;
        size.widget = this;
        return size;
    }

    /**
     * The share of a table's space this widget's column (x) and row (y) take, fixed point, from
     * "weight"; 0 (none: the measured size) by default.
     */
    public final Point getWeight() {
        Point weight = (Point) this.findAttribute("weight", false);
        return weight != null ? weight : new Point(0, 0);
    }

    /**
     * Column span (width) and row span (height) in a table, from "span"; 1 each by default.
     */
    public final CellSpan getCellSpan() {
        CellSpan span = (CellSpan) this.findAttribute("span", false);
        return span != null ? span : new CellSpan();
    }

    // ---- style ---------------------------------------------------------------------------

    /**
     * The layout of the children ("layout" style value); AlignLayout when none is set.
     */
    public Layout getLayout() {
        Object layout = this.findAttribute("layout", false);
        // A value that is not a Layout falls back to AlignLayout too.
        return (layout instanceof Layout) ? (Layout) layout : AlignLayout.INSTANCE;
    }

    /**
     * The constraint this widget gives its parent's layout ("layout-data"): a LayoutModel or a
     * Flag, or null.
     */
    public LayoutData getLayoutData() {
        // The value is cast, so it must be LayoutData; a failed conversion is never stored.
        return (LayoutData) this.findAttribute("layout-data", false);
    }

    public Alignment getAlignment() {
        return (Alignment) this.findAttribute("align", false);
    }

    /**
     * The gap between cells ("gap"): first horizontal, second vertical; zero when unset.
     */
    public Pair getSpacing() {
        Pair gap = (Pair) this.findAttribute("gap", false);
        return gap != null ? gap : new Pair(0, 0);
    }

    /**
     * The widget's own value for a style key, which wins over the stylesheet: by default the
     * value set through setAttribute. Subclasses override it to fix or default a key.
     */
    protected Object getProperty(String key) {
        return this.attributes != null ? this.attributes.get(key) : null;
    }

    /**
     * Looks the key up in this widget's own values, then in the stylesheet rules matching it;
     * with inherit true the search goes on up the parents.
     */
    public final Object findAttribute(String key, boolean inherit) {
        // With inherit false, the loop stops after this widget. At each level, the widget's own
        // value beats the stylesheet.
        for (Widget w = this; w != null; w = inherit ? w.parent : null) {
            Object value = w.getProperty(key);
            if (value == null) {
                value = w.findStyle(key);
            }
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private Object findStyle(String key) {
        // A change in the stylesheet version drops the whole cache, so no tree walk is needed to
        // pick up new styles.
        if (this.styleCache == null || this.styleVersion != AppRuntime.styleVersion) {
            this.styleCache = new Hashtable();
            this.styleVersion = AppRuntime.styleVersion;
        }
        Object value = this.styleCache.get(key);
        // A Hashtable cannot hold null, so a miss is stored as NONE and looked up only once.
        if (value == null) {
            value = AppRuntime.findStyle(this, key);
            this.styleCache.put(key, value != null ? value : NONE);
        }
        return value == NONE ? null : value;
    }

    /**
     * Forgets the cached style of this widget and its subtree; with relayout true the widget is
     * measured and placed again.
     */
    public void clearCachedStyle(boolean relayout) {
        this.styleCache = null;
        for (Widget w = this.firstChild; w != null; w = w.nextSibling) {
            // Descendants only drop their cache; a single relayout from this widget follows.
            w.clearCachedStyle(false);
        }
        if (relayout) {
            this.relayout();
        }
    }

    public final String getTag() {
        return this.tag;
    }

    public String getId() {
        return this.id;
    }

    /**
     * The style class ("class" attribute) the stylesheet's ".name" selectors match.
     */
    public final String getStyleClass() {
        return this.styleClass;
    }

    // ---- attributes and script -----------------------------------------------------------

    /**
     * Sets an XML or script attribute: id, class, visible, active, or any style key, whose value
     * is converted by the stylesheet's converter (StyleConverter). Always true for a non-null key.
     */
    public boolean setAttribute(String key, String value) {
        if (key == null) {
            return false;
        }
        if ("id".equals(key)) {
            this.id = value;
        } else if ("class".equals(key)) {
            this.styleClass = value;
            // A new class may match other rules, so the cached style goes and the widget lays out
            // again.
            this.clearCachedStyle(true);
        } else if ("visible".equals(key)) {
            this.setVisible(com.qualatec.j2me.mbook.StringUtil.toBoolean(value));
        } else if ("active".equals(key)) {
            this.setActive(com.qualatec.j2me.mbook.StringUtil.toBoolean(value));
        } else {
            if (this.attributes == null) {
                this.attributes = new Hashtable();
            }
            // A null value or a failed conversion removes the key, so the stylesheet's value
            // applies again.
            Object converted = value == null ? null : AppRuntime.getConverter().convert(key, value);
            if (converted == null) {
                this.attributes.remove(key);
            } else {
                this.attributes.put(key, converted);
            }
            this.clearCachedStyle(true);
        }
        // True even when the conversion failed.
        return true;
    }

    /**
     * Reads an attribute back: id, class, tag, visible, active, or a value set by setAttribute.
     */
    public Object getAttribute(String key) {
        if ("id".equals(key)) {
            return this.getId();
        } else if ("class".equals(key)) {
            return this.styleClass;
        } else if ("tag".equals(key)) {
            return this.tag;
        } else if ("visible".equals(key)) {
            return com.qualatec.j2me.mbook.StringUtil.toObject(this.visible);
        } else if ("active".equals(key)) {
            return com.qualatec.j2me.mbook.StringUtil.toObject(this.active);
        }
        // Style keys come back converted, not as the text given.
        return this.getProperty(key);
    }

    /**
     * Script entry: runs the named method with its arguments; unknown names give null.
     */
    public Object invoke(String method, Object[] args) {
        // A wrong argument count falls through to null; wrong argument types throw
        // ClassCastException.
        int n = args == null ? 0 : args.length;
        if ("setAttribute".equals(method) && n == 2) {
            return com.qualatec.j2me.mbook.StringUtil.toObject(
                    this.setAttribute((String) args[0], (String) args[1]));
        } else if ("getAttribute".equals(method) && n == 1) {
            return this.getAttribute((String) args[0]);
        } else if ("getId".equals(method)) {
            return this.getId();
        } else if ("setVisible".equals(method) && n == 1) {
            // setVisible needs a Boolean, not a String.
            this.setVisible(((Boolean) args[0]).booleanValue());
        } else if ("isVisible".equals(method)) {
            return com.qualatec.j2me.mbook.StringUtil.toObject(this.visible);
        } else if ("findWidget".equals(method) && n == 1) {
            return this.findWidget((String) args[0]);
        } else if ("addChild".equals(method) && n == 1) {
            return this.addChild((Widget) args[0]);
        } else if ("detach".equals(method)) {
            this.detach();
        } else if ("dispose".equals(method)) {
            this.dispose();
        } else if ("refresh".equals(method)) {
            this.refresh();
        } else if ("requestFocus".equals(method)) {
            // Without a focus manager on the way up, nothing happens.
            FocusManager fm = this.findFocusManager();
            if (fm != null) {
                fm.setFocus(this);
            }
        }
        return null;
    }

    public final TreeNode getSource() {
        return this.source;
    }

    /**
     * The data node this widget listens to (TreeNode.addListener sets it).
     */
    public void setSource(TreeNode source) {
        this.source = source;
    }

    /**
     * The bound data changed: by default lay out and paint again.
     */
    public void refresh() {
        this.relayout();
    }

    /**
     * A value of the bound data node was put under the given key.
     */
    public void handleEvent(String key) {
        this.refresh();
    }

    /**
     * The bound data node's list under key changed (1 append, 2 after, 3 before, 4 unbind,
     * 7 remove key).
     */
    public void onChange(byte type, String key, TreeNode value, FilteredIterator it) {
        this.refresh();
    }

    // ---- painting ------------------------------------------------------------------------

    /**
     * Paints the widget in its parent's space: moves to the widget's corner, narrows the clip to
     * its bounds and draws. Hidden widgets and an empty clip paint nothing.
     */
    public void paint(GraphicsPainter g) {
        // A hidden or empty widget skips its whole subtree.
        if (!this.visible || this.width <= 0 || this.height <= 0) {
            return;
        }
        // The clip is saved so it can be restored exactly after this widget and its children
        // narrowed it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.translate(this.x, this.y);
        // The clip is narrowed in the widget's own space, after the translate.
        g.clipRect(0, 0, this.width, this.height);
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            this.draw(g, g.getClipX(), g.getClipY());
        }
        // The translate is undone first, so the saved clip is set in the parent's space again.
        g.translate(-this.x, -this.y);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the widget with the origin at its corner; clipX/clipY are the clip's corner in that
     * space.
     */
    public void draw(GraphicsPainter g, int clipX, int clipY) {
        this.paintBackground(g);
        this.paintContent(g);
        this.paintChildren(g);
        // Cleared only once drawing is done.
        this.flags &= ~PAINT_DIRTY;
    }

    /**
     * Fills the box inside the margins with "background" and draws the "border" widths in
     * "border-color".
     */
    public void paintBackground(GraphicsPainter g) {
        Padding m = this.getMargin();
        // The box inside the margins; background and border share it.
        int bw = this.width - m.left - m.right;
        int bh = this.height - m.top - m.bottom;
        Color background = (Color) this.findAttribute("background", false);
        if (background != null) {
            g.setColor(background.getValue());
            g.fillRect(m.left, m.top, bw, bh);
        }
        Padding b = this.getBorder();
        if (b.left + b.top + b.right + b.bottom > 0) {
            Color color = (Color) this.findAttribute("border-color", false);
            // With no border-color, the border is drawn in 0, black.
            g.setColor(color != null ? color.getValue() : 0);
            // Top, bottom, left and right strips; the corners are filled twice.
            g.fillRect(m.left, m.top, bw, b.top);
            g.fillRect(m.left, m.top + bh - b.bottom, bw, b.bottom);
            g.fillRect(m.left, m.top, b.left, bh);
            g.fillRect(m.left + bw - b.right, m.top, b.right, bh);
        }
    }

    /**
     * Draws the widget's own content (text, picture); nothing by default.
     */
    protected void paintContent(GraphicsPainter g) {
    }

    protected void paintChildren(GraphicsPainter g) {
        // Later children are drawn over earlier ones, which matches getChildAt's last-match rule.
        for (Widget w = this.firstChild; w != null; w = w.nextSibling) {
            w.paint(g);
        }
    }

    /**
     * Asks for a paint at the next frame.
     */
    public void requestRepaint() {
        this.flags |= PAINT_DIRTY;
        Widget w = this;
        // Without a Desktop at the root, only the flag is set.
        while (w.parent != null) {
            w = w.parent;
        }
        if (w instanceof Desktop) {
            ((Desktop) w).repaintDesktop();
        }
    }

    /**
     * The size may have changed: lay this widget and its ancestors out again at the next frame.
     */
    public void relayout() {
        // Climbs through markChildDirty to the root, which asks for the repaint; a subclass
        // overriding markChildDirty can stop the climb there.
        this.flags |= LAYOUT_DIRTY;
        if (this.parent != null) {
            this.parent.markChildDirty(this);
        } else {
            this.requestRepaint();
        }
    }

    /**
     * A child's size may have changed: this widget needs a new layout too.
     */
    public void markChildDirty(Widget child) {
        this.relayout();
    }

    public final void setFlags(int mask, boolean on) {
        if (on) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }
    }

    /**
     * Places the children if the layout is out of date, then validates each child.
     */
    public final void validate() {
        if ((this.flags & LAYOUT_DIRTY) != 0) {
            // Cleared before the layout runs, so a relayout requested during it stays set for the
            // next frame.
            this.flags &= ~LAYOUT_DIRTY;
            Layout layout = this.getLayout();
            if (layout != null && this.firstChild != null) {
                layout.layout(this);
            }
            this.doLayout();
            this.flags |= PAINT_DIRTY;
        }
        // Children are validated after this layout has given them their bounds.
        for (Widget w = this.firstChild; w != null; w = w.nextSibling) {
            w.validate();
        }
    }

    /**
     * Hook run after the children were placed.
     */
    protected void doLayout() {
    }

    // ---- state and focus -----------------------------------------------------------------

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        // Nothing happens when the value is unchanged; a focused widget being hidden gets the
        // focus-lost event first.
        if (this.visible != visible) {
            this.visible = visible;
            if (!visible && this.focused) {
                this.handleEvent((byte) 31);
            }
            // Layouts skip hidden children, so the parent must lay out again.
            this.relayout();
        }
    }

    /**
     * Whether the focus may land here ("focusable" value; false by default).
     */
    public boolean isFocusable() {
        Object f = this.findAttribute("focusable", false);
        // Only a Boolean true counts; any other value means not focusable.
        return f instanceof Boolean && ((Boolean) f).booleanValue();
    }

    public final boolean isFocused() {
        return this.focused;
    }

    /**
     * The enabled state: inactive widgets ignore actions.
     */
    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        // Only a repaint: the enabled state does not change the size.
        if (this.active != active) {
            this.active = active;
            this.requestRepaint();
        }
    }

    /**
     * The focus manager this widget's subtree brings along (popups, screens); none by default.
     */
    public FocusManager getFocusManager() {
        return null;
    }

    private FocusManager findFocusManager() {
        // The search starts at this widget itself.
        for (Widget w = this; w != null; w = w.parent) {
            FocusManager fm = w.getFocusManager();
            if (fm != null) {
                return fm;
            }
        }
        return null;
    }

    /**
     * Finds the next widget to focus under root, starting from the widget "from" (null: from the
     * start, or the end when going backward). Without a direction the tree order is followed;
     * with one, the nearest candidate lying on that side of "from" is taken. interactiveOnly
     * keeps to focusable widgets; containers false skips widgets that have children; exclude is
     * never returned. weak is accepted for the callers and has no effect.
     */
    public Widget findFocusable(Widget root, Widget from, Widget exclude, boolean forward,
            Alignment direction, boolean interactiveOnly, boolean weak, boolean containers) {
        java.util.Vector all = new java.util.Vector();
        // Candidates are gathered afresh on every call, in tree order.
        collectFocusable(root, from, exclude, interactiveOnly, containers, all);
        if (all.isEmpty()) {
            return null;
        }
        int at = all.indexOf(from);
        // A from that is null or not a candidate gives the first candidate or, going backward, the
        // last. Without a direction, the tree neighbour is taken, with no wrap at either end.
        if (from == null || at < 0 || direction == null) {
            if (from == null || at < 0) {
                return (Widget) all.elementAt(forward ? 0 : all.size() - 1);
            }
            int next = forward ? at + 1 : at - 1;
            return (next >= 0 && next < all.size()) ? (Widget) all.elementAt(next) : null;
        }
        int fx = from.getAnchorX();
        int fy = from.getAnchorY();
        int fw = from.getWidth();
        int fh = from.getHeight();
        Widget best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < all.size(); i++) {
            Widget w = (Widget) all.elementAt(i);
            if (w == from) {
                continue;
            }
            int wx = w.getAnchorX();
            int wy = w.getAnchorY();
            int along;
            int across;
            if (direction == Alignment.TOP || direction == Alignment.BOTTOM) {
                // The gap from from's edge to the candidate's near edge. For TOP, from at y 100
                // and a candidate at y 60 that is 30 high give 10; a negative gap is kept only
                // when the candidate starts on the chosen side of from.
                along = direction == Alignment.TOP ? fy - (wy + w.getHeight()) : wy - (fy + fh);
                if (along < 0 && (direction == Alignment.TOP ? wy >= fy : wy <= fy)) {
                    continue;
                }
                across = gap(fx, fw, wx, w.getWidth());
            } else {
                along = direction == Alignment.LEFT ? fx - (wx + w.getWidth()) : wx - (fx + fw);
                if (along < 0 && (direction == Alignment.LEFT ? wx >= fx : wx <= fx)) {
                    continue;
                }
                across = gap(fy, fh, wy, w.getHeight());
            }
            // the gap across the direction weighs more, so the row or column in line wins
            int score = Math.max(along, 0) + 4 * across;
            // Strictly lower, so on a tie the earlier candidate in tree order wins.
            if (score < bestScore) {
                bestScore = score;
                best = w;
            }
        }
        return best;
    }

    private static int gap(int a, int aw, int b, int bw) {
        // The distance between two ranges, 0 when they overlap: 0 to 10 and 15 to 20 give 5.
        if (b >= a + aw) {
            return b - (a + aw);
        }
        if (a >= b + bw) {
            return a - (b + bw);
        }
        return 0;
    }

    private static void collectFocusable(Widget w, Widget from, Widget exclude,
            boolean interactiveOnly, boolean containers, java.util.Vector out) {
        // A hidden widget hides its whole subtree from the search.
        if (!w.visible) {
            return;
        }
        // from is always collected unless excluded, so its index can be found even when it cannot
        // take focus. With interactiveOnly false, any visible leaf qualifies.
        if (w != exclude && (w == from || ((containers || w.firstChild == null)
                && (w.isFocusable() || (!interactiveOnly && w.firstChild == null))))) {
            out.addElement(w);
        }
        // A parent comes before its children: pre-order.
        for (Widget c = w.firstChild; c != null; c = c.nextSibling) {
            collectFocusable(c, from, exclude, interactiveOnly, containers, out);
        }
    }

    // ---- input ---------------------------------------------------------------------------

    /**
     * Focus events: 30 gained, 31 lost. Calls onFocusGained/onFocusLost, tells the parent of a
     * selection and repaints. Other types are not handled.
     */
    public boolean handleEvent(byte type) {
        if (type == 30) {
            this.focused = true;
            // ":focus" rules may apply now
            this.clearCachedStyle(false);
            this.onFocusGained(this);
            if (this.parent != null) {
                // Only gaining the focus tells the parent.
                this.parent.onChildSelected(this);
            }
            this.updateMenu();
            this.requestRepaint();
            return true;
        } else if (type == 31) {
            this.focused = false;
            this.clearCachedStyle(false);
            this.onFocusLost(this);
            this.updateMenu();
            this.requestRepaint();
            return true;
        }
        return false;
    }

    /**
     * Pointer events (20 press, 21 release, 22 drag, 23 release after drag) with x, y in the
     * focus manager's root space. Unhandled events go on to the parent.
     */
    public boolean handleEvent(byte type, int x, int y) {
        // Unhandled events bubble up to the root, which gives false.
        return this.parent != null && this.parent.handleEvent(type, x, y);
    }

    /**
     * Key events (10 pressed, 11 released, 12 repeated) with the game-action code; false when not
     * handled.
     */
    public boolean handleKey(byte type, int keyCode) {
        return false;
    }

    /**
     * A registered key item's soft-key step after it took a key; false by default.
     */
    public boolean handleSoftKey(byte type, int keyCode) {
        return false;
    }

    /**
     * Whether a registered key item takes events of this type; none by default.
     */
    public boolean accepts(byte type) {
        return false;
    }

    // ---- hooks ---------------------------------------------------------------------------

    /**
     * Called on the child when it was added to a parent.
     */
    protected void initialize(Widget parent) {
    }

    /**
     * Called on the child after it was removed from the given parent.
     */
    protected void onDetached(Widget parent) {
    }

    protected void onChildAdded(Widget child) {
    }

    protected void onChildRemoved(Widget child) {
    }

    /**
     * A direct child got the focus.
     */
    protected void onChildSelected(Widget child) {
    }

    protected void onFocusGained(Widget widget) {
    }

    protected void onFocusLost(Widget widget) {
    }

    /**
     * The focus changed on this widget: the soft-key menu may need an update.
     */
    protected void updateMenu() {
    }
}
