/*
 * A one-shot task for a script's page request: it reads the page index from the first argument and
 * asks the reader for it. It does nothing when the widget class is destroyed, no reader exists, or
 * the book is not ready.
 */
package com.qualatec.j2me.mbook;

import unnamed.Activatable;

/**
 * 脚本 requestPage(n) 的后台任务（TaskScheduler）：跳到页索引 n（从 0 起）。书尚未打开时不做。
 * 
 */
final class RequestPageTask implements Activatable
{
    /** 电子书控件。 */
    private EBook book;

    /** 脚本参数，args[0] 为页索引（Integer 或数字串）。 */
    private Object[] args;

    RequestPageTask(EBook book, Object[] args)
    {
        this.book = book;
        this.args = args;
    }

    /** 执行一次即完成。 */
    public final boolean isActive()
    {
        EBookReader reader = EBook.getPageLoader(book);
        if (EBook.isDestroyed || reader == null || !EBook.isBookReady(book))
        {
            return true;
        }
        // Integer.parseInt throws NumberFormatException for a non-numeric string, and the
        // exception leaves this method.
        int page = args[0] instanceof Integer ? ((Integer) args[0]).intValue()
                : Integer.parseInt(String.valueOf(args[0]).trim());
        // The bottom action is toggled only when requestPage returns 1.
        if (reader.requestPage(page) == 1)
        {
            EBook.toggleBottomAction(book);
        }
        return true;
    }
}
