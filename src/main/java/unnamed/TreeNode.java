/*
 * Keyed store in which each key maps to a NodeList of child TreeNodes. Registered Widget listeners
 * hear of each bind, unbind and key removal through onChange, with a byte code for the kind of
 * change. lookupValue first asks the overridable findLocal hook, then falls back to an iterator
 * over the key's list. Nodes also carry prev and next links.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class TreeNode implements Node {

    /**
     * Created by the first bind; until then lookups return null and unbind and remove do nothing.
     */
    private Hashtable entries;
    private Vector listeners;
    private TreeNode next;
    private TreeNode prev;

    public final Node getPrev() {
        return prev;
    }

    public final Node getNext() {
        return next;
    }

    public final void setPrev(Node prev) {
       this.prev = (TreeNode)prev;
    }

    public final void setNext(Node next) {
        this.next = (TreeNode)next;
    }

    public final Object lookupValue(String key) {
        Object o;
        // findLocal returns null here, so a plain TreeNode always answers from its entries.
        if ((o = findLocal(key)) == null) {
            final NodeList nodeList;
            o = ((nodeList = getEntry(key)) != null) ? nodeList.filteredIterator(null) : null;
        }
        return o;
    }

    protected Object findLocal(String expr) {
        return null;
    }

    public final String getString(String key) {
        try {
            // A value that is not a String throws ClassCastException, which is caught and turned
            // into null.
            return (String) lookupValue(key);
        } catch (Exception e) {
            return null;
        }
    }

    public final NodeList getEntry(String _key) {
        try {
            if (entries == null) {
                return null;
            } else {
                return (NodeList) entries.get(_key);
            }
        } catch (Exception e) {
            return null;
        }
    }


    public final int bind(String key, TreeNode node, TreeNode anchor, boolean before) {
        if (node != null) {
            final TreeNode tree = this;
            if (entries == null) {
                tree.entries = new Hashtable();
            }
            NodeList nodeList;
            // The containsKey test covers a key stored with a value that is not a NodeList.
            // getEntry hides the failed cast as null, nodeList stays null, and bind returns -1
            // without replacing that value.
            if ((nodeList = tree.getEntry(key)) == null && !tree.entries.containsKey(key)) {
                nodeList = new NodeList();
                tree.entries.put(key, nodeList);
            }
            if (nodeList != null) {
                // Anchored insertion needs a non-empty list; otherwise the node is appended and
                // listeners get code 1. An anchored insert sends code 3 when before is set and 2
                // otherwise.
                if (!nodeList.isEmpty() && anchor != null) {
                    try {
                        nodeList.insertAfter(node, anchor, before);
                        notifyListeners(before ? (byte)3 : (byte)2, key, node, null);
                    } catch (Exception e) {
                        Logger.printError(e);
                    }
                } else {
                    nodeList.append(node);
                    notifyListeners((byte)1, key, node, null);
                }
                // Returns the list size after the call, even when insertAfter threw and the error
                // was only logged.
                return nodeList.getSize();
            }
        }
        return -1;
    }

    public final int unbind(String key, TreeNode node) {
        if (node != null && this.entries != null) {
            final NodeList nodeList;
            int size;
            if ((nodeList = getEntry(key)) != null) {
                size = nodeList.getSize();
                // Listeners are told of the removal even if the node was not in the list. The
                // method returns the new size only if the list actually shrank, otherwise -1.
                nodeList.remove(node);
                notifyListeners((byte)4, key, node, null);
                if (nodeList.getSize() < size) {
                    return size - 1;
                }
            }
            return -1;
        }
        return -1;
    }

    public final void remove(String key) {
        if (this.entries != null) {
            this.entries.remove(key);
            this.notifyListeners((byte)7, key, null, null);
        }
    }

    public final void addListener(Widget listener) {
        // A listener already registered is ignored. A new one gets this node as its source and is
        // refreshed at once.
        if (listeners == null) {
            listeners = new Vector();
        } else if (listeners.contains(listener)) {
            return;
        }
        listeners.addElement(listener);
        listener.setSource(this);
        listener.refresh();
    }

    public final void removeListener(Widget listener) {
        if (this.listeners != null) {
            listener.setSource(null);
            this.listeners.removeElement(listener);
        }
    }

    public final void removeAllListeners() {
        if (this.listeners != null) {
            for (int i = this.listeners.size() - 1; i >= 0; i--) {
                ((Widget) this.listeners.elementAt(i)).setSource(null);
            }
            this.listeners.removeAllElements();
        }
    }

    protected void dispatch(String id) {
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                ((Widget) listeners.elementAt(i)).handleEvent(id);
            }
        }
    }

    /**
     * Iterating from the last index means a listener that removes itself during its callback does
     * not shift the listeners still to be called.
     */
    private void notifyListeners(byte type, String k, TreeNode value, FilteredIterator filter) {
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                ((Widget) listeners.elementAt(i)).onChange(type, k, value, filter);
            }
        }
    }
}
