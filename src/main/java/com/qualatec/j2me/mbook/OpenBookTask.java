/*
 * A one-shot background task that opens the book unless the widget class has been destroyed, and
 * binds the screen's bottom bar only when the book reports ready afterwards.
 */
package com.qualatec.j2me.mbook;

import unnamed.Activatable;

/**
 * 后台打开电子书的任务（TaskScheduler）：打开书，成功时绑定屏幕的底栏。
 * 
 */
final class OpenBookTask implements Activatable
{
    /** 要打开的电子书控件。 */
    private EBook book;

    OpenBookTask(EBook book)
    {
        this.book = book;
    }

    /** 执行一次即完成。 */
    public final boolean isActive()
    {
        if (!EBook.isDestroyed)
        {
            EBook.openBook(book);
            if (EBook.isBookReady(book))
            {
                EBook.bindBottomBar(book);
            }
        }
        return true;
    }
}
