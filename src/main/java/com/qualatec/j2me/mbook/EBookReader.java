package com.qualatec.j2me.mbook;

import java.io.IOException;

import unnamed.Logger;

/**
 * 电子书阅读者。
 * 
 */
public final class EBookReader extends Book
{
    /** 加载状态。为0表示加载正常，为1表示加载失败。 */
    private int loadState;

    /** 读取器。 */
    private PageCache reader;

    /**
     * 构造函数。
     * 
     * @param path
     *            电子书路径
     * @param listener
     *            加载时监听器
     * @param cacheCapacity 缓存的页数
     */
    public EBookReader(String path, ChapterListener listener, int cacheCapacity) throws IOException
    {
        // The book is named before the cache is built, because the cache receives this object.
        super(path);

        loadState = 0;
        try
        {
            reader = new PageCache(this, listener, cacheCapacity);

            // The load state stays 0 only when both building and starting the cache succeed.
            reader.start();
            loadState = 0;
        }
        catch (IOException e)
        {
            // The failure is recorded in the state and still rethrown, so callers see the
            // exception.
            loadState = 1;
            throw e;
        }
    }

    /**
     * 关闭电子书,出现异常时写日志。
     */
    public final void close()
    {
        try
        {
            // If closing throws, the reader is kept rather than set to null, and the error is only
            // logged.
            reader.close();
            
            reader = null;

        }
        catch (IOException e)
        {
            Logger.printError(e);
        }
    }

    /**
     * 取得最后加载状态。为0表示加载正常；为1表示加载失败。
     * 
     * @return 最后加载状态。
     */
    public final int getLoadState()
    {
        return loadState;
    }

    /**
     * 根据 BookText 请求，检索数据包中的数据。
     * 
     * @param bookText
     *            一个带有数据空间描述信息的 BookText。
     * @return 数据包中的数据。
     */
    public final byte[] getBytes(BookText bookText)
    {
        // These getters delegate to the cache and need a successful constructor; after close they
        // fail on a null reader.
        return reader.getBytes(bookText);
    }

    /**
     * 取得页的总数。
     *
     * @return 页的总数。
     */
    public final int getSize()
    {
        return reader.getSize();
    }

    /**
     * 取得页偏移。
     *
     * @return 页偏移。
     */
    public final int getOffset()
    {
        return reader.getOffset();
    }

    /**
     * 取得长度。
     *
     * @return 长度。
     */
    public final int getLength()
    {
        return reader.getLength();
    }

    /**
     * 取得可见页的显示容量。
     *
     * @return 显示容量。
     */
    public final int getCapacity()
    {
        return reader.getCapacity();
    }

    /**
     * 翻到下一页。
     *
     * @return 0：已显示；1：开始装载，装载完时通知监听器；2：已是最后一页。
     */
    public final int nextPage()
    {
        return reader.showPage(reader.getOffset() + 1, true);
    }

    /**
     * 翻到上一页。
     *
     * @return 同 nextPage；2 表示已是第一页。
     */
    public final int prevPage()
    {
        return reader.showPage(reader.getOffset() - 1, false);
    }

    /**
     * 跳到一页。
     *
     * @param page
     *            页索引，从 0 起。
     * @return 同 nextPage；2 表示没有这一页。
     */
    public final int requestPage(int page)
    {
        return reader.showPage(page, page >= reader.getOffset());
    }
}
