/*
 * Tests the widget core without a running canvas. Layouts are checked by building a sized panel
 * with a layout attribute and children with min-sizes, calling validate and reading back bounds.
 * Focus and soft keys go through a FocusManager. Style rules come from a CSS file loaded through
 * AppRuntime. Value conversion, XML parsing, clipping, selector equality and filtered iteration
 * are called directly. The emulator is booted once, and styles are cleared before each test so
 * rules loaded by one test cannot reach another.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.qualatec.j2me.mbook.XmlParser;

/** The layout, focus, style and parsing rules of the widget core, and its mended slips. */
public class CoreRulesTest {

    @BeforeClass
    public static void boot() {
        MidpTestSupport.boot();
    }

    @Before
    public void noStyles() {
        AppRuntime.clearStyles();
    }

    /**
     * A panel with explicit bounds, so validate lays its children out in a known area.
     */
    private static Widget box(String layout, int width, int height) {
        Widget w = new Widget("panel");
        w.setAttribute("layout", layout);
        w.setBounds(0, 0, width, height);
        return w;
    }

    /**
     * min-size is "width height"; a layout-data size of -1 falls back to it.
     */
    private static Widget item(Widget parent, String id, String minSize) {
        Widget w = new BaseElement("item");
        w.setAttribute("id", id);
        w.setAttribute("min-size", minSize);
        parent.addChild(w);
        return w;
    }

    @Test
    public void alignLayoutSizesFractionsAbsoluteAndContent() {
        Widget p = box("align", 200, 100);
        p.setAttribute("padding", "10");
        Widget half = item(p, "half", "5 5");
        // Padding 10 leaves a 180 by 80 content area; half is 90 wide and 20 high, so its y is 10
        // + (80 - 20) / 2 = 40.
        half.setAttribute("layout-data", "center 50% 20");
        Widget corner = item(p, "corner", "30 10");
        // -1 -1 takes the min-size 30 by 10, so the box lands at x = 10 + 180 - 30 = 160 and y =
        // 10 + 80 - 10 = 80.
        corner.setAttribute("layout-data", "bottom-right -1 -1");
        p.validate();
        // 50% of the 180 wide content area, centred: 10 + (180 - 90) / 2
        assertEquals(55, half.getX());
        assertEquals(40, half.getY());
        assertEquals(90, half.getWidth());
        assertEquals(20, half.getHeight());
        assertEquals(160, corner.getX());
        assertEquals(80, corner.getY());
        // measure: the largest child plus padding
        assertEquals(40, p.measure(200).height);
    }

    @Test
    public void gridSkipsHiddenChildrenAndSpacesCells() {
        Widget p = box("grid(3, 1)", 100, 20);
        p.setAttribute("gap", "4");
        item(p, "a", "1 1");
        item(p, "b", "1 1").setVisible(false);
        Widget c = item(p, "c", "1 1");
        p.validate();
        // (100 - 2 * 4) / 3 = 30; c takes the second cell
        assertEquals(34, c.getX());
        assertEquals(30, c.getWidth());
        assertEquals(20, c.getHeight());
    }

    @Test
    public void tableRowSpanThenLaterColumnsStayInBounds() {
        Widget p = box("table", 100, 100);
        Widget a = item(p, "a", "10 10");
        // a spans one column and two rows, so column 0 stays taken in the row after the break.
        a.setAttribute("span", "1 2");
        item(p, "b", "10 10");
        Widget brk = new Widget("break");
        p.addChild(brk);
        Widget c = item(p, "c", "10 10");
        Widget d = item(p, "d", "15 10");
        p.validate();
        // c skips the spanned column 0, d goes to column 2, beyond the span array
        assertEquals(10, c.getX());
        assertEquals(10, c.getY());
        assertEquals(20, d.getX());
        assertEquals(15, d.getWidth());
    }

    @Test
    public void registeredItemsGetKeysAsTypeThenCode() {
        // seen keeps only the most recent call the sink got, which must be type 11 with the
        // unchanged code 16.
        final int[] seen = new int[2];
        Widget root = new Widget();
        Widget sink = new Widget() {
            public boolean handleKey(byte type, int keyCode) {
                seen[0] = type;
                seen[1] = keyCode;
                return type == 11;
            }
        };
        FocusManager fm = new FocusManager(root, false);
        fm.addItem(sink);
        assertTrue(fm.handleKey((byte) 10, 16));
        assertEquals(11, seen[0]);
        assertEquals(16, seen[1]);
    }

    @Test
    public void focusMovesOutWithEventsAndLoopsWhenAsked() {
        Widget root = box("grid(1, 2)", 50, 40);
        final StringBuffer log = new StringBuffer();
        Widget a = new BaseElement() {
            protected void onFocusLost(Widget w) {
                log.append("a31 ");
            }
        };
        Widget b = new BaseElement() {
            protected void onFocusGained(Widget w) {
                log.append("b30 ");
            }
        };
        root.addChild(a);
        root.addChild(b);
        root.validate();
        // The true argument turns on looping; key code 2 moves the focus down.
        FocusManager fm = new FocusManager(root, true);
        fm.setFocus(a);
        fm.handleKey((byte) 10, 2);
        assertSame(b, fm.getFocusedItem());
        // The old item hears its loss before the new item hears its gain.
        assertEquals("a31 b30 ", log.toString());
        // looping: down from the last goes back to the first
        fm.handleKey((byte) 10, 2);
        assertSame(a, fm.getFocusedItem());
    }

    @Test
    public void softKeysReachTheScreensItems() {
        final StringBuffer log = new StringBuffer();
        Context screen = new Context() {
            protected boolean onSelect(MenuScreen item, boolean start, boolean own) {
                log.append(start ? "start " : "end ").append(own).append(' ');
                return true;
            }
        };
        screen.setAttribute("left", "OK");
        screen.setAttribute("right", "Back");
        Desktop desktop = new Desktop();
        desktop.setBounds(0, 0, 100, 100);
        desktop.setScreen(screen);
        desktop.validate();
        FocusManager fm = desktop.getFocusManager();
        // Codes 32 and 64 reach the start and end soft items, and onSelect sees start first and
        // then end, both with own true.
        assertTrue(fm.handleKey((byte) 10, 32));
        assertTrue(fm.handleKey((byte) 10, 64));
        assertEquals("start true end true ", log.toString());
        // the start item keeps to the left, the end item to the right
        assertEquals(0, Context.getStartItem(screen).getX());
        assertEquals(100, Context.getEndItem(screen).getX() + Context.getEndItem(screen).getWidth());
    }

    @Test
    public void styleRulesBySpecificityOwnValueAndInheritance() {
        // Maps the tag names to widget classes so the type selectors in the CSS file can match
        // them.
        Config.getWidgetTable().put("panel", "unnamed.Widget");
        Config.getWidgetTable().put("item", "unnamed.BaseElement");
        AppRuntime.loadStyle("/css/corerules.css");
        Widget root = new Widget("panel");
        root.setAttribute("class", "box");
        Widget child = new BaseElement("item");
        child.setAttribute("id", "one");
        child.setAttribute("class", "hot");
        root.addChild(child);
        Widget other = new BaseElement("item");
        root.addChild(other);
        // #one beats .hot beats item, whatever the order in the file
        assertEquals(0x0000ff, ((Color) child.findAttribute("color", false)).getValue());
        // ".box item" matches the descendant only
        assertEquals(new Padding(3, 3, 3, 3).top, ((Padding) other.findAttribute("padding", false)).top);
        assertNull(root.findAttribute("padding", false));
        // inherit walks up the parents
        assertNull(other.findAttribute("gap", false));
        assertEquals(7, ((Pair) other.findAttribute("gap", true)).first);
        // the widget's own value wins over every rule
        child.setAttribute("color", "#010203");
        assertEquals(0x010203, ((Color) child.findAttribute("color", false)).getValue());
        // :focus applies while focused
        assertNull(other.findAttribute("background", false));
        // Event 30 puts the widget in the focused state, so the :focus rule applies.
        other.handleEvent((byte) 30);
        assertEquals(0xffff00, ((Color) other.findAttribute("background", false)).getValue());
        // Removing the file drops its rules, and the focus background goes with them.
        AppRuntime.removeStyle("/css/corerules.css");
        assertNull(other.findAttribute("background", false));
    }

    @Test
    public void splashConvertsStyleValues() {
        StyleConverter s = new StyleConverter();
        Padding p = (Padding) s.convert("padding", "1 2 3 4");
        assertEquals(1, p.top);
        assertEquals(2, p.right);
        assertEquals(3, p.bottom);
        assertEquals(4, p.left);
        // Two values give vertical then horizontal, so bottom repeats 5 and left repeats 6.
        p = (Padding) s.convert("margin", "5 6");
        assertEquals(5, p.bottom);
        assertEquals(6, p.left);
        // Each of the three short hex digits is doubled, giving 0xaabbcc; the five-digit form
        // below converts to null.
        assertEquals(0xaabbcc, ((Color) s.convert("color", "#abc")).getValue());
        assertSame(Color.RED, s.convert("background", "red"));
        assertNull(s.convert("color", "#12345"));
        assertTrue(s.convert("layout", "gridlayout(2,3)") instanceof GridLayout);
        assertSame(TableLayout.INSTANCE, s.convert("layout", "table"));
        assertSame(Flag.TWO, s.convert("layout-data", "2"));
        // The leading number pair gives x 1 and y 2; fill makes the width a whole UNIT and 25%
        // makes the height UNIT / 4.
        LayoutModel m = (LayoutModel) s.convert("layout-data", "bottom-right 1 2 fill 25%");
        assertSame(Alignment.BOTTOM_RIGHT, m.alignment);
        assertEquals(2, m.y);
        assertEquals(LayoutUnits.UNIT, m.width);
        assertEquals(LayoutUnits.UNIT / 4, m.height);
        // All three styles together set the three low bits, 3 | 4 = 7.
        assertEquals(3 | 4, ((Integer) s.convert("font-style", "bold italic underlined")).intValue() & 7);
        // parseInts returns null for a value that is not a number or for fewer values than the
        // count asked for, and trims the spaces around each value.
        assertNull(StyleConverter.parseInts("1,x", 1, ","));
        assertNull(StyleConverter.parseInts("1", 2, ","));
        assertEquals(3, StyleConverter.parseInts(" 1, 2 ,3", 1, ",")[2]);
    }

    @Test
    public void xmlParserReportsTagsTextAndEntities() throws IOException {
        final StringBuffer log = new StringBuffer();
        String xml = "<?xml version=\"1.0\"?><!-- c --><a x=\"1 &lt; 2\" y='q'>t &amp; u"
                + "<b/><![CDATA[<raw>]]></a>";
        XmlParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8", new XmlHandler() {
            public void startElement(String tag, Hashtable attrs) {
                log.append("<").append(tag).append(attrs.get("x") == null ? "" : " x=" + attrs.get("x"))
                        .append(attrs.get("y") == null ? "" : " y=" + attrs.get("y")).append(">");
            }

            public void endElement(String tag) {
                log.append("</").append(tag).append(">");
            }

            public void characters(String text, boolean cdata) {
                log.append("[").append(text).append(cdata ? "!" : "").append("]");
            }

            public void endDocument() {
                log.append(".");
            }
        });
        // The declaration and comment give no events, entities are decoded in both attributes and
        // text, the empty b tag gives a start and an end, CDATA arrives raw with its flag set, and
        // endDocument comes last.
        assertEquals("<a x=1 < 2 y=q>[t & u]<b></b>[<raw>!]</a>.", log.toString());
        try {
            // An unquoted attribute value must fail with an IOException; the handler passed here
            // is null.
            XmlParser.parse(new ByteArrayInputStream("<a b=1/>".getBytes()), "UTF-8", null);
            fail("unquoted value");
        } catch (IOException expected) {
        }
    }

    @Test
    public void setClipTellsWhetherTheClipIsEmpty() {
        GraphicsPainter g = new GraphicsPainter(Image.createImage(10, 10).getGraphics());
        // setClip returns true only while the clip has area; a zero width or a negative height
        // gives false.
        assertTrue(g.setClip(0, 0, 5, 5));
        assertTrue(!g.setClip(0, 0, 0, 5));
        assertTrue(!g.setClip(2, 2, 4, -1));
    }

    @Test
    public void equalSelectorsFindOneHashtableEntry() {
        Hashtable rules = new Hashtable();
        // A second Selector built from the same text must find the stored entry, so Selector
        // equality and hashing follow the selector text.
        rules.put(new Selector("text:focus"), "rule");
        assertEquals("rule", rules.get(new Selector("text:focus")));
    }

    @Test
    public void filteredIteratorUsesTheFilterWeight() {
        NodeList list = new NodeList();
        final TreeNode keep = new TreeNode();
        list.append(new TreeNode());
        list.append(keep);
        // Nodes weighted 0 are skipped, so only keep is returned.
        FilteredIterator it = list.filteredIterator(new NodeFilter() {
            public int getWeight(Node node) {
                return node == keep ? 1 : 0;
            }
        });
        assertTrue(it.hasNext());
        assertSame(keep, it.next());
        assertTrue(!it.hasNext());
    }
}
