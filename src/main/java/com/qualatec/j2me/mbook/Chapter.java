/*
 * Holds one page of the book, read from the stream as a single Section; the page's text is that
 * section's title, and an untitled section points to the page's data instead.
 */
package com.qualatec.j2me.mbook;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 章：书中的一页。记录即一个 Section；其标题是页的文字，无标题时其 BookText 指向页的数据。
 * 
 */
public final class Chapter
{
    /** 页的节。 */
    private Section content;

    /** 从输入流中读入一章。 */
    Chapter(Book book, DataInputStream input) throws IOException
    {
        this.content = new Section(this, input);
    }

    /** 返回章的节。 */
    public final Section getContent()
    {
        return content;
    }

    /** 返回章的标题；没有标题时为 null。 */
    public final String getText()
    {
        return content.getTitle();
    }
}
