/*
 * Runs an e-book widget end to end on an emulated MIDP display. A one-time setup writes a
 * four-page picture book under the file root, loads the config, starts both schedulers, builds a
 * GameCanvas with a minimal host, launches the runtime and waits until the canvas has a container.
 * Each test then parses a screen holding an ebook widget and a bottom text item and activates it.
 * It drives the widget with posted key events, reflected pointer calls or a direct invoke, and
 * waits on the page counter text or on painted pixels. Every test shares the one static canvas.
 */
package com.qualatec.j2me.mbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppRuntime;
import unnamed.Config;
import unnamed.Context;
import unnamed.GameCanvas;
import unnamed.GraphicsPainter;
import unnamed.MidletHost;
import unnamed.MidpTestSupport;
import unnamed.Scheduler;
import unnamed.StyleConverter;
import unnamed.TaskScheduler;
import unnamed.TextItem;
import unnamed.Widget;

/** The e-book job: a screen holding <ebook src=...> over a 4-page book made here (JPEG, PNG). */
public class EBookTest
{
    /**
     * Set once in launch and shared by every test, so screens shown by earlier tests stay on its
     * desktop until show closes their popups.
     */
    private static GameCanvas canvas;


    @BeforeClass
    public static void launch() throws IOException
    {
        final MIDlet midlet = MidpTestSupport.boot();
        // The 120 and 100 passed here match the 120 * 100 area that the painted-page checks
        // compare against.
        FileOutputStream out = new FileOutputStream(new File(MidpTestSupport.getFileRoot(), "root1/job.ebk"));
        out.write(BookWriter.pictureBook(4, 120, 100));
        out.close();
        // Configuration and both schedulers are started once for the whole class; no test stops
        // them.
        Config.loadConfig();
        Scheduler.INSTANCE.start();
        TaskScheduler.INSTANCE.start();
        // The host gives a black loading background, a white message, an empty message text and no
        // loading image; its lifecycle callbacks do nothing.
        canvas = new GameCanvas(new MidletHost()
        {
            public MIDlet getMidlet()
            {
                return midlet;
            }

            public int getLoadingBackgroundColor()
            {
                return 0;
            }

            public int getLoadingMessageColor()
            {
                return 0xFFFFFF;
            }

            public String getLoadingMessage()
            {
                return "";
            }

            public String getLoadingImage()
            {
                return null;
            }

            public void onStart()
            {
            }

            public void exit()
            {
            }

            public void toggleCanvasEnabled()
            {
            }
        }, true);
        AppRuntime.launch(Display.getDisplay(midlet), canvas, new StyleConverter());
        // Setup fails if the canvas still has no container when the wait runs out.
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition()
        {
            public boolean holds()
            {
                return canvas.getContainer() != null;
            }
        }, 5000));
    }

    private static Context show(String ebookAttributes) throws IOException
    {
        // The ebook takes the top with an 80% fill and the text item sits at the bottom with a "-"
        // placeholder, which the tests expect to become the "page/total" counter. Caller
        // attributes are spliced inside the ebook tag, so they must be well-formed attribute text.
        String xml = "<screen><ebook id=\"book\" layout-data=\"top fill 80%\" msgbox=\"/xml/msgBox.xml\""
                + " lastpopbox=\"/xml/ebookEnd.xml\" " + ebookAttributes + "/>"
                + "<text id=\"bottom_text\" layout-data=\"bottom fill -1\" text=\"-\"/></screen>";
        ((unnamed.Desktop) canvas.getAnchor()).closePopups(true);
        // Parsing alone does not show the screen; activate is what puts it on the desktop.
        Context screen = (Context) AppRuntime.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        screen.activate();
        return screen;
    }

    /**
     * Polls until the widget with this id is a TextItem showing exactly this text.
     */
    private static void waitText(final String id, final String text)
    {
        boolean found = MidpTestSupport.waitFor(new MidpTestSupport.Condition()
        {
            public boolean holds()
            {
                Widget w = canvas.getAnchor().findWidget(id);
                return w instanceof TextItem && text.equals(((TextItem) w).getText());
            }
        }, 5000);
        // The equality check runs before assertTrue, so a timeout reports the text actually shown
        // (or null when no TextItem has the id) rather than a bare false.
        Widget w = canvas.getAnchor().findWidget(id);
        assertEquals(text, w instanceof TextItem ? ((TextItem) w).getText() : null);
        assertTrue(found);
    }

    /** Pixels of the colour rgb in a picture of the desktop. */
    private static int pixels(int rgb)
    {
        // Paints the whole desktop into an offscreen image the size of the canvas and counts the
        // matching pixels.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        canvas.getAnchor().paint(new GraphicsPainter(image.getGraphics()));
        int[] data = new int[w * h];
        image.getRGB(data, 0, w, 0, 0, w, h);
        int n = 0;
        for (int i = 0; i < data.length; i++)
        {
            // The mask drops the alpha byte, so 0xFFA03030 counts for rgb 0xA03030.
            if ((data[i] & 0xFFFFFF) == rgb)
            {
                n++;
            }
        }
        return n;
    }

    private static void key(int gameAction)
    {
        // Sends event type 10 and then type 11 for the key code the canvas maps to this game
        // action.
        canvas.postEvent((byte) 10, canvas.getKeyCode(gameAction));
        canvas.postEvent((byte) 11, canvas.getKeyCode(gameAction));
    }

    /** The canvas's protected pointer callbacks, as MicroEmulator calls them. */
    private static void tap(String method, int x, int y) throws Exception
    {
        // The pointer callbacks are protected, so they are looked up with reflection and made
        // accessible; the coordinates are boxed as Integer for invoke.
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(method, new Class[] {int.class, int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {new Integer(x), new Integer(y)});
    }

    @Test
    public void readsTheBookPageByPage() throws Exception
    {
        Context screen = show("src=\"file:///root1/job.ebk\" turnpagestyles=\"1,2,7,8\"");
        Widget book = screen.findWidget("book");
        waitText("bottom_text", "1/4");
        // The book opens on its first entry, named p1.jpg.
        assertEquals("p1.jpg", book.getAttribute("currimageuri"));

        key(Canvas.DOWN);
        waitText("bottom_text", "2/4");
        assertEquals("p2.png", book.getAttribute("currimageuri"));
        // Page 2 only counts as painted once more than 120 * 100 / 2 = 6000 pixels have this
        // colour, which a turn still under way may not yet reach.
        assertTrue("page 2 painted", MidpTestSupport.waitFor(new MidpTestSupport.Condition()
        {
            public boolean holds()
            {
                return pixels(0xa03030) > 120 * 100 / 2;
            }
        }, 5000));

        key(Canvas.UP);
        waitText("bottom_text", "1/4");

        // a tap on the right half turns forward
        int x = book.getAnchorX() + book.getWidth() * 3 / 4;
        int y = book.getAnchorY() + book.getHeight() / 2;
        tap("pointerPressed", x, y);
        tap("pointerReleased", x, y);
        waitText("bottom_text", "2/4");

        // requestPage takes a zero-based index, so 3 shows the fourth page and the counter reads
        // "4/4".
        book.invoke("requestPage", new Object[] {new Integer(3)});
        waitText("bottom_text", "4/4");
        assertEquals("p4.png", book.getAttribute("currimageuri"));

        // DOWN on the last page opens the lastpopbox screen, whose ebookEnd widget is awaited,
        // while the counter stays at 4/4.
        key(Canvas.DOWN);
        assertTrue("lastpopbox open", MidpTestSupport.waitFor(new MidpTestSupport.Condition()
        {
            public boolean holds()
            {
                return canvas.getAnchor().findWidget("ebookEnd") != null;
            }
        }, 5000));
        assertEquals("4/4", ((TextItem) canvas.getAnchor().findWidget("bottom_text")).getText());
    }

    @Test
    public void theCheckScreenReadsTheSampleBookAsAResource()
    {
        ((unnamed.Desktop) canvas.getAnchor()).closePopups(true);
        // The bundled check screen reads a five-page sample book; RIGHT advances a page just as
        // DOWN does.
        AppRuntime.createContext("ebook", null).activate();
        waitText("bottom_text", "1/5");
        key(Canvas.RIGHT);
        waitText("bottom_text", "2/5");
    }

    @Test
    public void anUnknownTurnStyleStillEndsWithTheWholePage() throws IOException
    {
        // Style 9 is not one of the styles listed in the first test, yet the turn must still end
        // with the page fully painted.
        show("src=\"file:///root1/job.ebk\" turnpagestyles=\"9\"");
        waitText("bottom_text", "1/4");
        key(Canvas.RIGHT);
        waitText("bottom_text", "2/4");
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition()
        {
            public boolean holds()
            {
                return pixels(0xa03030) > 120 * 100 / 2;
            }
        }, 5000));
    }

    @Test
    public void aGifPageEndsItsTurn() throws IOException
    {
        FileOutputStream out = new FileOutputStream(new File(MidpTestSupport.getFileRoot(), "root1/gif.ebk"));
        // A one-page book whose only entry is a .gif name with a three-byte body.
        out.write(BookWriter.book(new String[] {"a.gif"}, new byte[][] {{71, 73, 70}}));
        out.close();
        final EBook book = (EBook) show("src=\"file:///root1/gif.ebk\"").findWidget("book");
        waitText("bottom_text", "1/1");
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition()
        {
            public boolean holds()
            {
                // The test passes once the widget's animation step reaches 3 or more within the
                // wait.
                return EBook.getAnimStep(book) >= 3;
            }
        }, 5000));
    }

    @Test
    public void emptySrcShowsPromptNotRes() throws IOException
    {
        // With an empty src, the prompt text must appear in the ebookMsg text item.
        show("src=\"\" promptnotres=\"No book here.\"");
        waitText("ebookMsg", "No book here.");
    }
}
