/*
 * Holds an e-book's chapters and page index, filled from one binary stream by load. load checks a
 * leading UTF signature, reads past a header of version, strings, ints and a long, then an
 * optional text item and an optional table of contents. It then reads a count-prefixed list of
 * chapters, each parsed from the same stream, and finally the index tables. Any failure is
 * rethrown as the original Throwable through sneakyThrow, so load declares no exceptions. dispose
 * nulls both chapters and index, so it must be the last call on a book.
 */
package com.qualatec.j2me.mbook;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 电子书。
 * 
 */
public class Book
{
    /** 标志。 */
    private String signature;

    /** 章节列表。 */
    protected Vector chapters = new Vector();

    /** 课件名称。 */
    private String name;

    /** 页面索引。 */
    private PageIndex index = new PageIndex(this);

    /**
     * 构造函数。
     * 
     * @param name
     *            课件名称。
     */
    public Book(String name)
    {
        this.name = name;
    }

    /** 销毁电子书。 */
    public final void dispose()
    {
        chapters.removeAllElements();
        chapters = null;

        index.clear();
        index = null;
    }

    /** 从输入流中读入电子书数据。 */
    final void load(DataInputStream input)
    {
        try
        {
            signature = input.readUTF();
            // The stream must start with this exact UTF signature; anything else ends loading with
            // an IOException, which the catch below rethrows unchanged.
            if (!"QUALATEC-EBOOK".equals(signature))
            {
                throw new IOException("不是EBook数据.");
            }

            // The header values from here to the backup path are read only to advance the stream;
            // none of them is kept.
            int version = input.readInt();

            String user = input.readUTF();

            String mcSign = input.readUTF();

            int format = input.readInt();

            int totalPage = input.readInt();

            long editTime = input.readLong();

            String bakPath = input.readUTF();

            boolean flag = input.readBoolean();
            // The boolean says whether a text item follows; it is parsed and discarded so that
            // later reads stay aligned.
            if (flag)
            {
                PageIndex.readItem(input);
                
            }

            flag = input.readBoolean();
          
            if (flag)
            {
                new Toc(this, input);
            }

            // Each chapter reads its own record in turn, so a chapter's position in the vector is
            // its stream order and the index getChapter uses.
            int count = input.readInt();

            for (int i = 0; i < count; i++)
            {
                Chapter chapter = new Chapter(this, input);
                this.chapters.addElement(chapter);
            }

            if (chapters == null)
            {
                chapters = new Vector(0);
            }
           
            // This must come after the chapter loop, because readTables sizes its arrays from
            // chapters.size() + 1.
            index.readTables(input);
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /** 取得课件名称。 */
    public final String getName()
    {
        return name;
    }

    /** 取得页面索引。 */
    public final PageIndex getIndex()
    {
        return index;
    }

    /**
     * 取得电子书的章总数。
     * 
     * @return 电子书章总数。
     */
    public final int getChapterCount()
    {
        return chapters.size();
    }

    /**
     * 取得所需索引的章。
     * 
     * @param index
     *            所需索引号。
     * @return 章。
     */
    public final Chapter getChapter(int index)
    {
        return (Chapter) chapters.elementAt(index);
    }

    /** 不经声明抛出受检异常。 */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked exception leave without a throws clause; the method
        // never returns normally.
        throw (T) thrown;
    }
}
