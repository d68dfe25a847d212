package unnamed;

import java.util.Hashtable;

/**
 * A data node of plain key/value pairs: handed to AppRuntime.loadWidget, it resolves the
 * {@code @{key}} values of the XML (e.g. msgBox.xml's ebookMsg); EBook keeps one as the sink of its
 * popups' values.
 */
public class Bindings extends TreeNode {

    private Hashtable values = new Hashtable();

    public Bindings() {
    }

    /** Stores the value and tells the bound widgets that key changed. */
    public final void put(final String key, final Object value) {
        // A null key or value makes Hashtable throw NullPointerException before any listener hears
        // of the change.
        this.values.put(key, value);
        // This runs after the store, so bound widgets reading findLocal see the new value.
        dispatch(key);
    }

    /** Drops every value and every bound widget. */
    public final void dispose() {
        this.values.clear();
        removeAllListeners();
    }

    protected Object findLocal(final String key) {
        return this.values.get(key);
    }
}
