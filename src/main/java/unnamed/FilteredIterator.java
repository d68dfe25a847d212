/*
 * Walks a NodeList from its head along getNext links and returns only the nodes the filter gives a
 * nonzero weight, or every node when the filter is null. hasNext looks one node ahead and caches
 * it. next returns that cached node or advances by itself. reset starts the walk over from the
 * head.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class FilteredIterator {
    private NodeList source;
    private Node lookahead;
    private Node current;
    private boolean exhausted;
    private NodeFilter filter;

    private FilteredIterator(final NodeList source, final NodeFilter filter, final byte b) {
        this.source = source;
        this.filter = filter;
        this.reset();
    }
    
    public final NodeList getSource() {
        return this.source;
    }

    /**
     * Starts at the list head when nothing has been returned yet, otherwise at the node after the
     * last one returned. Nodes of weight zero are skipped, and reaching the end marks the iterator
     * exhausted.
     */
    private Node advance() {
        if (this.exhausted) {
            return null;
        }
        Node next;
        if (this.current == null) {
            next = NodeList.headOf(this.source);
        } else {
            next = this.current.getNext();
        }
        if (this.filter != null) {
            while (next != null && this.filter.getWeight(next) == 0) {
                next = next.getNext();
            }
        }
        this.exhausted = (next == null);
        return next;
    }
    
    /**
     * Throws NoSuchElementException once the list is used up, as java.util.Iterator does.
     */
    public final Node next() {
        final Node next = (this.lookahead != null) ? this.lookahead : this.advance();
        if (next == null) {
            throw new NoSuchElementException();
        }
        this.current = next;
        this.lookahead = null;
        return this.current;
    }
    
    public final boolean hasNext() {
        if (!this.exhausted && this.lookahead == null) {
            this.lookahead = this.advance();
            if (this.lookahead == null) {
                this.exhausted = true;
            }
        }
        return !this.exhausted && this.lookahead != null;
    }
    
    public final void reset() {
        this.lookahead = null;
        this.current = null;
        this.exhausted = false;
    }

    FilteredIterator(final NodeList list, final NodeFilter filter) {
        this(list, filter, (byte) 0);
    }
}
