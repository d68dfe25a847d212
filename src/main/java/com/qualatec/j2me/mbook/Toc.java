/*
 * Reads a table-of-contents block: a non-negative count, then that many records of an int id, a
 * UTF name and a UTF URL. These are stored in three parallel arrays, where index i describes entry
 * i. Three more UTF strings and an optional text item follow; they are read only to move the
 * stream past the block.
 */
package com.qualatec.j2me.mbook;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 目录。
 * 
 */
public final class Toc
{
    /** 目录条数。 */
    private int count;
    private int[] ids;

    /** 目录名称。 */
    private String[] names;

    /** 章节 URL. */
    private String[] urls;

    /** 所属文件 */
    private Book book;
    
    /**
     * 构造函数。
     */
    Toc(Book book, DataInputStream input) throws IOException
    {
        this.book = book;

        read(input);
    }
    private void read(DataInputStream input) throws IOException
    {
        count = input.readInt();
        // A negative count is rejected before any array is sized from it.
        if (count < 0)
        {
            throw new IOException("目录条数无效.");
        }
        Vector idList = new Vector();
        Vector nameList = new Vector();
        Vector urlList = new Vector();
        for (int i = 0; i < count; i++)
        {
            idList.addElement(new Integer(input.readInt()));
            nameList.addElement(input.readUTF());
            urlList.addElement(input.readUTF());
        }
        this.ids = new int[count];
        this.names = new String[count];
        this.urls = new String[count];
        for (int i = 0; i < count; i++)
        {
            ids[i] = ((Integer) idList.elementAt(i)).intValue();
        }
        nameList.copyInto(this.names);
        urlList.copyInto(this.urls);

        input.readUTF();

        input.readUTF();

        input.readUTF();

        boolean hasIndex = input.readBoolean();
        if (hasIndex)
        {
           PageIndex.readItem(input);
        }
    }
}
