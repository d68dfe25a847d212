package unnamed;

/**
 * An element of a NodeList: a doubly linked node.
 */
public interface Node {
    /**
     * Links must agree both ways: a's next is b exactly when b's prev is a.
     */
    Node getNext();

    Node getPrev();

    void setNext(Node next);

    void setPrev(Node prev);
}
