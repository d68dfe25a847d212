/*
 * A doubly linked list of Node objects whose head, tail and size counter are kept in step by
 * append, insertAfter and remove. The links live in the nodes themselves, so a node can belong to
 * only one list at a time. sortedNodes ranks nodes by a filter's weight, and filteredIterator
 * hands traversal to FilteredIterator. clear drops the head and tail and resets the size.
 */
package unnamed;

import java.util.Vector;

/**
 * 节点双向链表。
 * 
 */
public final class NodeList
{
  /** 队首指针。 */
  private Node head;

  /** 队尾指针。 */
  private Node tail;

  /** 队列中结点数。 */
  private int size;

  /** 返回双向链表的表头。 */
  public final Node getHead()
  {
    return head;
  }

  /** 返回双向链表的表尾。 */
  public final Node getTail()
  {
    return tail;
  }

  /** 返回当前链表尺寸。 */
  public final int getSize()
  {
    return size;
  }

  /** 返回链表是否为空。 */
  public final boolean isEmpty()
  {
    // Emptiness is judged by head, not by size.
    if (head == null)
    {
      return true;
    }

    return false;
  }

  /**
   * 按权重从大到小返回链表中权重非零的结点。
   * 
   * @param filter
   *            权重计算条件。
   * @return 按权重排序的结点。
   */
  public final Vector sortedNodes(NodeFilter filter)
  {
    Vector weights = new Vector();
    Vector nodes = new Vector();

    // 计算每个结点的权重。
    for (Node node = head; node != null; node = node.getNext())
    {
      // 权重为0的结点略去。
      int weight = filter.getWeight(node);
      // A weight of 0 excludes the node; negative weights are kept and sort after positive ones.
      if (weight == 0)
      {
        continue;
      }

      Integer integer = new Integer(weight);

      // 查找权重在列表中的插入点。
      boolean found = false;
      for (int index = 0; index < weights.size(); index++)
      {
        // Because the test is >=, a node goes before earlier nodes of equal weight. Weights 5 (A),
        // 3 (B), 5 (C) in list order give C, A, B.
        if (weight >= ((Integer) weights.elementAt(index)).intValue())
        {
          weights.insertElementAt(integer, index);
          nodes.insertElementAt(node, index);
          
          found = true;
          break;
        }
      }

      if (found == false)
      {
        weights.addElement(integer);
        nodes.addElement(node);
      }
    }

    return nodes;
  }

  /**
   * 为链表尾添加节点。
   * 
   * @param node
   *            结点。
   */
  public final void append(Node node)
  {
    if (node == null)
    {
      return;
    }

    if (head == null)
    {
      this.tail = node;
      this.head = node;
      node.setPrev(null);
      this.size = 1;
    }
    else
    {
      node.setPrev(tail);
      tail.setNext(node);
      this.tail = node;
      size++;
    }

    // The new tail's next link is always cleared, so a node taken from elsewhere cannot bring a
    // stale chain with it.
    node.setNext(null);
  }

  /**
   * 将一个结点插入到指定结点前或后。
   * 
   * @param insert
   *            要插入的结点。
   * @param where
   *            插入点。若为空则将 insert 插入表尾。
   * @param afterWhere
   *            是否插入在 where 之后。
   */
  public final void insertAfter(Node insert, Node where, boolean afterWhere)
  {
    // 处理表为空或表尾插入的情形。
    if (isEmpty() || where == null)
    {
      // When where is null, the node goes to the tail whatever afterWhere says.
      append(insert);
      return;
    }

    // 检查插入点是否在链表中。
    boolean found = false;
    // Membership is checked by walking back from where until head is reached; a node from another
    // list fails this and raises IllegalArgumentException. The cost is linear in where's position.
    for (Node node = where; node != null; node = node.getPrev())
    {
      if (node == head)
      {
        found = true;
        break;
      }
    }

    if (!found)
    {
      throw new IllegalArgumentException();
    }

    if (afterWhere)
    {
      Node after = where.getNext();

      // 设置新结点的前趋、后继。
      where.setNext(insert);
      insert.setPrev(where);
      insert.setNext(after);

      // 更新后继结点，或在链尾时更新表尾。
      if (after != null)
      {
        after.setPrev(insert);
      }
      else
      {
        tail = insert;
      }
    }
    else
    {
      Node before = where.getPrev();

      // 设置新结点的前趋、后继。
      where.setPrev(insert);
      insert.setPrev(before);
      insert.setNext(where);

      // 更新前趋结点，或在链头时更新表头。
      if (before != null)
      {
        before.setNext(insert);
      }
      else
      {
        head = insert;
      }
    }

    ++size;
  }

  /**
   * 删除一个结点。
   * 
   * @param remove
   *            所要删去的结点。
   */
  public final void remove(Node remove)
  {
    // Nodes are matched by identity starting from head; a node that is not in the list leaves the
    // list unchanged.
    for (Node node = head; node != null; node = node.getNext())
    {
      if (node == remove)
      {
        // 更新表头、表尾及相邻结点。
        if (node == head)
        {
          head = node.getNext();
        }

        if (node == tail)
        {
          tail = node.getPrev();
        }

        if (node.getPrev() != null)
        {
          node.getPrev().setNext(node.getNext());
        }

        if (node.getNext() != null)
        {
          node.getNext().setPrev(node.getPrev());
          node.setNext(null);
        }

        // Afterwards both links of the removed node are null, since next was cleared above or was
        // already null.
        node.setPrev(null);

        --size;
        return;
      }
    }
  }

  /** 清空链表。 */
  public final void clear()
  {
    // Only prev links are cleared during the walk, because the next links are needed to keep
    // going; the nodes keep their next links afterwards.
    for (Node node = head; node != null; node = node.getNext())
    {
      node.setPrev(null);
    }

    head = null;
    tail = null;
    size = 0;
  }

  /** 返回过滤迭代器。 */
  public final FilteredIterator filteredIterator(NodeFilter filter)
  {
    return new FilteredIterator(this, filter);
  }

  /** 返回链表的表头。 */
  static Node headOf(NodeList list)
  {
    // Gives package code the first node without going through the public getter.
    return list.head;
  }
}
