/*
 * A queued job that loads one page into its owner PageCache's bounded page list and, when asked,
 * makes that page current and notifies the listener. All the work happens in isActive, which
 * returns true on every path. isFinished reports done only once EBook.isDestroyed is set. Changes
 * to the cache are synchronized on the owner's page list, and the finally block lowers the owner's
 * task count once per call, whether loading succeeded or failed.
 */
package com.qualatec.j2me.mbook;

import unnamed.FinishableTask;

/**
 * 页面预装载任务。
 * 
 */
final class PrefetchTask implements FinishableTask
{
    /** 页面索引。 */
    private int pageIndex;

    /**
     * 是否显示。为真表示应直接显示该页，为伪则只预装载。
     */
    private boolean flush;

    /**
     * 队列已满时是否删去头部。为真删去头部，为伪删去尾部；新页都放在尾部。
     */
    private boolean removeOldest;

    /** 页缓存器。 */
    private PageCache owner;

    /**
     * 生成页面预装载任务。
     * 
     * @param pageIndex
     *            页面索引。
     * @param flush
     *            是否显示。为真表示应直接显示该页，为伪则只预装载。
     * @param removeOldest
     *            队列已满时是否删去头部。为真删去头部，为伪删去尾部。
     */
    PrefetchTask(PageCache owner, int pageIndex, boolean flush, boolean removeOldest)
    {
        this.owner = owner;
        this.pageIndex = pageIndex;
        this.flush = flush;
        this.removeOldest = removeOldest;

    }

    public final boolean isActive()
    {
        try
        {
            // If the page is already current, nothing is loaded, but the finally block still
            // lowers the task count.
            if (pageIndex == PageCache.getCurrentPage(owner))
            {
                return true;
            }

            if (EBook.isDestroyed)
            {
                return true;
            }

            PageData page = PageCache.loadPage(owner, pageIndex);

            // With a positive cache size the list grows until it is full; after that one end is
            // evicted before each append. With capacity 3 holding pages 4,5,6, prefetching 7 with
            // removeOldest evicts 4 and gives 5,6,7; without it, 6 is evicted and the list becomes
            // 4,5,7.
            if (PageCache.getCacheSize(owner) > 0)
            {
                synchronized (PageCache.getPages(owner))
                {
                    int size = PageCache.getPages(owner).getSize();
                    if (size < PageCache.getCacheSize(owner))
                    {
                        PageCache.getPages(owner).append(page);
                    }
                    else

                    {
                        if (removeOldest)
                        {
                            // 移走最前面的

                            PageCache.getPages(owner).remove(PageCache.getPages(owner).getHead());

                            PageCache.getPages(owner).append(page);
                        }
                        else
                        {
                            // 移走最后面的

                            PageCache.getPages(owner).remove(PageCache.getPages(owner).getTail());

                            PageCache.getPages(owner).append(page);
                        }

                    }

                }
            }
            else
            {
                // A cache size of zero or less keeps only the page just loaded.
                synchronized (PageCache.getPages(owner))
                {
                    PageCache.getPages(owner).clear();

                    PageCache.getPages(owner).append(page);
                }

            }

            // A flush that was requested earlier also shows this page; the flag is reset so that
            // only one task acts on it.
            if (flush || PageCache.needsFlush(owner))
            {
                PageCache.setNeedsFlush(owner, false);

                PageCache.setCurrentPage(owner, pageIndex);

                // The page index is passed to getChapter, so here pages and chapters share one
                // index space.
                this.owner.listener.onPageLoaded(pageIndex, PageCache.getBook(owner).getChapter(pageIndex));
            }

            return true;
        }
        catch (Throwable e)
        {
            // On any failure the whole cache is emptied rather than left partly updated.
            synchronized (PageCache.getPages(owner))
            {
                PageCache.getPages(owner).clear();
            }
        }
        finally
        {
            PageCache.setTaskCount(owner, PageCache.getTaskCount(owner) - 1);
        }
        return true;
    }

    public final boolean isFinished()
    {
        return EBook.isDestroyed;
    }
}
