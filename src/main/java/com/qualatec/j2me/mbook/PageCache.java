/*
 * Reads a book's page bytes on demand and keeps loaded pages in a node list, with queued
 * background tasks doing the loading. start reads the header through a counting stream, so later
 * reads can skip exactly the header plus a page's start from the index. showPage answers from the
 * list when it can; otherwise it queues a load or marks the pending prefetch to be shown. After
 * each request it prefetches the neighbouring page in the reading direction. The list is guarded
 * by its own lock, and package-private static accessors share the private state with other classes
 * of the package.
 */
package com.qualatec.j2me.mbook;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import unnamed.AppPlatform;
import unnamed.Logger;
import unnamed.Node;
import unnamed.NodeList;
import unnamed.ResourceLoader;
import unnamed.TaskScheduler;

/**
 * 页缓存器。书的数据是一个资源（先找应用包，再找 jar）或一个文件：先是 Book.load 读的书头，
 * 其后是各页的字节；PageIndex 给出每页在这些字节中的起点和长度（槽 0 是全部页字节）。
 * 最多缓存 cacheSize 页，用 PrefetchTask 在后台装载。
 */
final class PageCache
{
    /** 页装载监听器。 */
    ChapterListener listener;

    /** 所读的电子书，其名称即数据路径。 */
    private Book book;

    /** 缓存的页数上限。 */
    private int cacheSize;

    /** 缓存的页（PageData）。 */
    private NodeList pages = new NodeList();

    /** 当前显示的页，尚无时为 -1。 */
    private int currentPage = -1;

    /** 为真时下一个装载完的页即显示。 */
    private boolean needsFlush;

    /** 尚未完成的装载任务数。 */
    private int taskCount;

    /** 最近排入的预装载页。 */
    private int prefetchPage = -1;

    /** 书头的字节数，即页字节的起点。 */
    private int dataOffset;

    /** 数据为文件时，文件的内容。 */
    private byte[] fileData;

    PageCache(Book book, ChapterListener listener, int cacheSize)
    {
        this.book = book;
        this.listener = listener;
        this.cacheSize = cacheSize;
    }

    /** 读入书头，并开始装载第一页。 */
    final void start() throws IOException
    {
        InputStream in = openStream();
        CountingStream counter = new CountingStream(in);
        try
        {
            book.load(new DataInputStream(counter));
        }
        finally
        {
            // The stream is closed even when load throws; dataOffset is then left unset and the
            // exception propagates.
            in.close();
        }
        // DataInputStream does not buffer, so count is exactly what Book.load consumed; for
        // example, a 64-byte header makes every page read skip 64 plus that page's start.
        dataOffset = counter.count;

        // An empty book queues nothing; otherwise page 0 is loaded with flush set so it shows when
        // done, and page 1 is prefetched if it exists.
        if (getSize() > 0)
        {
            queue(0, true, true);
            prefetch(0, true);
        }
    }

    /** 释放缓存与电子书。 */
    final void close() throws IOException
    {
        synchronized (pages)
        {
            pages.clear();
        }
        fileData = null;
        book.dispose();
    }

    /** 打开书的数据：资源，否则文件。 */
    private InputStream openStream() throws IOException
    {
        String path = book.getName();
        InputStream in = ResourceLoader.getResourceStream(path, null);
        if (in != null)
        {
            return in;
        }
        // The file is read once and kept, so every later page read wraps the same array instead of
        // reading the file again; close drops it.
        if (fileData == null)
        {
            fileData = AppPlatform.readFileBytes(path);
        }
        if (fileData == null)
        {
            throw new IOException("找不到电子书: " + path);
        }
        return new ByteArrayInputStream(fileData);
    }

    /** 从数据中读出一页的字节。 */
    private byte[] readPage(int page) throws IOException
    {
        PageIndex index = book.getIndex();
        byte[] data = new byte[index.getLength(page)];
        InputStream in = openStream();
        try
        {
            // Pages are located from the start of the data, for example header 64 and page start
            // 100 give a skip of 164.
            long skip = dataOffset + index.getStart(page);
            while (skip > 0)
            {
                // skip may move fewer bytes than asked, or none; a zero result is settled by
                // reading one byte, which either counts as one skipped byte or shows the data has
                // ended.
                long n = in.skip(skip);
                if (n <= 0)
                {
                    if (in.read() < 0)
                    {
                        throw new EOFException();
                    }
                    n = 1;
                }
                skip -= n;
            }
            // readFully throws EOFException when fewer bytes remain than the index gives for the
            // page.
            new DataInputStream(in).readFully(data);
        }
        finally
        {
            in.close();
        }
        return data;
    }

    /** 在缓存中找一页，须持有 pages 的锁。 */
    private PageData find(int page)
    {
        // Linear search of the list; null when the page is not cached.
        for (Node node = pages.getHead(); node != null; node = node.getNext())
        {
            if (((PageData) node).pageIndex == page)
            {
                return (PageData) node;
            }
        }
        return null;
    }

    /** 排入一个装载任务。 */
    private void queue(int page, boolean flush, boolean removeOldest)
    {
        // taskCount counts queued tasks; showPage and prefetch treat a nonzero count as meaning
        // prefetchPage may still be pending.
        taskCount++;
        TaskScheduler.INSTANCE.addTask(new PrefetchTask(this, page, flush, removeOldest));
    }

    /** 预装载 page 之后（forward 为伪时之前）的一页，已缓存或已排入时不做。 */
    private void prefetch(int page, boolean forward)
    {
        // For example, going forward from page 4 gives 5, while going back from page 0 gives -1,
        // which is rejected below.
        int next = forward ? page + 1 : page - 1;
        if (next < 0 || next >= getSize() || (taskCount > 0 && next == prefetchPage))
        {
            return;
        }
        synchronized (pages)
        {
            if (find(next) != null)
            {
                return;
            }
        }
        prefetchPage = next;
        queue(next, false, forward);
    }

    /**
     * 请求显示一页。
     * 
     * @return 0：已从缓存显示（或就是当前页）；1：已开始装载，装载完时通知监听器；2：没有这一页。
     */
    final int showPage(int page, boolean forward)
    {
        if (page < 0 || page >= getSize())
        {
            return 2;
        }
        PageData data;
        synchronized (pages)
        {
            data = find(page);
            // The current page may already have left the list; asking for it again changes nothing
            // and reports 0.
            if (data == null && page == currentPage)
            {
                return 0;
            }
            if (data == null && taskCount > 0 && page == prefetchPage)
            {
                // The pending prefetch of this page shows it when it is done.
                needsFlush = true;
                return 1;
            }
            // currentPage changes here only on a hit; on a miss the queued task gets flush set
            // instead.
            if (data != null)
            {
                currentPage = page;
            }
        }
        if (data == null)
        {
            queue(page, true, forward);
            prefetch(page, forward);
            return 1;
        }
        // The listener is called after the pages lock is released, so the callback runs without
        // holding it.
        listener.onPageLoaded(page, book.getChapter(page));
        prefetch(page, forward);
        return 0;
    }

    /** 取得一页的数据：缓存中有则取缓存，否则直接读；读不出时为 null。 */
    final byte[] getBytes(BookText bookText)
    {
        synchronized (pages)
        {
            // A hit returns the cached array itself; a miss reads the page directly without adding
            // it to the list, and a read error is logged and gives null.
            PageData data = find(bookText.getIndex());
            if (data != null)
            {
                return data.bytes;
            }
        }
        try
        {
            return readPage(bookText.getIndex());
        }
        catch (IOException e)
        {
            Logger.printError(e);
            return null;
        }
    }

    /** 页的总数。 */
    final int getSize()
    {
        return book.getChapterCount();
    }

    /** 当前页索引（第一页显示前为 0）。 */
    final int getOffset()
    {
        return currentPage < 0 ? 0 : currentPage;
    }

    /** 全部页字节的长度。 */
    final int getLength()
    {
        return book.getIndex().getLength(-1);
    }

    /** 缓存容量。 */
    final int getCapacity()
    {
        return cacheSize;
    }

    /**
     * These accessors take the cache as an argument and do no locking; callers of getPages must
     * synchronize on the list themselves.
     */
    static int getCurrentPage(PageCache cache)
    {
        return cache.currentPage;
    }

    static void setCurrentPage(PageCache cache, int page)
    {
        cache.currentPage = page;
    }

    /**
     * Reads the page through the same skip logic but does not add it to the list.
     */
    static PageData loadPage(PageCache cache, int page) throws IOException
    {
        return new PageData(page, cache.readPage(page));
    }

    static int getCacheSize(PageCache cache)
    {
        return cache.cacheSize;
    }

    static NodeList getPages(PageCache cache)
    {
        return cache.pages;
    }

    static boolean needsFlush(PageCache cache)
    {
        return cache.needsFlush;
    }

    static void setNeedsFlush(PageCache cache, boolean flush)
    {
        cache.needsFlush = flush;
    }

    static Book getBook(PageCache cache)
    {
        return cache.book;
    }

    static int getTaskCount(PageCache cache)
    {
        return cache.taskCount;
    }

    static void setTaskCount(PageCache cache, int count)
    {
        cache.taskCount = count;
    }

    /** 计数已读字节的输入流，用来得知书头的长度。 */
    private static final class CountingStream extends InputStream
    {
        private final InputStream in;

        int count;

        CountingStream(InputStream in)
        {
            this.in = in;
        }

        /**
         * Only bytes actually returned are counted; end of stream (-1) adds nothing.
         */
        public int read() throws IOException
        {
            int b = in.read();
            if (b >= 0)
            {
                count++;
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            int n = in.read(b, off, len);
            if (n > 0)
            {
                count += n;
            }
            return n;
        }
    }
}
