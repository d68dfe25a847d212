/*
 * Drives one page-turn effect frame by frame: each call requests a repaint, and a drop in the
 * animation step starts a new frame count. When the count passes MAX_FRAMES the effect is ended,
 * and the task reports done once the step reaches 3.
 */
package com.qualatec.j2me.mbook;

import unnamed.Activatable;

/**
 * 翻页效果的帧任务（Scheduler）：每帧请求重画，EBook.paintContent 每画一次进一步；
 * 效果画完（步数到 3）时再画一次整页并完成。效果不进步（未知样式、控件不在屏上）时，
 * 最多 MAX_FRAMES 帧后直接结束效果。
 */
final class PageTurnTask implements Activatable
{
    /** 一次翻页效果最多的帧数。 */
    private static final int MAX_FRAMES = 10;

    /** 电子书控件。 */
    private EBook book;

    /** 本次翻页已过的帧数。 */
    private int frames;

    /** 上一帧的步数，步数变小表示新的一页开始了。 */
    private int lastStep;

    PageTurnTask(EBook book)
    {
        this.book = book;
    }

    /** 效果画完时为真（任务即被移除）。 */
    public final boolean isActive()
    {
        if (EBook.isDestroyed)
        {
            EBook.clearTask(book, this);
            return true;
        }
        int step = EBook.getAnimStep(book);
        // A smaller step than last frame means a new page turn began, so the frame budget
        // restarts.
        if (step < lastStep)
        {
            frames = 0;
        }
        // For example, with the step stuck at 1, the eleventh call ends the animation and rereads
        // the step.
        if (++frames > MAX_FRAMES)
        {
            EBook.endAnimation(book, frames);
            step = EBook.getAnimStep(book);
        }
        lastStep = step;
        book.requestRepaint();
        if (step >= 3)
        {
            // Counters reset so the same task object can run the next turn from scratch.
            frames = 0;
            lastStep = 0;
            return true;
        }
        return false;
    }
}
