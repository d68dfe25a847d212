/*
 * Each convert call trims the text, picks a parser by the key and returns a fresh object or a
 * shared constant; the class keeps no state besides its two constant tables. Every parser splits
 * the text into trimmed tokens with split, and reads numbers with parseInts or toFixed. Sizes and
 * weights come out as LayoutUnits fixed point (UNIT is 1.0), while layout-data positions and all
 * Padding, Pair and Size values stay plain ints. Parsers return null on failure, so convert gives
 * null for unreadable text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Turns the text of a style or attribute value into the typed object the widgets read:
 * layout (Layout), layout-data (LayoutData), align (Alignment), margin/border/padding (Padding),
 * gap (Pair), span (CellSpan), weight (Point, fixed point), min-size (Size), font-face,
 * font-style, font-size (Integer, MIDP constants), color/background/border-color/shadow-color
 * (Color), decoration (Decoration), focusable (Boolean). Any other key keeps its text. A value
 * that cannot be read gives null.
 */
public final class StyleConverter {

    /**
     * Parallel to ALIGNS: the name at index i maps to the alignment at the same index, so both
     * arrays must keep the same order and length.
     */
    private static final String[] ALIGN_NAMES = { "top-left", "top", "top-right", "left", "center",
            "right", "bottom-left", "bottom", "bottom-right" };
    private static final Alignment[] ALIGNS = { Alignment.TOP_LEFT, Alignment.TOP,
            Alignment.TOP_RIGHT, Alignment.LEFT, Alignment.CENTER, Alignment.RIGHT,
            Alignment.BOTTOM_LEFT, Alignment.BOTTOM, Alignment.BOTTOM_RIGHT };

    public StyleConverter() {
    }

    public Object convert(String key, String value) {
        // The value must not be null, since trim is called on it.
        String v = value.trim();
        if ("layout".equals(key)) {
            return toLayout(v);
        } else if ("layout-data".equals(key)) {
            return toLayoutData(v);
        } else if ("align".equals(key)) {
            return toAlignment(v);
        } else if ("margin".equals(key) || "border".equals(key) || "padding".equals(key)) {
            int[] n = parseInts(v, 1, " ,");
            if (n == null) {
                return null;
            }
            // CSS order: top, right, bottom, left; missing sides repeat the opposite one
            int top = n[0];
            // For example "4 8" gives top 4, right 8, bottom 4, left 8, and "4 8 2" gives bottom 2
            // with left still copied from right.
            int right = n.length > 1 ? n[1] : top;
            int bottom = n.length > 2 ? n[2] : top;
            int left = n.length > 3 ? n[3] : right;
            return new Padding(top, right, bottom, left);
        } else if ("gap".equals(key)) {
            int[] n = parseInts(v, 1, " ,");
            // A single number is used for both gaps, so "3" gives Pair(3, 3).
            return n == null ? null : new Pair(n[0], n.length > 1 ? n[1] : n[0]);
        } else if ("span".equals(key)) {
            int[] n = parseInts(v, 1, " ,");
            if (n == null) {
                return null;
            }
            CellSpan span = new CellSpan();
            // Both spans are raised to at least 1, so "0 3" spans one column and three rows.
            span.width = Math.max(1, n[0]);
            span.height = Math.max(1, n.length > 1 ? n[1] : 1);
            return span;
        } else if ("weight".equals(key)) {
            String[] t = split(v, " ,");
            // With no token the value is rejected; a missing second weight is 0.
            if (t.length < 1) {
                return null;
            }
            int wx = toFixed(t[0]);
            int wy = t.length > 1 ? toFixed(t[1]) : 0;
            // toFixed marks unreadable text with -1, so "0.5" gives Point(32768, 0) while "x" or
            // "-1" gives null.
            return (wx < 0 || wy < 0) ? null : new Point(wx, wy);
        } else if ("min-size".equals(key)) {
            int[] n = parseInts(v, 1, " ,");
            if (n == null) {
                return null;
            }
            Size size = new Size();
            size.width = n[0];
            size.height = n.length > 1 ? n[1] : 0;
            return size;
        } else if ("font-face".equals(key)) {
            return toConstant(v, new String[] { "system", "monospace", "proportional" },
                    new int[] { Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL });
        } else if ("font-style".equals(key)) {
            // Styles may be separated by spaces, commas or bars and are ORed together, so
            // "bold|italic" gives both bits; one unknown word rejects the whole value.
            String[] t = split(v, " ,|");
            int style = 0;
            for (int i = 0; i < t.length; i++) {
                Integer bit = (Integer) toConstant(t[i], new String[] { "plain", "bold", "italic", "underlined" },
                        new int[] { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED });
                if (bit == null) {
                    return null;
                }
                style |= bit.intValue();
            }
            return new Integer(style);
        } else if ("font-size".equals(key)) {
            return toConstant(v, new String[] { "small", "medium", "large" },
                    new int[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE });
        } else if ("color".equals(key) || "background".equals(key) || "border-color".equals(key)
                || "shadow-color".equals(key)) {
            return toColor(v);
        } else if ("decoration".equals(key)) {
            String[] t = split(v, " ");
            // Exactly three space-separated tokens are needed and the middle one must be a color;
            // its int value is passed on.
            Color color = t.length == 3 ? toColor(t[1]) : null;
            return color == null ? null : new Decoration(t[0], color.getValue(), t[2]);
        } else if ("focusable".equals(key)) {
            return com.qualatec.j2me.mbook.StringUtil.toObject(com.qualatec.j2me.mbook.StringUtil.toBoolean(v));
        }
        // Other keys get the original text, not the trimmed one.
        return value;
    }

    /**
     * "align", "table", "grid(columns, rows)" or "flow(horizontal, alignment)"; the "layout"
     * suffix is optional (gridlayout(2,2)).
     */
    private static Layout toLayout(String v) {
        String name = v;
        // With no parentheses the whole text is the name and there are no arguments; "grid(2, 3)"
        // gives name "grid" and arguments "2" and "3".
        String[] args = new String[0];
        int open = v.indexOf('(');
        if (open >= 0) {
            name = v.substring(0, open).trim();
            int close = v.lastIndexOf(')');
            // Without a closing parenthesis after the opening one, the arguments run to the end of
            // the text.
            args = split(v.substring(open + 1, close > open ? close : v.length()), " ,");
        }
        if (name.endsWith("layout")) {
            // Six characters are the length of "layout", so "gridlayout" becomes "grid"; a bare
            // "layout" becomes empty and matches nothing.
            name = name.substring(0, name.length() - 6);
        }
        if ("align".equals(name)) {
            return AlignLayout.INSTANCE;
        } else if ("table".equals(name)) {
            return TableLayout.INSTANCE;
        } else if ("grid".equals(name)) {
            // Only exactly two integer arguments build a new grid, each raised to at least 1;
            // anything else gives the shared GridLayout.instance.
            int[] n = args.length == 2 ? parseInts(args[0] + "," + args[1], 2, ",") : null;
            return n == null ? GridLayout.instance : new GridLayout(Math.max(1, n[0]), Math.max(1, n[1]));
        } else if ("flow".equals(name)) {
            boolean horizontal = args.length > 0 && com.qualatec.j2me.mbook.StringUtil.toBoolean(args[0]);
            Alignment align = args.length > 1 ? toAlignment(args[1]) : null;
            // The first argument is read as a boolean; a missing or unknown alignment falls back
            // to TOP_LEFT.
            return new FlowLayout(horizontal, align != null ? align : Alignment.TOP_LEFT);
        }
        return null;
    }

    /**
     * A flag number 0..4, or "[alignment] [x y] [width height]" where a size is pixels, a
     * percentage of the area, "fill" (the whole area) or -1 (size to content).
     */
    private static LayoutData toLayoutData(String v) {
        String[] t = split(v, " ,");
        // A lone digit returns the shared Flag constant, which ScrollLayout tests by identity
        // (data == Flag.TWO), so a new object here would not be recognized.
        if (t.length == 1 && t[0].length() == 1 && t[0].charAt(0) >= '0' && t[0].charAt(0) <= '4') {
            Flag[] flags = { Flag.ZERO, Flag.ONE, Flag.TWO, Flag.THREE, Flag.FOUR };
            return flags[t[0].charAt(0) - '0'];
        }
        int i = 0;
        // The alignment token is optional; whatever follows must be nothing, a size, or a position
        // and a size.
        Alignment align = t.length > 0 ? toAlignment(t[0]) : null;
        if (align != null) {
            i++;
        }
        int rest = t.length - i;
        if (rest != 0 && rest != 2 && rest != 4) {
            return null;
        }
        // A LayoutModel with only an alignment keeps whatever position and size its constructor
        // sets.
        LayoutModel model = new LayoutModel(align);
        if (rest == 4) {
            // Positions are plain ints, unlike sizes: "center 10 20 50% fill" gives x 10, y 20,
            // width 32768 (half of UNIT) and height UNIT.
            int[] xy = parseInts(t[i] + "," + t[i + 1], 2, ",");
            if (xy == null) {
                return null;
            }
            model.x = xy[0];
            model.y = xy[1];
            i += 2;
        }
        if (rest >= 2) {
            model.width = toExtent(t[i]);
            model.height = toExtent(t[i + 1]);
            // Integer.MIN_VALUE is toExtent's marker for text that is not a number.
            if (model.width == Integer.MIN_VALUE || model.height == Integer.MIN_VALUE) {
                return null;
            }
        }
        return model;
    }

    private static int toExtent(String s) {
        if ("fill".equals(s)) {
            return LayoutUnits.UNIT;
        }
        try {
            if (s.endsWith("%")) {
                // A percentage is scaled down from an integer: "50%" gives fromInt(50) = 3276800,
                // then / 100 = 32768, which is half of UNIT.
                return LayoutUnits.fromInt(Integer.parseInt(s.substring(0, s.length() - 1).trim())) / 100;
            }
            int n = Integer.parseInt(s);
            // Any negative pixel count becomes -1 (size to content), so "-5" gives -1 and "100"
            // gives 6553600.
            return n < 0 ? -1 : LayoutUnits.fromInt(n);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static Alignment toAlignment(String v) {
        // Matching ignores case and treats underscores as dashes, so "Bottom_Right" finds
        // bottom-right; "middle" is another word for center.
        String s = v.toLowerCase().replace('_', '-');
        if ("middle".equals(s)) {
            s = "center";
        }
        for (int i = 0; i < ALIGN_NAMES.length; i++) {
            if (ALIGN_NAMES[i].equals(s)) {
                return ALIGNS[i];
            }
        }
        return null;
    }

    /**
     * "#rrggbb", "#rgb", "0xrrggbb", "rrggbb" or red, green, blue, black, white.
     */
    private static Color toColor(String v) {
        String s = v.toLowerCase();
        String[] names = { "red", "green", "blue", "black", "white" };
        Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(s)) {
                return colors[i];
            }
        }
        // Named colors are checked first; after that, one "#" or "0x" prefix is dropped.
        if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (s.startsWith("0x")) {
            s = s.substring(2);
        }
        if (s.length() == 3) {
            // Three digits are doubled one by one, so "f0a" becomes "ff00aa".
            s = new StringBuffer().append(s.charAt(0)).append(s.charAt(0)).append(s.charAt(1))
                    .append(s.charAt(1)).append(s.charAt(2)).append(s.charAt(2)).toString();
        }
        if (s.length() != 6) {
            return null;
        }
        try {
            return new Color(Integer.parseInt(s, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer toConstant(String v, String[] names, int[] values) {
        for (int i = 0; i < names.length; i++) {
            // Names match ignoring case; otherwise a plain integer is taken as the raw constant,
            // so font-size "8" gives 8.
            if (names[i].equalsIgnoreCase(v)) {
                return new Integer(values[i]);
            }
        }
        try {
            return new Integer(Integer.parseInt(v));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A decimal such as "1", "0.5" or ".25" as a fixed-point value; -1 when it cannot be read.
     */
    private static int toFixed(String s) {
        int dot = s.indexOf('.');
        try {
            // A leading dot means a zero whole part: ".25" gives (25 << 16) / 100 = 16384, and
            // "1.5" gives 65536 + 32768 = 98304.
            int whole = dot == 0 ? 0 : Integer.parseInt(dot < 0 ? s : s.substring(0, dot));
            int value = LayoutUnits.fromInt(whole);
            // A trailing dot such as "1." adds no fraction.
            if (dot >= 0 && dot + 1 < s.length()) {
                String digits = s.substring(dot + 1);
                int fraction = Integer.parseInt(digits);
                int scale = 1;
                for (int i = 0; i < digits.length(); i++) {
                    scale *= 10;
                }
                value += (int) (((long) fraction << 16) / scale);
            }
            // Only the sign of the whole part is checked for the -1 result.
            return whole < 0 ? -1 : value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String[] split(String s, String delimiters) {
        Tokenizer tokens = new Tokenizer(s, delimiters);
        Vector parts = new Vector();
        while (tokens.hasMoreTokens()) {
            parts.addElement(tokens.nextToken().trim());
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * Reads the ints separated by any of the delimiters; null when there are fewer than
     * minCount or one is not an int.
     */
    public static int[] parseInts(String s, int minCount, String delimiters) {
        if (s == null) {
            return null;
        }
        String[] parts = split(s, delimiters);
        if (parts.length < minCount) {
            return null;
        }
        // The array holds every token, not only minCount, so callers may read optional extra
        // numbers.
        int[] out = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                out[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }
}
