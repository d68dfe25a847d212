/*
 * Holds one text entry read from a stream: an int index, then a UTF string that is skipped, then
 * the UTF text. toString returns the text, so the entry can be displayed as it is.
 */
package com.qualatec.j2me.mbook;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 文本映射条目。
 * 
 */
public final class BookText
{
    /** 索引号。 */
    private int index;

    /** 存储的数据。 */
    private String text;

    /** 初始化文本映射条目。 */
    BookText(DataInputStream input) throws IOException
    {
        this.index = input.readInt();
        input.readUTF();
        this.text = input.readUTF();
    }

    /** 返回文本。 */
    public final String getText()
    {
        return text;
    }

    /** 返回文本索引号。 */
    public final int getIndex()
    {
        return index;
    }

    /** 返回文本。 */
    public final String toString()
    {
        return text;
    }
}
