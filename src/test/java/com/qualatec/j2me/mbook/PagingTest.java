/*
 * Checks EBookReader paging over a five-page file written once for the class, where each page is a
 * tiny distinct byte array under a .png name. The listener records the index of each page the
 * reader reports loaded. Each test opens a reader with a cache capacity and waits for the first
 * report. It then calls nextPage, prevPage or requestPage and checks the returned code, the last
 * reported index and the offset. cacheOf reaches the private PageCache by reflection so tests can
 * wait on its page count and pending tasks, and the reader is closed after each test.
 */
package com.qualatec.j2me.mbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MidpTestSupport;
import unnamed.TaskScheduler;

/** The paging rules of EBookReader/PageCache over a book file (JSR-75 root). */
public class PagingTest
{
    /**
     * Expected page bytes: page i holds {i, 3i, 7}, so page 2 is {2, 6, 7}.
     */
    private static byte[][] pages;

    /**
     * Page indexes in the order they were reported; a fresh Vector for each test, since JUnit
     * builds a new instance per test.
     */
    private final Vector shown = new Vector();

    private EBookReader reader;

    private final ChapterListener listener = new ChapterListener()
    {
        public void onPageLoaded(int pageIndex, Chapter chapter)
        {
            shown.addElement(new Integer(pageIndex));
        }
    };

    @BeforeClass
    public static void writeBook() throws IOException
    {
        MidpTestSupport.boot();
        TaskScheduler.INSTANCE.start();
        pages = new byte[5][];
        String[] names = new String[5];
        for (int i = 0; i < 5; i++)
        {
            names[i] = "p" + i + ".png";
            pages[i] = new byte[] {(byte) i, (byte) (i * 3), 7};
        }
        FileOutputStream out = new FileOutputStream(new File(MidpTestSupport.getFileRoot(), "root1/paging.ebk"));
        out.write(BookWriter.book(names, pages));
        out.close();
    }

    @After
    public void close()
    {
        if (reader != null)
        {
            reader.close();
        }
    }

    private EBookReader open(int capacity) throws IOException
    {
        // The constructor starts loading by itself; open then waits for the first page report
        // before returning.
        reader = new EBookReader("file:///root1/paging.ebk", listener, capacity);
        assertTrue(waitShown(1));
        return reader;
    }

    private boolean waitShown(final int n)
    {
        return MidpTestSupport.waitFor(new MidpTestSupport.Condition()
        {
            public boolean holds()
            {
                return shown.size() >= n;
            }
        }, 5000);
    }

    private int last()
    {
        // Vector.lastElement throws on an empty vector, so this is only used after waitShown has
        // succeeded.
        return ((Integer) shown.lastElement()).intValue();
    }

    @Test
    public void opensOnTheFirstPage() throws IOException
    {
        open(3);
        assertEquals(0, last());
        assertEquals(0, reader.getOffset());
        assertEquals(5, reader.getSize());
        // Chapter 2 must read back exactly pages[2], i.e. {2, 6, 7}.
        assertArrayEquals(pages[2], reader.getBytes(reader.getChapter(2).getContent().getInfo()));
    }

    @Test
    public void nextPageComesFromTheCacheOnceFetched() throws IOException
    {
        open(3);
        // Waits until two pages are cached and no task is pending, so the next page is served from
        // the cache.
        waitCached(2);
        // Code 0 means served from the cache; page 1 is already recorded when the call returns,
        // with no wait.
        assertEquals(0, reader.nextPage());
        assertEquals(1, last());
        assertEquals(1, reader.getOffset());
        assertEquals(0, reader.prevPage());
        assertEquals(0, last());
    }

    @Test
    public void farPageLoadsInTheBackground() throws IOException
    {
        open(2);
        // With capacity 2, page 4 is not cached, so the call returns 1 and the page arrives later;
        // the cache must never grow past 2.
        assertEquals(1, reader.requestPage(4));
        assertTrue(waitShown(2));
        assertEquals(4, last());
        assertEquals(4, reader.getOffset());
        assertTrue(PageCache.getPages(cacheOf()).getSize() <= 2);
    }

    @Test
    public void endsGiveTwo() throws IOException
    {
        open(3);
        // On the first page, prevPage returns 2; so do the out-of-range indexes 5 (equal to the
        // size) and -1.
        assertEquals(2, reader.prevPage());
        assertEquals(2, reader.requestPage(5));
        assertEquals(2, reader.requestPage(-1));
        reader.requestPage(4);
        assertTrue(waitShown(2));
        // After reaching page 4, nextPage returns 2 and reports nothing more, so exactly two pages
        // stay recorded.
        assertEquals(2, reader.nextPage());
        assertEquals(2, shown.size());
    }

    @Test
    public void missingBookFails()
    {
        try
        {
            new EBookReader("file:///root1/none.ebk", listener, 3);
            fail();
        }
        catch (IOException e)
        {
            // The IOException thrown by the constructor must name the missing file.
            assertTrue(e.getMessage().indexOf("none.ebk") >= 0);
        }
    }

    private PageCache cacheOf()
    {
        try
        {
            // EBookReader keeps its PageCache in a private field named "reader".
            java.lang.reflect.Field field = EBookReader.class.getDeclaredField("reader");
            field.setAccessible(true);
            return (PageCache) field.get(reader);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void waitCached(final int n)
    {
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition()
        {
            public boolean holds()
            {
                return PageCache.getPages(cacheOf()).getSize() >= n && PageCache.getTaskCount(cacheOf()) == 0;
            }
        }, 5000));
    }
}
