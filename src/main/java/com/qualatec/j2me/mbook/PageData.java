/*
 * Holds one cached page, with its index and bytes fixed at construction, plus the prev and next
 * links that make it a Node, so the page cache's NodeList can chain it.
 */
package com.qualatec.j2me.mbook;

import unnamed.Node;

/**
 * 缓存中的一页数据：页索引与页的字节。
 * 
 */
final class PageData implements Node
{
    /** 页索引。 */
    final int pageIndex;

    /** 页的数据。 */
    final byte[] bytes;

    private Node prev;

    private Node next;

    PageData(int pageIndex, byte[] bytes)
    {
        this.pageIndex = pageIndex;
        this.bytes = bytes;
    }

    public final Node getPrev()
    {
        return prev;
    }

    public final Node getNext()
    {
        return next;
    }

    public final void setPrev(Node node)
    {
        prev = node;
    }

    public final void setNext(Node node)
    {
        next = node;
    }
}
