package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The widget core's jobs: a screen from XML and CSS laid out by AlignLayout, GridLayout and
 * TableLayout with the stylesheet's values; arrow keys move the focus; a pointer press focuses
 * the widget under it and a press on empty space changes nothing.
 */
public class CoreScreenTest {

    private Desktop desktop;
    private Context screen;

    @BeforeClass
    public static void boot() {
        MidpTestSupport.boot();
        // Tag names from the XML are mapped to widget classes before any screen is created.
        Config.getWidgetTable().put("screen", "unnamed.Context");
        Config.getWidgetTable().put("panel", "unnamed.Widget");
        Config.getWidgetTable().put("break", "unnamed.Widget");
        Config.getWidgetTable().put("item", "unnamed.BaseElement");
    }

    @Before
    public void open() {
        AppRuntime.clearStyles();
        AppRuntime.loadStyle("/css/coretest.css");
        Bindings data = new Bindings();
        // This value fills @{caption} in t3's text.
        data.put("caption", "Hello");
        screen = AppRuntime.createContext("coretest", data);
        desktop = new Desktop();
        desktop.setBounds(0, 0, 240, 320);
        desktop.setScreen(screen);
        desktop.validate();
    }

    private Widget w(String id) {
        return desktop.findWidget(id);
    }

    private static void assertBounds(Widget w, int x, int y, int width, int height) {
        assertEquals(w.getId() + " x", x, w.getX());
        assertEquals(w.getId() + " y", y, w.getY());
        assertEquals(w.getId() + " width", width, w.getWidth());
        assertEquals(w.getId() + " height", height, w.getHeight());
    }

    @Test
    public void screenFromXmlIsLaidOutWithTheStylesheet() {
        assertSame(screen, desktop.getScreen());
        assertBounds(screen, 0, 0, 240, 320);
        // AlignLayout: screen padding 4; the bar fills the width, 30 high; ok aligned right and
        // centred vertically inside the bar's padding 2
        assertBounds(w("bar"), 4, 4, 232, 30);
        assertBounds(w("ok"), 210, 10, 20, 10);
        // GridLayout 2 x 2, gap 4 6 in 232 x 60
        assertBounds(w("g1"), 0, 0, 114, 27);
        assertBounds(w("g2"), 118, 0, 114, 27);
        assertBounds(w("g3"), 0, 33, 114, 27);
        assertBounds(w("g4"), 118, 33, 114, 27);
        // TableLayout: t1 spans two rows, t3 starts the second row after the break and moves past
        // the span into column 1
        assertBounds(w("table"), 4, 114, 232, 42);
        // Positions are relative to the table. t1 is 30 + 2 + 10 = 42 high because it spans both
        // rows.
        assertBounds(w("t1"), 0, 0, 20, 42);
        assertBounds(w("t2"), 22, 0, 20, 30);
        assertBounds(w("t3"), 22, 32, 20, 10);
        // colours and fonts: own rule, inherited from the screen; @{caption} from the data node
        assertEquals(0xc0c0c0, ((Color) w("bar").findAttribute("background", false)).getValue());
        assertEquals(0x102030, ((BaseElement) w("g1")).getColor().getValue());
        assertEquals(new Integer(Font.SIZE_LARGE), w("t2").findAttribute("font-size", true));
        assertNull(w("t2").findAttribute("font-size", false));
        assertEquals("Hello", w("t3").getAttribute("text"));
        // painted: the screen's white padding, the bar's grey inside it
        Image image = Image.createImage(240, 320);
        // The image is first filled with the default black, so white and grey pixels can only come
        // from the paint.
        image.getGraphics().fillRect(0, 0, 240, 320);
        desktop.paint(new GraphicsPainter(image.getGraphics()));
        int[] rgb = new int[1];
        // (1, 1) lies in the screen's 4-pixel padding, and (20, 20) lies inside the bar, which
        // covers 4 to 34.
        image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
        image.getRGB(rgb, 0, 1, 20, 20, 1, 1);
        assertEquals(0xc0c0c0, rgb[0] & 0xffffff);
    }

    @Test
    public void arrowKeysMoveTheFocus() {
        FocusManager fm = desktop.getFocusManager();
        // ok holds the focus as soon as the screen is shown.
        assertSame(w("ok"), fm.getFocusedItem());
        // Codes 1, 2, 4 and 8 are up, down, left and right. Type 12 moves the focus the same way
        // as 10.
        fm.handleKey((byte) 10, 2);
        assertSame(w("g2"), fm.getFocusedItem());
        fm.handleKey((byte) 10, 4);
        assertSame(w("g1"), fm.getFocusedItem());
        fm.handleKey((byte) 12, 2);
        assertSame(w("g3"), fm.getFocusedItem());
        fm.handleKey((byte) 10, 8);
        assertSame(w("g4"), fm.getFocusedItem());
        fm.handleKey((byte) 10, 1);
        assertSame(w("g2"), fm.getFocusedItem());
        assertTrue(w("g2").isFocused());
        assertTrue(!w("g4").isFocused());
    }

    @Test
    public void pointerPressFocusesTheWidgetUnderIt() {
        FocusManager fm = desktop.getFocusManager();
        // t3 lies at (4 + 22, 114 + 32) on the desktop
        assertTrue(fm.dispatchPointer((byte) 20, 30, 150));
        assertSame(w("t3"), fm.getFocusedItem());
        assertTrue(w("t3").isFocused());
        assertTrue(!w("ok").isFocused());
        // inside the table but on no cell: nothing changes
        fm.dispatchPointer((byte) 20, 200, 150);
        assertSame(w("t3"), fm.getFocusedItem());
        assertTrue(w("t3").isFocused());
    }
}
