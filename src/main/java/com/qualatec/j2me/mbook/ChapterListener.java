package com.qualatec.j2me.mbook;

/**
 * Receives notice when a chapter's page has been loaded.
 */
public interface ChapterListener
{
    /**
     * 某章已获取所需页面。
     * @param pageIndex
     *            页索引。
     * @param chapter
     *            章。
     */
    void onPageLoaded(int pageIndex, Chapter chapter);
}
