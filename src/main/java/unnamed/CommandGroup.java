package unnamed;

import java.util.Hashtable;

/**
 * A data group made by the script (ViewBridge.newGroup): values put here are what
 * {@code @{key}} reads in a screen or widget loaded with the group as its data, and nodes bound
 * here are lists for it. Reached through ViewBridge.invoke(handle, op, args).
 */
public final class CommandGroup extends TreeNode {

    private final Hashtable values = new Hashtable();

    protected final Object findLocal(String key) {
        return values.get(key);
    }

    /**
     * Ops: put(key, value) (a null value removes it; listeners hear the key), get(key),
     * bind(key, node), unbind(key, node) (size after, or -1), remove(key). Other ops give null.
     */
    public final Object invoke(String op, Object[] args) {
        // The key is args[0].toString(). With no args or a null first argument, every op returns
        // null and changes nothing.
        String key = args != null && args.length > 0 && args[0] != null ? args[0].toString() : null;
        Object value = args != null && args.length > 1 ? args[1] : null;
        if (key == null) {
            return null;
        }
        if ("put".equals(op)) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            // dispatch runs for a removal as well as a store, so listeners hear both.
            dispatch(key);
        } else if ("get".equals(op)) {
            return lookupValue(key);
        } else if ("bind".equals(op) && value instanceof TreeNode) {
            return new Integer(bind(key, (TreeNode) value, null, false));
        } else if ("unbind".equals(op) && value instanceof TreeNode) {
            return new Integer(unbind(key, (TreeNode) value));
        } else if ("remove".equals(op)) {
            // The local value goes first, then TreeNode's remove for the same key.
            values.remove(key);
            remove(key);
        }
        return null;
    }
}
