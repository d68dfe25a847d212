/*
 * Keeps an ordered list of script invokers and offers each event to them from the tail toward the
 * head until one consumes it. Adding an invoker starts it and removing one stops it. Adding,
 * removing and dispatch all lock the same monitor. Removals made while a dispatch is running only
 * mark the node, and the outermost dispatch sweeps those nodes out when it finishes.
 */
package unnamed;

public final class FrameDispatcher {

    private final NodeList frames = new NodeList();
    /**
     * Nesting depth of dispatch calls, and how many nodes were marked removed meanwhile; the sweep
     * runs only when the depth is back to zero and that count is nonzero.
     */
    private int dispatchDepth = 0;
    private int pendingRemovals = 0;
    private final Object lock = new Object();

    /**
     * Skips nodes already marked removed, so an invoker removed during a dispatch is no longer
     * found and can be added again as a fresh node.
     */
    private ListNode findFrameNode(ScriptInvoker invoker) {
        synchronized(this.lock) {
            ListNode node = (ListNode)this.frames.getHead();

            while(node != null) {
                if (ListNode.itemOf(node) == invoker && !ListNode.isRemoved(node)) {
                    return node;
                }

                node = ListNode.nextOf(node);
            }

            return null;
        }
    }

    public final boolean addFrame(ScriptInvoker invoker) {
        synchronized(this.lock) {
            if (this.findFrameNode(invoker) == null) {
                ListNode node = new ListNode(this, invoker);
                this.frames.append(node);
                // Started only after its node is in the list; a duplicate returns false without
                // being started again.
                invoker.start();
                return true;
            } else {
                return false;
            }
        }
    }

    public final boolean removeFrame(ScriptInvoker invoker) {
        synchronized(this.lock) {
            ListNode node;
            if ((node = this.findFrameNode(invoker)) != null) {
                this.detachNode(node);
                return true;
            } else {
                return false;
            }
        }
    }

    public final void removeAll() {
        synchronized(this.lock) {
            ListNode previous;
            // Walks from the tail, saving the previous link first because detaching can unlink the
            // current node.
            for(ListNode node = (ListNode)this.frames.getTail(); node != null; node = previous) {
                previous = ListNode.prevOf(node);
                this.detachNode(node);
            }

        }
    }

    // While dispatching, nodes are only marked and removed once dispatch finishes
    private void detachNode(ListNode node) {
        if (this.dispatchDepth == 0) {
            this.frames.remove(node);
        } else {
            ListNode.markRemoved(node, true);
            ++this.pendingRemovals;
        }

        ListNode.itemOf(node).stop();
    }

    public final boolean dispatch(Object source, Object[] args) {
        boolean consumed = false;
        synchronized(this.lock) {
            ++this.dispatchDepth;
            ListNode node = (ListNode)this.frames.getTail();

            while(node != null) {
                // A false return from invoke means the event was consumed, which stops the walk.
                if (!ListNode.isRemoved(node) && !ListNode.itemOf(node).invoke(source, args)) {
                    consumed = true;
                    break;
                }
                node = ListNode.prevOf(node);
            }

            --this.dispatchDepth;
            if (this.dispatchDepth == 0 && this.pendingRemovals != 0) {
                node = (ListNode)this.frames.getHead();

                while(node != null) {
                    if (!ListNode.isRemoved(node)) {
                        node = ListNode.nextOf(node);
                    } else {
                        ListNode next = ListNode.nextOf(node);
                        this.frames.remove(node);
                        node = next;
                    }
                }

                this.pendingRemovals = 0;
            }

            return consumed;
        }
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer("framesHandler :");

        for(ListNode node = (ListNode)this.frames.getTail(); node != null; node = ListNode.prevOf(node)) {
            String name = ListNode.itemOf(node).getClass().getName();
            // Strips the package; a name without a dot keeps its whole text because lastIndexOf
            // gives -1.
            buffer.append("\n > ").append(name.substring(name.lastIndexOf('.') + 1));
        }

        return buffer.toString();
    }
}
