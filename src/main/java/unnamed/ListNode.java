/*
 * A doubly linked node that carries one ScriptInvoker item and a removed mark, for use in a
 * NodeList. The Node setters cast their argument to ListNode, so only ListNode instances can be
 * linked to it. The static accessors give package code direct access to the fields. The dispatcher
 * passed to the constructor is not stored.
 */
package unnamed;

/**
 * 显示列表的显示行，定义了显示行的结构模型。
 * 
 */
final class ListNode
  implements Node
{
  /** 显示行所含有的项目。 */
  private ScriptInvoker item;

  /** 是否被删除。 */
  private boolean removed = false;

  /** 前一显示行。 */
  private ListNode prev;

  /** 后一显示行。 */
  private ListNode next;

  /**
   * 构造函数。
   * 
   * @param dispatcher
   *            所显示行隶属的显示列表。
   * @param item
   *            所要显示行显示的项目。
   */
  public ListNode(FrameDispatcher dispatcher, ScriptInvoker item)
  {
    this.item = item;
  }

  /** 返回该显示行的后一显示行。 */
  public final Node getNext()
  {
    return next;
  }

  /** 返回该显示行的前一显示行。 */
  public final Node getPrev()
  {
    return prev;
  }

  /** 设置该显示行的后一显示行。 */
  public final void setNext(Node next)
  {
    // Any other Node implementation causes a ClassCastException; null is accepted and ends the
    // chain.
    this.next = (ListNode) next;
  }

  /** 设置该显示行的前一显示行。 */
  public final void setPrev(Node prev)
  {
    this.prev = (ListNode) prev;
  }

  /** 返回显示行所含有的项目。 */
  static ScriptInvoker itemOf(ListNode node)
  {
    return node.item;
  }

  /** 返回显示行是否被删除。 */
  static boolean isRemoved(ListNode node)
  {
    return node.removed;
  }

  /** 返回后一显示行。 */
  static ListNode nextOf(ListNode node)
  {
    return node.next;
  }

  /** 返回前一显示行。 */
  static ListNode prevOf(ListNode node)
  {
    return node.prev;
  }

  /** 将显示行标记为已删除。 */
  static void markRemoved(ListNode node, boolean removed)
  {
    node.removed = removed;
  }
}
