/*
 * Shows a book as page images inside a widget, turning pages on arrow keys or taps and playing a
 * short turn effect before each new page settles. initialize queues an OpenBookTask, and openBook
 * creates the EBookReader, the shared Bindings and the PageTurnTask, setting initBook only when
 * the reader reports load state 0. nextPage and prevPage ask the reader to move and clear loaded
 * on result 1, so input stays blocked until onPageLoaded runs loadItem, which decodes the page,
 * picks a turn style, places it and sets loaded again. paintContent draws effect frames while
 * animStep stays below 3, then the plain page.
 */
package com.qualatec.j2me.mbook;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

import unnamed.Activatable;
import unnamed.Alignment;
import unnamed.AppPlatform;
import unnamed.AppRuntime;
import unnamed.Bindings;
import unnamed.GraphicsPainter;
import unnamed.Label;
import unnamed.Logger;
import unnamed.Padding;
import unnamed.Scheduler;
import unnamed.StyleConverter;
import unnamed.TaskScheduler;
import unnamed.TextItem;
import unnamed.TreeNode;
import unnamed.Widget;

public class EBook extends Widget implements ChapterListener {
    /**
     * Set by each constructor run and read by gc(); being static, the most recently constructed
     * book decides it for every instance.
     */
    public static boolean isNokia;

    private static void gc() {
        System.gc();
        if (isNokia)
            Thread.yield();
    }

    /**
     * Path handed to EBookReader by openBook; null or empty makes openBook show promptNotRes and
     * stop.
     */
    private String source;
    private String lastPopBox;
    private String msgBox;
    /**
     * Null until openBook succeeds and again after release; the paging, painting and attribute
     * methods that use it assume it is set.
     */
    private EBookReader pageLoader;
    /**
     * Frame counter of the turn effect: loadItem resets it to 0, painting advances it, and from 3
     * on the page is drawn plainly.
     */
    private int animStep;
    // Free memory level below which a collection is forced before loading a page.
    private long memoryThreshold;
    /**
     * True only after openBook got a reader in load state 0; keys and taps turn pages only while
     * this and loaded are both set.
     */
    private boolean initBook;
    /**
     * Cleared when the reader answers 1 to a page move and set again by every path of loadItem, so
     * turns cannot pile up while a page loads.
     */
    private boolean loaded;
    private Chapter currentItem;
    private Image pageImage;
    private int pageX;
    private int pageY;
    private int prevX;
    private int prevY;
    private boolean vibrancy;
    private boolean voice;
    private String turnPageVoice;
    public int turnPageStyles[];
    /**
     * Cache size passed to the EBookReader constructor; 3 unless the cachecapacity attribute
     * overrides it before the book opens.
     */
    private int cacheCapacity;

    private Random random;
    private byte turnStyle;
    private int imageType;
    private Activatable task;
    private TextItem bottomTextBar;
    private String bottomText;
    private Label bottomPic;
    private Bindings bindings;
    private String promptOutOfMemory;
    private String promptNotRes;
    private StringBuffer progressText;

    public EBook() {
        super("ebook");
        // Only devices without the Symbian GCF classes whose platform names Nokia count as Nokia.
        try {
            isNokia = Class.forName("com.symbian.gcf.NativeInputStream") == null;
        } catch (ClassNotFoundException e) {
            isNokia = true;
        }
        if (isNokia)
            isNokia = AppPlatform.getPlatform().indexOf("nokia") >= 0;
        vibrancy = false;
        voice = false;
        currentItem = null;
        progressText = new StringBuffer();
        random = new Random();
        pageLoader = null;
        cacheCapacity = 3;
    }

    /**
     * A null or empty cachecapacity or turnpagestyles value keeps the current setting; a
     * non-numeric cachecapacity makes Integer.parseInt throw. Unknown keys go to the superclass.
     */
    public final boolean setAttribute(String key, String value) {
        if ("cachecapacity".equals(key)) {
            if (value != null && value.length() > 0)
                cacheCapacity = Integer.parseInt(value);
            return true;
        }
        if ("src".equals(key)) {
            source = value;
            return true;
        }
        if ("msgbox".equals(key)) {
            msgBox = value;
            return true;
        }
        if ("lastpopbox".equals(key)) {
            lastPopBox = value;
            return true;
        }
        if ("isvibrancy".equals(key)) {
            vibrancy = StringUtil.toBoolean(value);
            return true;
        }
        if ("isvoice".equals(key)) {
            voice = StringUtil.toBoolean(value);
            return true;
        }
        if ("turnpagevoice".equals(key)) {
            turnPageVoice = value;
            return true;
        }
        if ("turnpagestyles".equals(key)) {
            if (value != null && value.length() > 0) {
                turnPageStyles = null;
                turnPageStyles = StyleConverter.parseInts(value, 1, ",");
            }
            return true;
        }
        if ("promptoutofmemory".equals(key)) {
            promptOutOfMemory = value;
            return true;
        }
        if ("promptnotres".equals(key)) {
            promptNotRes = value;
            return true;
        } else {
            return super.setAttribute(key, value);
        }
    }

    public final Object getAttribute(String key) {
        // Both image keys need a current chapter with a page resource and, for the data, an open
        // reader; otherwise they fail with a NullPointerException.
        if ("currimagedata".equals(key))
            return loadPageBytes(currentItem.getContent().getInfo());
        if ("currimageuri".equals(key))
            return currentItem.getContent().getInfo().getText();
        if ("isvibrancy".equals(key))
            return StringUtil.toObject(vibrancy);
        if ("isvoice".equals(key))
            return StringUtil.toObject(voice);
        if ("turnpagevoice".equals(key))
            return turnPageVoice;
        if ("turnpagestyles".equals(key)) {
            // Joins the styles with commas, e.g. {2, 7, 8} gives "2,7,8"; with no styles set the
            // answer is the empty string.
            String s = "";
            if (turnPageStyles != null) {
                for (int i = 0; i < turnPageStyles.length; i++)
                    if (s.equals(""))
                        s = (new StringBuffer()).append(turnPageStyles[i]).toString();
                    else
                        s = (new StringBuffer(String.valueOf(s))).append(",").append(turnPageStyles[i]).toString();

            }
            return s;
        }
        if ("isinitbook".equals(key))
            return StringUtil.toObject(initBook);
        else
            return super.getAttribute(key);
    }

    protected final void initialize(Widget widget) {
        // Clears the static destroyed flag shared by all books before queuing the open task, so a
        // reopened book is not treated as released.
        isDestroyed = false;
        TaskScheduler.INSTANCE.addTask(new OpenBookTask(this));
    }

    private boolean loadItem(Chapter item) {
        // The threshold stays 0 until openBook sets it, so before then this collection runs only
        // when no memory is free.
        if (Runtime.getRuntime().freeMemory() <= memoryThreshold)
            gc();
        currentItem = null;
        try {
            currentItem = item;
            imageType = -1;
            // Keeps the old position before the new page's margins and alignment replace pageX and
            // pageY.
            prevX = pageX;
            prevY = pageY;
            // The old image is dropped and collected before the new one is decoded, so both are
            // never held at once.
            pageImage = null;
            gc();
            // Restarts the turn effect for the new page.
            animStep = 0;
            // No page is shown when there is neither a resource nor non-blank text; input goes on,
            // and the caller ignores the false result.
            if (currentItem == null || currentItem.getContent().getInfo() == null && (currentItem.getText() == null || currentItem.getText().trim().length() <= 0)) {
                loaded = true;
                return false;
            }
            if (turnPageStyles != null) {
                // Shifting right by one clears the sign bit, so the index is never negative: with
                // styles {2, 7} and nextInt() = 7, 7 >>> 1 = 3, 3 % 2 = 1, giving style 7.
                int style = turnPageStyles[(random.nextInt() >>> 1) % turnPageStyles.length];
                turnStyle = (byte) style;
            } else {
                turnStyle = 1;
            }
            // 0 = still image, 1 = video, 2 = gif
            BookText bookText = currentItem.getContent().getInfo();
            int imageType = 0;
            String imageExts[] = {".jpg", ".png", ".jpeg"};
            String videoExts[] = {".mp4", ".mpg", ".3gp", ".avi", ".asf", ".wmv", ".rmvb"};
            // A name ending in .gif gives 2, one of the video endings gives 1, and every other
            // name, including a still-image ending or none at all, stays 0.
            if (bookText == null)
                imageType = 0;
            else if (bookText.getText() != null) {
                String s = bookText.getText().toLowerCase();
                if (!s.endsWith(".gif")) {
                    int i = 0;
                    do {
                        if (i >= imageExts.length)
                            break;
                        if (s.endsWith(imageExts[i])) {
                            imageType = 0;
                            break;
                        }
                        i++;
                    } while (true);
                    i = 0;
                    do {
                        if (i >= videoExts.length)
                            break;
                        if (s.endsWith(videoExts[i])) {
                            imageType = 1;
                            break;
                        }
                        i++;
                    } while (true);
                } else {
                    imageType = 2;
                }
            }
            // The local result is copied to the field; the branches below may read either, as both
            // now hold the same value.
            this.imageType = imageType;
            // Only still images are decoded here; video and gif pages leave pageImage null, so
            // paintContent draws no page for them.
            if (currentItem.getContent().getInfo() != null) {
                if (this.imageType == 0) {
                    byte data[] = loadPageBytes(currentItem.getContent().getInfo());
                    pageImage = decodeImage(data);
                } else
                if (imageType == 1 && currentItem.getContent().getInfo().getText() != null)
                    pageImage = null;
                else
                if (imageType == 2)
                    pageImage = null;
                // The page starts at the top-left margin; when an image exists the alignment
                // offsets inside the area left after all four margins are added on top.
                Padding margin = getMargin();
                pageX = margin.left;
                pageY = margin.top;
                Alignment align = getAlignment();
                if (align != null && pageImage != null) {
                    int dw = getWidth() - margin.left - margin.right;
                    int dh = getHeight() - margin.top - margin.bottom;
                    int x = 0;
                    int y = 0;
                    x = align.alignX(dw, pageImage.getWidth());
                    y = align.alignY(dh, pageImage.getHeight());
                    pageX += x;
                    pageY += y;
                }
            }
            // Hands the turn task to the scheduler once the page is ready; release removes it
            // again.
            Scheduler.INSTANCE.schedule(task);
            loaded = true;
        } catch (Throwable x) {
            if (x instanceof OutOfMemoryError) {
                AppPlatform.logInfo((new StringBuffer("OutOfMemoryError:")).append(Runtime.getRuntime().freeMemory()).toString());
                showMessage(promptOutOfMemory);
                AppPlatform.flushLog();
            } else
                Logger.printError(x);
            loaded = true;
        }
        return true;
    }

    /**
     * Null data gives null without decoding; the collection in finally runs after both a decode
     * and a failed one, and failures are rethrown to loadItem.
     */
    private static Image decodeImage(byte data[]) {
        Image image;
        try {
            if (data == null)
                return null;
            image = Image.createImage(data, 0, data.length);
        } catch (Throwable throwable) {
            throw throwable;
        } finally {
            gc();
        }
        return image;
    }

    private byte[] loadPageBytes(BookText bookText) {
        return pageLoader.getBytes(bookText);
    }

    /**
     * Only action 10 turns pages: key codes 2 and 8 go forward, 1 and 4 go back.
     */
    public final boolean handleKey(byte keyAction, int keyCode) {
        if (keyAction == 10 && initBook && loaded) {
            switch (keyCode) {
                case 2:
                case 8:
                    return nextPage();

                case 1:
                case 4:
                    return prevPage();
            }
        }
        // The arrows belong to an open book: they never move the focus off it, also while a page
        // loads.
        if (initBook && (keyCode == 1 || keyCode == 2 || keyCode == 4 || keyCode == 8))
            return true;
        return super.handleKey(keyAction, keyCode);
    }

    public final boolean handleEvent(byte type, int x, int y) {
        if (type == 20 && initBook && loaded) {
            // Converted from the desktop to page coordinates; a tap on the left half goes back, the
            // right half forward, and anything outside falls through to the superclass.
            int px = x - getAnchorX() - pageX;
            // With anchor 0, pageX 10 and width 240, x = 100 gives px = 90 and goes back, x = 200
            // gives px = 190 and goes forward, and x = 5 gives -5 and falls through.
            if (px >= 0 && px < getWidth() / 2)
                return prevPage();
            if (px >= getWidth() / 2 && px <= getWidth())
                return nextPage();
        }
        return super.handleEvent(type, x, y);
    }

    /**
     * Reader result 0 consumes the input with no page change, 1 means a new page is on its way so
     * input is blocked and the bottom bar shown, and 2 opens the lastPopBox popup; exceptions are
     * logged and the input reported as unused.
     */
    private boolean nextPage() {
        try {
            int b  = pageLoader.nextPage();
            if (b == 0)
                return true;
            if (b == 1) {
                loaded = false;
                toggleBottomBar();
            } else
            if (b == 2)
                AppRuntime.openPopup(lastPopBox, bindings);
        } catch (Throwable throwable) {
            Logger.printError(throwable);
        }
        return false;
    }

    /**
     * Same result handling as nextPage except that 2 opens no popup.
     */
    private boolean prevPage() {
        try {
            int b  = pageLoader.prevPage();
            if (b == 0)
                return true;
            if (b == 1) {
                loaded = false;
                toggleBottomBar();
            }
        } catch (Throwable throwable) {
            Logger.printError(throwable);
        }
        return false;
    }

    /**
     * The picture wins when both bars exist; the text bar otherwise gets back the text captured by
     * bindBottomBar in place of the page counter.
     */
    private void toggleBottomBar() {
        if (bottomPic != null) {
            if (bottomTextBar != null)
                bottomTextBar.setVisible(false);
            bottomPic.setVisible(true);
        } else
        if (bottomTextBar != null) {
            bottomTextBar.setVisible(true);
            bottomTextBar.setText(bottomText);
        }
    }

    /**
     * Shows nothing unless a popup name, a message and the bindings all exist; the message travels
     * to the popup under the key ebookMsg.
     */
    private void showMessage(String s) {
        if (msgBox != null && s != null && bindings != null) {
            bindings.put("ebookMsg", s);
            AppPlatform.logInfo(s);
            AppRuntime.openPopup(msgBox, bindings);
        }
    }

    public final boolean isOpaque() {
        return true;
    }

    /** Focusable, so the focus manager hands it the keys. */
    public final boolean isFocusable() {
        return true;
    }

    protected final void paintContent(GraphicsPainter g) {
        try {
            if (pageImage != null) {
                // The effect covers at most three frames; each paint call advances animStep, so
                // the plain page appears after a few repaints.
                if (animStep < 3) {
                    switch (turnStyle) {
                        default:
                            return;

                        case 2:
                            int w = 20;
                            int h = 20;
                            // Cells are 20 by 20 and partial cells count, e.g. width 176 gives 8
                            // full columns plus 1 for the remaining 16. Cells whose row and column
                            // are both even or both odd get the page, a checkerboard.
                            int cols = getWidth() / w + (getWidth() % w <= 0 ? 0 : 1);
                            int rows = getHeight() / h + (getHeight() % h <= 0 ? 0 : 1);
                            if (animStep <= 0)
                                animStep = 1;
                            Image tmp_image = pageImage;
                            if (tmp_image != null) {
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++)
                                        if ((row & 1) == 0 && (col & 1) == 0) {
                                            g.setClip(pageX + col * w, pageY + row * h, w, h);
                                            g.drawImage(tmp_image, pageX, pageY, 20);
                                        } else
                                        if ((row & 1) != 0 && (col & 1) != 0) {
                                            g.setClip(pageX + col * w, pageY + row * h, w, h);
                                            g.drawImage(tmp_image, pageX, pageY, 20);
                                        }

                                }

                            }
                            animStep++;
                            return;

                        case 1:
                            // Ten bands at even indices get the page, each growing by a quarter
                            // band per frame: height 200 gives band 10, and at step 2 each clip is
                            // 10 + 2 * 2 = 14 high.
                            int band = getHeight() / 20;
                            if (pageImage == null)
                                break;
                            for (int i = 0; i < 20; i += 2) {
                                g.setClip(0, i * band, getWidth(), band + (band / 4) * animStep);
                                g.drawImage(pageImage, pageX, pageY, 0);
                            }

                            break;

                        case 3:
                            // Styles 3 to 6 only advance the frame counter through paintEffect, so
                            // they show the page plainly once the counter reaches 3.
                            paintEffect(g, 1);
                            return;

                        case 4:
                            paintEffect(g, 2);
                            return;

                        case 5:
                            paintEffect(g, 3);
                            return;

                        case 6:
                            paintEffect(g, 4);
                            return;

                        case 7:
                            paintTurnAnimation(g, true);
                            return;

                        case 8:
                            paintTurnAnimation(g, false);
                            return;
                    }
                    animStep++;
                    return;
                }
                g.drawImage(pageImage, pageX, pageY, 0);
                return;
            }
            // Without an image the superclass paints when the book is not open yet, or when a load
            // is pending while the reader sits at offset 0.
            if (!initBook || !loaded && pageLoader.getOffset() == 0)
                super.paintContent(g);
        } catch (Throwable t) {
            Logger.printError(t);
        }
    }

    /**
     * Each frame moves the copies by a tenth of the width per step: width 240 at step 2 gives 48.
     * With split the left clip narrows to 120 - 48 = 72 and the two halves part from the centre;
     * otherwise two copies slide in from opposite sides.
     */
    private void paintTurnAnimation(GraphicsPainter g, boolean split) {
        Image bg = null;
        if (split) {
            bg = null;
            if (pageImage != null)
                bg = pageImage;
            if (bg != null) {
                int b  = getWidth() / 10 * animStep;
                g.setClip(0, 0, getWidth() / 2 - b , getHeight());
                g.drawImage(bg, getWidth() / 2 - bg.getWidth() / 2 - b , pageY, 0);
                g.setClip(getWidth() / 2 + b , 0, getWidth() / 2, getHeight());
                g.drawImage(bg, getWidth() / 2 - bg.getWidth() / 2 + b , pageY, 0);
            }
        } else {
            bg = null;
            if (pageImage != null)
                bg = pageImage;
            if (bg != null) {
                int b  = getWidth() / 10 * animStep;
                g.drawImage(bg, b  - bg.getWidth(), pageY, 0);
                g.drawImage(bg, bg.getWidth() - b , pageY, 0);
            }
        }
        gc();
        animStep++;
    }

    /**
     * The flag is unused here; the call only advances the frame counter.
     */
    private void paintEffect(GraphicsPainter g, int flag) {
        animStep++;
    }

    protected final Object getProperty(String key) {
        if ("align".equals(key))
            return Alignment.DEFAULT;
        else
            return super.getProperty(key);
    }

    /**
     * Sets the shared destroyed flag and interrupts the task scheduler before closing the reader,
     * then drops page state, disposes the bindings and unschedules the turn task. Any exception
     * along the way is swallowed.
     */
    protected final void release() {
        try {
            isDestroyed = true;
            TaskScheduler.INSTANCE.interrupt();
            if (pageLoader != null) {
                 pageLoader.close();
            }
            pageLoader = null;

            turnPageStyles = null;
            random = null;
            currentItem = null;
            pageImage = null;

            initBook = false;
            loaded = false;

            if (bindings != null) {
                bindings.dispose();
                bindings = null;
            }

            Scheduler.INSTANCE.remove(task);
            task = null;
            System.gc();
            return;
        } catch (Throwable t) {}
    }

    /**
     * A requestPage call with exactly one argument queues a RequestPageTask carrying the whole
     * argument array; the call is passed on to the superclass either way.
     */
    public final Object invoke(String name, Object args[]) {
        if (name != null && args != null &&
            "requestPage".equals(name) && args.length == 1)
            TaskScheduler.INSTANCE.addTask(new RequestPageTask(this, args));
        return super.invoke(name, args);
    }

    /**
     * The page number n is not used; the counter comes from the reader, e.g. offset 0 of 12 pages
     * gives "1/12", built in one reused buffer.
     */
    public final void onPageLoaded(int n, Chapter item) {
        loadItem(item);
        progressText.setLength(0);
        progressText.append(pageLoader.getOffset() + 1);
        progressText.append("/");
        progressText.append(pageLoader.getSize());
        String tmp = progressText.toString();
        // Hides the picture bar and shows the counter in the text bar instead.
        if (bottomPic != null && bottomPic.isVisible())
            bottomPic.setVisible(false);
        if (bottomTextBar != null && tmp != null) {
            if (!bottomTextBar.isVisible())
                bottomTextBar.setVisible(true);
            bottomTextBar.setText(tmp);
        }
    }

    /**
     * Static, so it is shared by every book instance.
     */
    public static boolean isDestroyed = false;

    static void openBook(EBook book) {
        TreeNode node;
        Bindings bindings;
        // Reuses a Bindings already set as params, so popups and the page share one sink.
        if ((node = book.getSource()) != null && node instanceof Bindings)
            bindings = (Bindings) node;
        else {
        	bindings = new Bindings();
            book.setSource(bindings);
        }
        book.bindings = bindings;
        // Start loading book page data.
        if (book.source == null || book.source.length() <= 0) {
            book.showMessage(book.promptNotRes);
            return;
        }
        try {
            book.pageLoader = new EBookReader(book.source, book, book.cacheCapacity);
        } catch (IOException e) {
            book.showMessage(e.getMessage());
        }
        // Both a constructor failure and a non-zero load state leave initBook false, so the book
        // ignores page input.
        if (book.pageLoader == null || book.pageLoader.getLoadState() != 0) {
            return;
        }
        book.pageX = book.getContentX();
        book.pageY = book.getContentY();
        book.task = new PageTurnTask(book);
        book.initBook = true;
        // The collection threshold is a fifth of the heap: totalMemory 2,000,000 gives 200,000,
        // shifted left once to 400,000.
        book.memoryThreshold = (Runtime.getRuntime().totalMemory() / 10L) << 1;
    }

    static boolean isBookReady(EBook book) {
        return book.initBook;
    }

    static void bindBottomBar(EBook book) {
        Widget w;
        // The bars are looked up from the book's top widget (the desktop once the screen is shown).
        Widget screen = book;
        while (screen.parent != null)
            screen = screen.parent;
        // Each bar is kept only if a widget with that name exists and has the expected type; the
        // text bar's initial text is kept for toggleBottomBar.
        if ((w = screen.findWidget("bottom_text")) != null && w instanceof TextItem) {
            book.bottomTextBar = (TextItem) w;
            book.bottomText = book.bottomTextBar.getText();
        }
        if ((w = screen.findWidget("bottom_pic")) != null && w instanceof Label) {
            book.bottomPic = (Label) w;
        }
    }

    static boolean nextPageAction(EBook book) {
        return book.nextPage();
    }

    static int getAnimStep(EBook book) {
        return book.animStep;
    }

    /**
     * Any step of 3 or more ends the effect, so the next paint draws the plain page; frames is not
     * used.
     */
    static void endAnimation(EBook book, int frames) {
        book.animStep = 4;
    }

	/**
	 * Clears the book's task whatever task is passed.
	 */
	static void clearTask(EBook book, Activatable task) {
		book.task = null;
	}

	static EBookReader getPageLoader(EBook book) {
		return book.pageLoader;
	}

	static void toggleBottomAction(EBook book) {
		book.toggleBottomBar();
	}
}
