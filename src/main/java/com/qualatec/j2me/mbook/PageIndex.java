/*
 * Keeps per-chapter start and length tables for a Book, and offers helpers that read from a
 * stream. readTables must run after the book's chapters are loaded, since it reads chapters.size()
 * + 1 pairs of ints. Slot 0 holds the first pair in the stream, and chapter i maps to slot i + 1.
 * unpackEntries decodes a separate count-prefixed blob of key and byte-array pairs into a
 * Hashtable. clear releases every table.
 */
package com.qualatec.j2me.mbook;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 页面索引数据。
 * 
 */
public final class PageIndex
{
    /** 索引数据所属的电子书。 */
    private Book book;

    /** 索引表项。 */
    private Vector pages = new Vector();

    /** 章开始索引表。 */
    private int[] starts;

    /** 章长表。 */
    private int[] lengths;

    /** 初始化页面索引数据。 */
    public PageIndex(Book book)
    {
        this.book = book;
    }

    /** 清除索引数据。 */
    public final void clear()
    {
        pages.removeAllElements(); // 先清除再释放空间！
        pages = null;
        starts = null;
        lengths = null;
    }

    /**
     * 取得所需章(含章节)的起始页。
     * 
     * @param index
     *            所需章索引。
     * @return 所需章起始索引。
     */
    public final int getStart(int index)
    {
        // The chapter index is shifted by one into the table. With 3 chapters the arrays hold 4
        // slots: chapter 2 reads slot 3, while index 3 or more returns 0.
        if (index + 1 >= starts.length)
        {
            return 0;
        }

        return starts[index + 1];
    }

    /**
     * 取得所需章(含章节)的长度。
     * 
     * @param index
     *            所需章索引。
     * @return 所需章长度。
     */
    public final int getLength(int index)
    {
        if (index + 1 >= starts.length)
        {
            return 0;
        }

        return lengths[index + 1];
    }

    /** 从输入流中读入一条索引项。 */
    public static BookText readItem(DataInputStream input) throws IOException
    {
        // Parses one BookText; callers that only need to move past an item discard the result.
        return new BookText(input);
    }
    
    /** 从输入流中读入索引表。 */
    final void readTables(DataInputStream input) throws IOException
    {
        int count = book.chapters.size() + 1;

        starts = new int[count];
        lengths = new int[count];

        for (int i = 0; i < count; i++)
        {
            // Start and length are interleaved in the stream for each slot.
            starts[i] = input.readInt();
            lengths[i] = input.readInt();
        }
    }
    
    public static Hashtable unpackEntries(byte[] data)
    {
        try
        {
            Hashtable userSettings = new Hashtable();

            // Null or empty input gives an empty table rather than an error.
            if (null == data || data.length <= 0)
            {
                return userSettings;
            }

            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            try
            {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // Layout: an int count, then for each entry a UTF key, an int length and that many
                // bytes.
                int count = dis.readInt();
                
                for (int i = 0; i < count; i++)
                {
                    String key = dis.readUTF();
                    int length = dis.readInt();
                    // Negative lengths and lengths larger than the bytes left are rejected before
                    // the buffer is allocated.
                    if (length < 0 || length > dis.available())
                    {
                        throw new IOException("数据长度无效.");
                    }
                    byte[] val = new byte[length];
                    
                    dis.read(val);

                    // A repeated key replaces the earlier value.
                    userSettings.put(key, val);
                }

            }
            catch (IOException e)
            {
                throw e;
            }
            finally
            {
                dis.close();
                bais.close();
            }

            return userSettings;
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /** 不经声明抛出受检异常。 */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
