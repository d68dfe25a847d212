/*
 * Parses one section record of a chapter and keeps its title, an optional text item used when the
 * title is blank, and its page information. Most header fields are read only to advance the
 * stream. The page range is either an explicit start and end, or, when both are -1, a count
 * followed by that many start and end index pairs. extractArgument is a standalone helper that
 * returns the text between "command(" and the first ")".
 */
package com.qualatec.j2me.mbook;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Section
{
    /** 节标题。 */
    private String title;

    /** 存储的数据。 */
    private BookText info;

    private Chapter owner;

    private int startPage;

    private int endPage;

    private int pairCount;

    private int[][] pairs;
    /** 初始化节。 */
    Section(Chapter owner, DataInputStream input) throws IOException
    {
        this.owner = owner;
        readFields(input);
    }

    /** 从输入流中读入数据。 */
    private void readFields(DataInputStream input) throws IOException
    {
        int id = input.readInt();

        int sequence = input.readInt();

        int format = input.readInt();

        int authorId = input.readInt();

        boolean visible = input.readBoolean();

        title = input.readUTF();
       
        // A blank title is stored as null, and a text item is read from the stream in its place;
        // when the title is not blank, no item is read here.
        if (null == title || title.trim().length() <=0)
        {
            title=null;
            info = PageIndex.readItem(input);
        }

        boolean hasIndex = input.readBoolean();
        if (hasIndex)
        {
            PageIndex.readItem(input);
        }

        String sectionPlain = input.readUTF();

        boolean hasAttachment = input.readBoolean();

        // 章节对应的页码
        this.startPage = input.readInt();// 开始页
        endPage = input.readInt();// 结束页

        // 开始页与结束页均为-1时,下面的int[][]中存放页码对<开始索引,结束索引;>
        pairCount = input.readInt();
        // 页码对的个数,如果为0就不存在下面的pairs
        if (this.startPage != -1 || this.endPage != -1 || pairCount <= 0)
        {
            return;
        }
        Vector pairList = new Vector();

        for (int i = 0; i < pairCount; i++)
        {
            int[] pair = new int[2];
            pair[0] = input.readInt();
            pair[1] = input.readInt();
            pairList.addElement(pair);
        }

        pairs = new int[pairCount][];
        pairList.copyInto(pairs);

    }

    /** 返回节标题。 */
    public final String getTitle()
    {
        return title;
    }

    /** 返回节文本。 */
    public final BookText getInfo()
    {
        return info;
    }

    public Section()
    {
    }

    /**
     * 匹配命令＋(＋字符串＋)
     * @param command 命令
     * @param content 内容
     * @return 命令中的参数(否则返回null)
     */
    public static String extractArgument(String command, String content)
    {
        // For command "go" and content "go(page2)", the substring starts after "go(" at 3 and ends
        // at ")" at 8, giving "page2"; content without "go(" gives null.
        if (content.startsWith(command))
        {
            int i = content.indexOf(command + "(");
            int j = content.indexOf(")");
            // 只要开始，结束的位置是以前的即可！
            if (i != -1 && j != -1 && i < j)
            {
                // 开始位置是(号的后面！
                return content.substring(i + command.length() + 1, j);
            }
        }
        return null;
    }
}
