/*
 * Shows small XML screens on one GameCanvas desktop shared by every test in the class and drives
 * them the way the app does. Keys and pointer events go to the desktop's FocusManager, and every
 * call that touches widgets runs inside a task on the Scheduler's frame worker while the test
 * thread waits. Actions reach a frame whose ScriptInvoker only records each call as text in
 * messages, so a test checks which actions fired and in what order. Other checks read widget state
 * or count pixels in a painted copy of the desktop. clear closes popups and empties messages but
 * does not reset the screen; each test shows or activates its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The widgets as a screen declared in XML shows them on the launched desktop: keys and pointer
 * events go through the desktop's FocusManager on the frame worker, as CanvasTicker feeds
 * them; actions arrive at a frame as FrameDispatcher messages.
 */
public class WidgetsTest {

    /**
     * One canvas for the whole class, made in launch; anything a test leaves behind is seen by the
     * next, except what clear resets.
     */
    private static GameCanvas canvas;
    /** The messages the frames got: "name" or "name(arg,arg)". */
    private static final Vector messages = new Vector();

    @BeforeClass
    public static void launch() {
        final MIDlet midlet = MidpTestSupport.boot();
        Config.loadConfig();
        // A stub host: only the midlet, the loading colours and message are given; start, exit and
        // toggle do nothing.
        canvas = new GameCanvas(new MidletHost() {
            public MIDlet getMidlet() {
                return midlet;
            }

            public int getLoadingBackgroundColor() {
                return 0xFFFFFF;
            }

            public int getLoadingMessageColor() {
                return 0;
            }

            public String getLoadingMessage() {
                return "";
            }

            public String getLoadingImage() {
                return null;
            }

            public void onStart() {
            }

            public void exit() {
            }

            public void toggleCanvasEnabled() {
            }
        }, true);
        AppRuntime.launch(javax.microedition.lcdui.Display.getDisplay(midlet), canvas, new StyleConverter());
        // No widget work starts until the canvas reports its worker running.
        assertTrue(MidpTestSupport.waitFor(() -> GameCanvas.isRunning(canvas), 5000));
        onFrame(() -> {
            AppRuntime.loadStyle("/css/style.css");
            // This frame receives every action the screens send; returning true reports each one
            // as handled.
            AppRuntime.getRunner().addFrame(new ScriptInvoker() {
                public boolean invoke(Object name, Object[] args) {
                    StringBuffer b = new StringBuffer(name.toString());
                    for (int i = 0; args != null && i < args.length; i++) {
                        // Builds name(a,b): a ( before the first argument, a comma before each
                        // later one and ) after the last; with null or no arguments only the name
                        // is kept, as in pickOne.
                        b.append(i == 0 ? "(" : ",").append(args[i]).append(i == args.length - 1 ? ")" : "");
                    }
                    messages.addElement(b.toString());
                    return true;
                }

                public void start() {
                }

                public void stop() {
                }
            });
        });
    }

    @Before
    public void clear() {
        // The previous test's popups are closed on the frame worker before messages is cleared, so
        // any action sent while closing is not counted.
        onFrame(() -> desktop().closePopups(true));
        messages.removeAllElements();
    }

    // ---- helpers: everything that touches widgets runs on the frame worker ----

    private static void onFrame(final Runnable r) {
        final boolean[] done = { false };
        final Throwable[] error = { null };
        // Returning true drops the task after one run; the catch records a failure instead of
        // letting it reach the scheduler's error handling.
        Scheduler.INSTANCE.schedule(new Activatable() {
            public boolean isActive() {
                try {
                    r.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                done[0] = true;
                return true;
            }
        });
        assertTrue("frame ran", MidpTestSupport.waitFor(() -> done[0], 5000));
        if (error[0] != null) {
            // The failure is thrown again on the test thread, where JUnit reports it.
            throw new AssertionError(error[0]);
        }
    }

    private static Desktop desktop() {
        return GameCanvas.getDesktop(canvas);
    }

    private static Context show(final String content) {
        final Context[] screen = new Context[1];
        onFrame(() -> {
            try {
                // The content is wrapped in a screen element and parsed; activate makes it the
                // desktop's screen and validate lays it out, so sizes and positions are ready when
                // onFrame returns.
                screen[0] = (Context) AppRuntime.parse(new ByteArrayInputStream(
                        ("<screen>" + content + "</screen>").getBytes("UTF-8")), null);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            screen[0].activate();
            desktop().validate();
        });
        // screen[0] is set inside the frame task, and onFrame has waited for it.
        return screen[0];
    }

    private static void key(final int code) {
        onFrame(() -> {
            // Every key goes in as event 10 with the given code and is followed by validate, so
            // layout changes from the key are done before the test looks.
            desktop().getFocusManager().handleKey((byte) 10, code);
            desktop().validate();
        });
    }

    private static void pointer(final int type, final int x, final int y) {
        onFrame(() -> {
            desktop().getFocusManager().dispatchPointer((byte) type, x, y);
            desktop().validate();
        });
    }

    private static Widget find(String id) {
        return desktop().findWidget(id);
    }

    /** The desktop painted into an image: pixels, row by row. */
    private static int[] paint() {
        // Width and height are read before the frame; the buffer is row-major with that width as
        // its stride, the layout count expects.
        final int w = desktop().getWidth();
        final int h = desktop().getHeight();
        final int[] pixels = new int[w * h];
        onFrame(() -> {
            Image image = Image.createImage(w, h);
            desktop().validate();
            // validate first, so any change since the last layout is painted.
            desktop().paint(new GraphicsPainter(image.getGraphics()));
            image.getRGB(pixels, 0, w, 0, 0, w, h);
        });
        return pixels;
    }

    private static int count(int[] pixels, int x, int y, int w, int h, int rgb) {
        int n = 0;
        // The row stride is the desktop width, the same scanlength paint gives getRGB, so pixel
        // (i, j) is pixels[j * width + i].
        int width = desktop().getWidth();
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // Alpha is masked off so rgb is compared as a plain 24-bit colour.
                if ((pixels[j * width + i] & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---- one test a job ----

    @Test
    public void textDrawsItsGradientAtItsAlignedPlace() {
        show("<text id='t' text='Hello' align='center' shadow-color='#ff0000' layout-data='0 0 160 30'/>");
        TextItem text = (TextItem) find("t");
        // Centring in the 160-wide box moves Hello right of x 20.
        assertTrue("centred", text.textX > 20);
        int[] pixels = paint();
        int red = 0;
        int width = desktop().getWidth();
        for (int j = 0; j < 30; j++) {
            for (int i = 0; i < 160; i++) {
                int p = pixels[j * width + i] & 0xFFFFFF;
                // Counts the pixels other than white whose green and blue are zero, which takes in
                // the red shadow and any black text pixel; more than 20 show the gradient text was
                // drawn.
                if (p != 0xFFFFFF && (p & 0xFFFF) == 0) {
                    red++;
                }
            }
        }
        assertTrue("gradient text shows: " + red, red > 20);
    }

    @Test
    public void underlineIsAHorizontalLineUnderTheText() {
        show("<text id='u' text='ooooo' font-style='underlined' layout-data='0 0 160 30'/>");
        TextItem text = (TextItem) find("u");
        FontWrapper font = text.getFont();
        int[] pixels = paint();
        int textWidth = font.getStringWidth("ooooo");
        // The underline row is the last row of the font height, counted from textY.
        int bottom = text.textY + font.getHeight() - 1;
        // One pixel along the text width may be missing.
        assertTrue(count(pixels, text.textX, bottom, textWidth, 1, 0) >= textWidth - 1);
        // Fewer than half the rows black in the left column rule out a vertical line in place of
        // the underline.
        assertTrue("no vertical line at the left edge",
                count(pixels, text.textX, text.textY, 1, text.textHeight, 0) < text.textHeight / 2);
    }

    @Test
    public void aFocusedTextTooWideScrollsAndComesBackWhenFocusLeaves() throws Exception {
        show("<text id='m' focusable='true' text='a line far too long for its box' layout-data='0 0 40 20'/>");
        final TextItem text = (TextItem) find("m");
        onFrame(() -> desktop().getFocusManager().setFocus(null)); // the screen focused it first
        final int start = text.textX;
        onFrame(() -> desktop().getFocusManager().setFocus(text));
        // The text moves on later frames while focused, so the test polls instead of checking
        // once.
        assertTrue(MidpTestSupport.waitFor(() -> text.textX != start, 2000));
        onFrame(() -> desktop().getFocusManager().setFocus(null));
        // Taking focus away puts textX back within that same frame task.
        assertEquals(start, text.textX);
    }

    @Test
    public void textAreaWrapsWordsBreaksLinesAndStylesMarkup() {
        // The \\n in the Java literal puts a backslash and an n in the attribute, which the area
        // treats as a line break, as the first and last lines checked below show.
        show("<textarea id='a' text='one two three\\nfour' layout-data='0 0 fill -1'/>"
                + "<textarea id='s' styled='true' text='plain &lt;b&gt;bold&lt;/b&gt;' layout-data='0 100 fill -1'/>"
                + "<textarea id='f' text='fixed' layout-data='0 150 100 40'/>");
        Widget area = find("a");
        assertEquals("one two three", ((TextItem) area.getFirstChild()).getText());
        assertEquals("four", ((TextItem) area.getLastChild()).getText());
        Widget styled = find("s");
        // The markup splits the styled text into two runs: plain, then bold.
        assertEquals(2, styled.getChildCount());
        assertFalse(((TextItem) styled.getFirstChild()).getFont().getFont().isBold());
        assertEquals("bold", ((TextItem) styled.getLastChild()).getText());
        assertTrue(((TextItem) styled.getLastChild()).getFont().getFont().isBold());
        assertEquals("a fixed size is wrapped too", 1, find("f").getChildCount());
    }

    @Test
    public void aButtonRunsItsActionOnFireAndOnATap() {
        show("<button id='b' onaction='hello(1, two)' layout-data='10 10 80 30'><text text='Go'/></button>");
        // activate gives the button focus, so key 16 goes to it.
        assertSame(find("b"), desktop().getFocusManager().getFocusedItem());
        key(16);
        // Spaces around the arguments are dropped: hello(1, two) arrives as hello(1,two).
        assertEquals("[hello(1,two)]", messages.toString());
        // The pair 20 and 21 at (30, 20), inside the button's box from 10 to 90 across and 10 to
        // 40 down, must send the action a second time.
        pointer(20, 30, 20);
        pointer(21, 30, 20); // on the text of the button
        assertEquals(2, messages.size());
    }

    @Test
    public void aSoftKeyOpensItsMenuAndAnItemRunsItsActionAndClosesIt() {
        show("<menu id='menu'><text text='Options'/><menupopup>"
                + "<menuitem id='one' onaction='pickOne'><text text='One'/></menuitem>"
                + "<menuitem onaction='pickTwo'><text text='Two'/></menuitem></menupopup></menu>");
        // Key 32 on a screen with a menu opens its popup.
        key(32);
        Widget popup = desktop().getActivePopup();
        assertTrue(popup instanceof PopupMenu);
        // Key 2 moves focus onto the first item, one.
        key(2);
        assertSame(find("one"), desktop().getFocusManager().getFocusedItem());
        key(16);
        // Key 16 runs pickOne, and the menu then closes.
        assertEquals("[pickOne]", messages.toString());
        assertNull(desktop().getActivePopup());
        // Closing also unlinks the popup from the widget tree.
        assertNull("the hidden popup left the screen", popup.parent);
    }

    @Test
    public void theRightSoftKeyClosesAnOpenMenu() {
        show("<menu><text text='Options'/><menupopup><menuitem onaction='x'><text text='X'/></menuitem>"
                + "</menupopup></menu>");
        key(32);
        assertNotNull(desktop().getActivePopup());
        // Key 64 closes the menu without running any item, so no message arrives.
        key(64);
        assertNull(desktop().getActivePopup());
        assertEquals(0, messages.size());
    }

    @Test
    public void aChoiceOpensItsListAndShowsThePickedValue() {
        Context screen = show("<choice id='c'><radiobutton value='Apple'/><radiobutton id='pear' value='Pear'/></choice>");
        ChoiceDialog choice = (ChoiceDialog) find("c");
        Widget container = choice.findWidget("choicecontainer");
        // Before a pick, the container shows the PLEASE_SELECT string from the app's resources.
        assertEquals(AppRuntime.getString("PLEASE_SELECT"), ((TextItem) container.getFirstChild()).getText());
        key(16);
        // Key 16 on the choice shows its list as the desktop's screen.
        assertSame(choice.findWidget("choicescreen"), desktop().getScreen());
        key(2);
        assertSame(choice.findWidget("pear"), desktop().getFocusManager().getFocusedItem());
        key(16);
        // The pick returns to the first screen and leaves it enabled.
        assertSame(screen, desktop().getScreen());
        assertTrue(screen.enabled);
        Widget shown = container.getFirstChild();
        // The value shown is a Binding that wraps a text holding the picked value.
        assertTrue(shown instanceof Binding);
        assertEquals("Pear", ((TextItem) shown.getFirstChild()).getText());
    }

    @Test
    public void theChoiceScreensSoftKeysPickOrGoBack() {
        Context screen = show("<choice id='c'><radiobutton value='Apple'/><radiobutton value='Pear'/></choice>");
        ChoiceDialog choice = (ChoiceDialog) find("c");
        key(16);
        // 64 goes back without a pick, leaving the placeholder text in place.
        key(64);
        assertSame("back without a pick", screen, desktop().getScreen());
        assertTrue(choice.findWidget("choicecontainer").getFirstChild() instanceof TextItem);
        key(16);
        // 32 picks the focused row, here the first, Apple.
        key(32);
        assertSame(screen, desktop().getScreen());
        // After a pick the text sits one level deeper, inside the Binding, than the placeholder
        // did.
        assertEquals("Apple", ((TextItem) choice.findWidget("choicecontainer").getFirstChild().getFirstChild()).getText());
    }

    @Test
    public void aScreensSoftKeyWithoutAMenuRunsItsAction() {
        onFrame(() -> {
            // A screen with a right label and an onright action but no menu, so key 64 sends that
            // action directly.
            Context screen = new Context();
            screen.setAttribute("right", "Back");
            screen.setAttribute("onright", "goBack");
            screen.activate();
            desktop().validate();
        });
        key(64);
        assertEquals("[goBack]", messages.toString());
    }

    @Test
    public void pickingARadioButtonClearsTheOthers() {
        show("<radiogroup><radiobutton id='r1' value='1' selected='true'/><radiobutton id='r2' value='2'/></radiogroup>");
        RadioButton r1 = (RadioButton) find("r1");
        RadioButton r2 = (RadioButton) find("r2");
        // Key 2 moves to r2 and the 16 that follows picks it, clearing r1.
        key(2);
        key(16);
        assertTrue(r2.isSelected());
        assertFalse(r1.isSelected());
        key(16);
        assertTrue("a press never clears a radio button", r2.isSelected());
    }

    @Test
    public void tabsSwitchPages() {
        show("<tabs><tabitem id='A' label='A' onunselect='leftA'><text id='pa' text='Page A'/></tabitem>"
                + "<tabitem id='B' label='B' onselect='showB'><text id='pb' text='Page B'/></tabitem></tabs>");
        TabPanel a = (TabPanel) find("A");
        TabPanel b = (TabPanel) find("B");
        assertTrue(a.isSelected() && a.isVisible());
        assertFalse(b.isVisible());
        assertSame(a.getButton(), desktop().getFocusManager().getFocusedItem());
        // Key 8 only moves focus to B's button; the page changes on the 16 that follows.
        key(8);
        assertSame(b.getButton(), desktop().getFocusManager().getFocusedItem());
        key(16);
        assertTrue(b.isSelected() && b.isVisible());
        assertFalse(a.isSelected() || a.isVisible());
        // A's onunselect is sent before B's onselect.
        assertEquals("[leftA, showB]", messages.toString());
    }

    @Test
    public void disablingTheSelectedTabSelectsTheNextEnabledOne() {
        show("<tabs><tabitem id='A' label='A'/><tabitem id='B' label='B' enabled='false'/>"
                + "<tabitem id='C' label='C'/></tabs>");
        final TabPanel a = (TabPanel) find("A");
        // B is disabled, so taking A out moves the selection on to C, past B.
        onFrame(() -> a.invoke("setEnabled", new Object[] { Boolean.FALSE }));
        assertTrue(((TabPanel) find("C")).isSelected());
        assertFalse(a.isSelected());
    }

    private static ScrollPane showList() {
        StringBuffer rows = new StringBuffer();
        // Twenty rows in a pane 60 high, so most rows lie below the view.
        for (int i = 0; i < 20; i++) {
            rows.append("<listitem id='row").append(i).append("'><text text='Row ").append(i).append("'/></listitem>");
        }
        show("<scrollpane id='p' layout-data='0 0 fill 60'>" + rows + "</scrollpane>");
        return (ScrollPane) find("p");
    }

    @Test
    public void aLongListScrollsWithKeys() {
        ScrollPane pane = showList();
        assertEquals(0, ScrollPane.getScrollY(pane));
        for (int i = 0; i < 10; i++) {
            key(2);
        }
        // a row out of view is first scrolled to, a quarter of the view a key
        Widget focused = desktop().getFocusManager().getFocusedItem();
        assertTrue(focused.getY() > find("row4").getY());
        // The pane has scrolled and keeps the focused row in view, and the scroll bar's thumb has
        // moved with it.
        assertTrue(ScrollPane.getScrollY(pane) > 0);
        assertTrue(pane.isChildVisible(focused));
        assertTrue("the bar follows", ((ScrollBar) pane.findWidget("scrollpanescrollbar")).getThumbPosition() > 0);
    }

    @Test
    public void aLongListScrollsByDragging() {
        ScrollPane pane = showList();
        // From y 50 to y 30 is 20 pixels, so the pane is expected at 40.
        pointer(20, 20, 50);
        pointer(22, 20, 30);
        assertEquals(40, ScrollPane.getScrollY(pane)); // twice the finger's way
        for (int i = 0; i < 3; i++) {
            // Each pass goes from y 58 to y 1, 57 pixels or 114 of scroll, three times over, far
            // past the end, so the position stops at extent minus viewport.
            pointer(20, 20, 58);
            pointer(22, 20, 1);
        }
        assertEquals("stops at the end", ScrollPane.getExtentHeight(pane) - ScrollPane.getViewportHeight(pane),
                ScrollPane.getScrollY(pane));
    }

    @Test
    public void onlyRowsInTheViewportAreVisible() {
        ScrollPane pane = showList();
        assertTrue(pane.isChildVisible(find("row0")));
        // row0 sits at the top of the 60-high viewport, while row15 lies below it.
        assertFalse(pane.isChildVisible(find("row15")));
    }

    @Test
    public void aGaugeShowsItsValue() {
        show("<gauge id='g' color='#ff0000' layout-data='0 0 100 10'/>");
        final Gauge gauge = (Gauge) find("g");
        // The value from LayoutUnits.clamp(1, 4) is expected to fill a quarter: 25 of 100 columns
        // over 10 rows makes 250 red pixels.
        onFrame(() -> gauge.setValue(LayoutUnits.clamp(1, 4)));
        int[] pixels = paint();
        assertEquals(25 * 10, count(pixels, 0, 0, 100, 10, 0xFF0000));
        // finish fills the whole bar: 100 × 10 = 1000.
        onFrame(() -> gauge.finish());
        assertEquals(100 * 10, count(paint(), 0, 0, 100, 10, 0xFF0000));
    }

    @Test
    public void aPictureStepsItsFramesWhileItsScreenIsShown() throws Exception {
        show("<picture id='anim' src='/img/strip.png' frames='2' delay='0'/>");
        final Label label = (Label) find("anim");
        assertEquals(2, label.getPreferredSize().width);
        final int first = Label.getAnimation(label).getFrame();
        // With delay 0 the frame changes on the next ticks; the test polls until it does.
        assertTrue("frame advanced", MidpTestSupport.waitFor(() -> Label.getAnimation(label).getFrame() != first, 5000));
        // once another screen is shown, the ticker ends and the frame stays
        show("<text text='other'/>");
        // An empty task waits for one more frame to pass before the frame number is read.
        onFrame(() -> { });
        final int last = Label.getAnimation(label).getFrame();
        Thread.sleep(300);
        // 300 ms later the frame number has not moved.
        assertEquals(last, Label.getAnimation(label).getFrame());
    }

    @Test
    public void aDialogsSoftKeyRunsItsButtonsActionAndClosesIt() {
        show("");
        onFrame(() -> {
            Bindings data = new Bindings();
            data.put("ebookMsg", "Update?");
            AppRuntime.showDialog(null, -1, AppRuntime.loadWidget("/xml/msgBox.xml", data), "OK", "downClient",
                    "Exit", "exitApp", "closed");
        });
        assertEquals("Update?", ((TextItem) find("ebookMsg")).getText());
        assertTrue(desktop().getActivePopup() instanceof PopupBox);
        key(64);
        assertNull(desktop().getActivePopup());
        // Closing sends closed first, then the Exit button's exitApp.
        assertEquals("[closed, exitApp]", messages.toString());
    }

    @Test
    public void aTimedPopupClosesByItself() {
        show("");
        // The popup must be up right after the call and must close by itself within 3 seconds,
        // sending gone.
        onFrame(() -> AppRuntime.apply(200, new TextItem().setText("Saved"), "gone"));
        assertNotNull(desktop().getActivePopup());
        assertTrue(MidpTestSupport.waitFor(() -> desktop().getActivePopup() == null, 3000));
        assertEquals("[gone]", messages.toString());
    }

    @Test
    public void aPopupFromAnXmlFileClosesOnASoftKey() {
        show("");
        onFrame(() -> {
            Bindings data = new Bindings();
            data.put("ebookMsg", "The end");
            AppRuntime.openPopup("/xml/msgBox.xml", data);
        });
        assertEquals("The end", ((TextItem) find("ebookMsg")).getText());
        // Key 32 closes the popup; no action was given, so messages is not checked.
        key(32);
        assertNull(desktop().getActivePopup());
    }

    // ---- rules and slips ----

    @Test
    public void actionTextBecomesANamedCall() {
        // Name and arguments are trimmed: " open( a , b ) " gives open with the arguments a and b.
        NamedCall call = (NamedCall) ActionDispatcher.createAction(" open( a , b ) ", null);
        assertEquals("open", call.getName());
        assertEquals("b", call.getArgs()[1]);
        // A name without parentheses gives an empty argument array, not null.
        assertEquals(0, ((NamedCall) ActionDispatcher.createAction("exitApp", null)).getArgs().length);
        // Blank text makes no action at all.
        assertNull(ActionDispatcher.createAction("  ", null));
    }

    @Test
    public void textAreaSurvivesATrailingBreakAndAWidthUnderOneCharacter() {
        final TextAreaElement area = new TextAreaElement();
        onFrame(() -> {
            // Each \\n in the literal is a backslash and an n, the break the area reads; the
            // trailing one adds no empty line.
            area.setText("ab\\n\\ncd\\n");
            area.measure(200);
        });
        assertEquals(3, area.getChildCount()); // "ab", an empty line, "cd"
        assertEquals("", ((TextItem) area.getFirstChild().nextSibling).getText());
        // Width 0 is less than one character, so each character gets its own line and the empty
        // line stays: a, b, empty, c, d.
        onFrame(() -> area.measure(0));
        assertEquals(5, area.getChildCount()); // one character a line
    }

    @Test
    public void aFocusedTextThatFitsDoesNotScroll() {
        show("<text id='n' focusable='true' text='ok' layout-data='0 0 100 20'/>");
        final TextItem text = (TextItem) find("n");
        onFrame(() -> desktop().getFocusManager().setFocus(null));
        final int start = text.textX;
        onFrame(() -> desktop().getFocusManager().setFocus(text));
        // Two more frames pass, time in which a scrolling text would have moved.
        onFrame(() -> { });
        onFrame(() -> { });
        assertEquals("a text that fits does not scroll", start, text.textX);
    }
}
