package unnamed;

/**
 * The application's static facade: engine life, frames, desktop access, UI loading,
 * styles, popups and strings.
 */
public class AppRuntime {

    /** Mirrors the menu buttons (SoftKeyItem); false keeps the first button on the left. */
    public static boolean rightToLeft = false;
    /** The debug flag: GameCanvas.isEnabled/setEnabled; scripts read it (ViewBridge.isEnabled). */
    public static boolean enabled = false;

    private static final AppRuntime instance = new AppRuntime();
    private static final FrameDispatcher runner = new FrameDispatcher();
    private static GameCanvas canvas;
    // Replaced by the one launch gets; there is one before launch too (widgets built in tests).
    private static StyleConverter converter = new StyleConverter();

    public static AppRuntime getInstance() {
        return instance;
    }

    /** True once launch has stored a canvas (until shutdown). */
    public static boolean isLaunched() {
        return canvas != null;
    }

    /**
     * Stores the canvas and the value converter, starts both workers, makes the canvas current
     * (it paints the loading screen) and has it initialise on the frame worker.
     */
    public static void launch(final javax.microedition.lcdui.Display display, final GameCanvas gameCanvas,
            final StyleConverter converter) {
        // The canvas and converter are stored first, so isLaunched, getCanvas and getConverter
        // hold during initialize. Both workers run before the canvas is shown.
        canvas = gameCanvas;
        AppRuntime.converter = converter;
        Scheduler.INSTANCE.start();
        TaskScheduler.INSTANCE.start();
        display.setCurrent(gameCanvas);
        gameCanvas.initialize();
    }

    /** Stops every frame, drops the styles and the canvas. */
    public static void shutdown() {
        runner.removeAll();
        clearStyles();
        // After this, isLaunched is false and getDocument cannot be used.
        canvas = null;
    }

    /** The canvas, null before launch. */
    public static GameCanvas getCanvas() {
        return canvas;
    }

    /** The canvas; current().getAnchor() is the desktop. */
    public static GameCanvas current() {
        return canvas;
    }

    /** The value converter handed to launch (a default one before launch). */
    public static StyleConverter getConverter() {
        return converter;
    }

    /** Logs the error of a task and, once launched, shows it in an Alert over the canvas. */
    public static void reportError(final String source, final Throwable t) {
        Logger.printError(t);
        final BaseMidlet midlet = BaseMidlet.getInstance();
        // The Alert is shown only once launched with a midlet. Otherwise the error is only logged.
        if (canvas != null && midlet != null) {
            final javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert("Error",
                    (source != null ? source + ": " : "") + t, null, javax.microedition.lcdui.AlertType.ERROR);
            // FOREVER keeps the alert until it is dismissed. The display then returns to the
            // canvas.
            alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
            midlet.getDisplay().setCurrent(alert, canvas);
        }
    }

    /** Data changed: lay out and repaint at the next frame. */
    public static void notifyChanged() {
        if (canvas != null) {
            canvas.requestLayout();
        }
    }

    /** The frames: addFrame/removeFrame/dispatch(name, args). */
    public static FrameDispatcher getRunner() {
        return runner;
    }

    /** Adds a frame (= getRunner().addFrame). */
    public final void setListener(final ScriptInvoker frame) {
        runner.addFrame(frame);
    }

    /** Removes a frame (= getRunner().removeFrame). */
    public final void removeListener(final ScriptInvoker frame) {
        runner.removeFrame(frame);
    }

    /** The desktop. */
    public final Anchor getDocument() {
        // This needs launch first, since canvas is null before.
        return canvas.getContainer();
    }

    /** The stylesheet rules in load order: Object[] { Selector, Hashtable values, String path }. */
    private static final java.util.Vector styles = new java.util.Vector();
    /** Counts the stylesheet changes, so widgets drop style values cached before one. */
    static int styleVersion;

    /**
     * Empties the desktop (overlay widgets and screen) before new UI is added.
     */
    public static void prepare() {
        final Anchor desktop = canvas != null ? canvas.getAnchor() : null;
        if (desktop != null) {
            // The overlay is cleared first, then the screen is removed.
            Anchor.getHost(desktop).clearChildren();
            desktop.setScreen(null);
        }
    }

    /**
     * Builds the widget tree of an XML resource; @{key} values come from node. Null when the
     * resource is missing or cannot be read.
     */
    public static Widget loadWidget(final String path, final TreeNode node) {
        final java.io.InputStream in = ResourceLoader.getResourceStream(path, "xml");
        if (in == null) {
            return null;
        }
        // A parse error is logged and gives null. The stream is closed in every case, and errors
        // on close are ignored.
        try {
            return parse(in, node);
        } catch (final java.io.IOException e) {
            Logger.printError(e);
            return null;
        } finally {
            try {
                in.close();
            } catch (final java.io.IOException e) {
            }
        }
    }

    /** The widget tree of /xml/name.xml. */
    public static Widget createWidget(final String name, final TreeNode node) {
        return loadWidget("/xml/" + name + ".xml", node);
    }

    /**
     * Builds a widget tree from XML: each tag becomes the widget its parent's createChild makes
     * for it (Config's widgets table); unknown tags are skipped with their content. Attributes go
     * to setAttribute ("on..." actions last), text to setAttribute("text", ...). Widgets get node
     * as their source. Returns the root widget, or null.
     */
    public static Widget parse(final java.io.InputStream in, final TreeNode node) throws java.io.IOException {
        final java.util.Vector stack = new java.util.Vector();
        final Widget[] root = new Widget[1];
        final Widget factory = new Widget();
        com.qualatec.j2me.mbook.XmlParser.parse(in, "UTF-8", new XmlHandler() {
            public void startElement(final String tag, final java.util.Hashtable attributes) {
                final Widget parent = stack.isEmpty() ? null : (Widget) stack.lastElement();
                Widget child = null;
                // Only the first top-level element is built. A later top-level element, and
                // everything under a skipped element, gets no widget.
                if (parent != null || (stack.isEmpty() && root[0] == null)) {
                    child = (parent != null ? parent : factory).createChild(tag);
                }
                if (child != null) {
                    if (node != null) {
                        child.setSource(node);
                    }
                    // Plain attributes are set first and "on..." ones last, whatever order the
                    // Hashtable gives.
                    applyAttributes(child, attributes, node, false);
                    applyAttributes(child, attributes, node, true);
                    // The child is fully configured before it is added to its parent.
                    if (parent != null) {
                        parent.addChild(child);
                    } else {
                        root[0] = child;
                    }
                }
                // null is pushed for a skipped element too, so each endElement pops its own entry.
                stack.addElement(child);
            }

            public void endElement(final String tag) {
                if (!stack.isEmpty()) {
                    stack.removeElementAt(stack.size() - 1);
                }
            }

            public void characters(final String text, final boolean cdata) {
                final Widget current = stack.isEmpty() ? null : (Widget) stack.lastElement();
                if (current != null) {
                    // Every text run calls setAttribute("text") again, after @{key} values are
                    // filled in.
                    current.setAttribute("text", resolve(text, node));
                }
            }

            public void endDocument() {
            }
        });
        return root[0];
    }

    private static void applyAttributes(final Widget widget, final java.util.Hashtable attributes,
            final TreeNode node, final boolean actions) {
        for (final java.util.Enumeration keys = attributes.keys(); keys.hasMoreElements();) {
            final String key = (String) keys.nextElement();
            // Keys starting with "on", such as "onaction", count as actions.
            if (key.startsWith("on") == actions) {
                widget.setAttribute(key, resolve((String) attributes.get(key), node));
            }
        }
    }

    /**
     * Replaces each @{key} with the node's value for key (empty when there is none).
     */
    private static String resolve(final String value, final TreeNode node) {
        // For example, with n set to 5, "a@{n}b" gives "a5b". With no value for n it gives "ab".
        int at = value.indexOf("@{");
        if (at < 0) {
            return value;
        }
        final StringBuffer out = new StringBuffer();
        int from = 0;
        while (at >= 0) {
            final int end = value.indexOf('}', at);
            // An "@{" with no closing '}' and the rest of the text are kept as written.
            if (end < 0) {
                break;
            }
            out.append(value.substring(from, at));
            final Object found = node != null ? node.lookupValue(value.substring(at + 2, end)) : null;
            if (found != null) {
                out.append(found.toString());
            }
            from = end + 1;
            at = value.indexOf("@{", from);
        }
        out.append(value.substring(from));
        return out.toString();
    }

    /**
     * The screen of /xml/name.xml; a root that is not a screen is put in a new one. activate()
     * shows it.
     */
    public static Context createContext(final String name, final TreeNode node) {
        final Widget widget = createWidget(name, node);
        if (widget instanceof Context) {
            return (Context) widget;
        }
        final Context context = new Context();
        // The wrapper screen takes the resource name as its id.
        context.setAttribute("id", name);
        context.addChild(widget);
        return context;
    }

    /**
     * Adds the rules of a stylesheet: "selector, selector { property: value; ... }", comments
     * allowed. Selectors are Selector chains ("tag.class#id:pseudo", descendants by spaces),
     * values are converted by the StyleConverter. Later rules win over earlier ones of the same
     * weight.
     */
    public static void loadStyle(final String cssPath) {
        final java.io.InputStream in = ResourceLoader.getResourceStream(cssPath, "css");
        if (in == null) {
            return;
        }
        String css;
        try {
            final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            final byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            css = new String(bytes.toByteArray(), "UTF-8");
        } catch (final java.io.IOException e) {
            Logger.printError(e);
            return;
        } finally {
            try {
                in.close();
            } catch (final java.io.IOException e) {
            }
        }
        int comment;
        while ((comment = css.indexOf("/*")) >= 0) {
            final int end = css.indexOf("*/", comment + 2);
            css = css.substring(0, comment) + (end < 0 ? "" : css.substring(end + 2));
        }
        int from = 0;
        int open;
        while ((open = css.indexOf('{', from)) >= 0) {
            // A rule with no '}' runs to the end of the text.
            int close = css.indexOf('}', open);
            if (close < 0) {
                close = css.length();
            }
            // One values table is shared by all selectors of the rule.
            final java.util.Hashtable values = new java.util.Hashtable();
            final Tokenizer declarations = new Tokenizer(css.substring(open + 1, close), ";");
            while (declarations.hasMoreTokens()) {
                final String declaration = declarations.nextToken();
                final int colon = declaration.indexOf(':');
                if (colon > 0) {
                    final String key = declaration.substring(0, colon).trim();
                    // A value the converter turns into null drops the declaration. A declaration
                    // with nothing before its colon is skipped.
                    final Object value = getConverter().convert(key, declaration.substring(colon + 1));
                    if (value != null) {
                        values.put(key, value);
                    }
                }
            }
            // The selector text runs from the end of the previous rule to this '{'.
            final Tokenizer selectors = new Tokenizer(css.substring(from, open), ",");
            while (selectors.hasMoreTokens()) {
                Selector selector = null;
                final Tokenizer chain = new Tokenizer(selectors.nextToken());
                while (chain.hasMoreTokens()) {
                    // Each token takes the previous one as its parent. In "list item", the
                    // selector matched against the widget is item, with parent list.
                    final Selector next = new Selector(chain.nextToken());
                    next.parent = selector;
                    selector = next;
                }
                if (selector != null) {
                    styles.addElement(new Object[] { selector, values, cssPath });
                }
            }
            from = close + 1;
        }
        // Cached styles are dropped so the new rules take effect.
        restyle();
    }

    /** Drops every rule. */
    public static void clearStyles() {
        styles.removeAllElements();
        restyle();
    }

    /** Drops the rules loaded from the given stylesheet. */
    public static void removeStyle(final String cssPath) {
        // Going backward keeps removals from shifting rules not yet visited.
        for (int i = styles.size() - 1; i >= 0; i--) {
            if (((Object[]) styles.elementAt(i))[2].equals(cssPath)) {
                styles.removeElementAt(i);
            }
        }
        restyle();
    }

    private static void restyle() {
        // Raising the version invalidates style values cached earlier. The overlay is cleared on
        // its own, as it is not a child of the desktop.
        styleVersion++;
        final Anchor desktop = canvas != null ? canvas.getAnchor() : null;
        if (desktop != null) {
            desktop.clearCachedStyle(true);
            Anchor.getHost(desktop).clearCachedStyle(true);
        }
    }

    /**
     * The value of the rule that matches the widget most specifically (id over class and pseudo
     * over tag; the later rule on a tie) and sets key; null when none does.
     */
    static Object findStyle(final Widget widget, final String key) {
        Object best = null;
        int bestWeight = -1;
        for (int i = 0; i < styles.size(); i++) {
            final Object[] rule = (Object[]) styles.elementAt(i);
            final Object value = ((java.util.Hashtable) rule[1]).get(key);
            if (value != null) {
                final int weight = matchWeight((Selector) rule[0], widget);
                // The >= lets a later rule win a tie. A weight of -1 means no match.
                if (weight >= bestWeight && weight >= 0) {
                    best = value;
                    bestWeight = weight;
                }
            }
        }
        return best;
    }

    /**
     * The weight of the selector chain on the widget, or -1 when it does not match.
     */
    private static int matchWeight(final Selector selector, final Widget widget) {
        int weight = 0;
        // "*" matches any tag but still adds 1. Weights are tag 1, class 10, each pseudo 10 and id
        // 100, so "list item.sel" weighs 1 + 10 + 1 = 12.
        if (selector.hasTagFlag()) {
            if (!selector.getTag().equals("*") && !selector.getTag().equals(widget.getTag())) {
                return -1;
            }
            weight += 1;
        }
        if (selector.hasIdFlag()) {
            if (!selector.getId().equals(widget.getId())) {
                return -1;
            }
            weight += 100;
        }
        if (selector.hasClassFlag()) {
            final String classes = widget.getStyleClass();
            // Padding with spaces matches whole class names: "a big" matches ".big" but not ".bi".
            if (classes == null || (" " + classes + " ").indexOf(" " + selector.getClassName() + " ") < 0) {
                return -1;
            }
            weight += 10;
        }
        if (selector.hasPseudoFlag()) {
            final String[] pseudos = selector.getPseudos();
            for (int i = 0; i < pseudos.length; i++) {
                // "focus" needs the widget focused and "disabled" needs it inactive. Any other
                // pseudo never matches.
                if ("focus".equals(pseudos[i]) ? !widget.isFocused()
                        : !("disabled".equals(pseudos[i]) && !widget.isActive())) {
                    return -1;
                }
                weight += 10;
            }
        }
        if (selector.parent != null) {
            // The nearest matching ancestor decides the weight, even when a farther one would
            // weigh more. It need not be the direct parent.
            for (Widget up = widget.parent; up != null; up = up.parent) {
                final int outer = matchWeight(selector.parent, up);
                if (outer >= 0) {
                    return weight + outer;
                }
            }
            return -1;
        }
        return weight;
    }

    /** A string of config.xml's keys. */
    public static String getString(final String key) {
        return Config.getString(key);
    }

    /**
     * The widget shows the node: it listens to it and keeps key as its "bind" attribute.
     */
    public static void bind(final MenuScreen widget, final String key, final TreeNode node) {
        // A null widget or node does nothing.
        if (widget != null && node != null) {
            widget.setAttribute("bind", key);
            node.addListener(widget);
        }
    }

    /** Disposes the widget with the given id on the desktop. */
    public static void unload(final String id) {
        final Anchor desktop = canvas != null ? canvas.getAnchor() : null;
        // findWidget searches the overlay before the screen.
        final Widget widget = desktop != null ? desktop.findWidget(id) : null;
        if (widget != null) {
            widget.dispose();
        }
    }

    /**
     * Shows a popup box on the desktop's overlay: the content over up to two soft-key buttons
     * (label1/action1 on the left key, label2/action2 on the right; a null label gives no
     * button). A soft key or a tap on a button closes the box and sends the button's action to
     * the frames as a message (FrameDispatcher.dispatch); a soft key without a button just closes
     * it. With duration > 0 (ms) the box closes by itself. onClose, if set, is sent when it
     * closes. styleClass, if set, is the box's style class.
     */
    public static void showDialog(final String styleClass, final int duration, final Widget content,
            final String label1, final String action1, final String label2, final String action2,
            final String onClose) {
        new PopupBox(styleClass, duration, content, label1, action1, label2, action2, onClose).show();
    }

    /**
     * Shows the widget tree of an XML file as a popup box without buttons; @{key} values come
     * from data. A soft key closes it.
     */
    public static void openPopup(final String xmlPath, final TreeNode data) {
        final Widget content = loadWidget(xmlPath, data);
        if (content != null) {
            // -1 means no timeout, so only a soft key closes the box.
            apply(-1, content, null);
        }
    }

    /**
     * Shows the widget as a popup box without buttons, for duration ms when duration > 0.
     */
    public static void apply(final int duration, final Widget content, final String onClose) {
        showDialog(null, duration, content, null, null, null, null, onClose);
    }
}
