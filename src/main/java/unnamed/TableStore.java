package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The named tables of the platform: a name -> DataSet map.
 * Stream: int n, then n x (UTF name, the DataSet's own format).
 */
public final class TableStore {
    /**
     * Every method locks this store, and the methods call each other under the same lock.
     */
    private final Hashtable tables = new Hashtable();

    public TableStore() {
    }

    public final synchronized DataSet get(final String name) {
        return (DataSet) this.tables.get(name);
    }

    public final synchronized void put(final String name, final DataSet set) {
        this.tables.put(name, set);
    }

    public final synchronized void remove(final String name) {
        this.tables.remove(name);
    }

    public final synchronized boolean containsTable(final String name) {
        return this.tables.containsKey(name);
    }

    public final synchronized Enumeration keys() {
        return this.tables.keys();
    }

    public final synchronized int count() {
        return this.tables.size();
    }

    public final synchronized void clear() {
        this.tables.clear();
    }

    /**
     * Writes the tables named (all tables when names is null); names with no table are left out.
     */
    public final synchronized void writeTables(final String[] names, final DataOutputStream out) throws IOException {
        final Vector chosen = new Vector();
        if (names == null) {
            // With no names, every table is written, in the Hashtable's order.
            final Enumeration e = this.tables.keys();
            while (e.hasMoreElements()) {
                chosen.addElement(e.nextElement());
            }
        } else {
            for (int i = 0; i < names.length; i++) {
                if (containsTable(names[i])) {
                    chosen.addElement(names[i]);
                }
            }
        }
        // The count written is the number of tables chosen, so names with no table leave no gap in
        // the stream.
        out.writeInt(chosen.size());
        for (int i = 0; i < chosen.size(); i++) {
            final String name = (String) chosen.elementAt(i);
            out.writeUTF(name);
            get(name).write(out);
        }
    }

    /**
     * Reads a stream of tables and files every one under its own name, replacing a table of that
     * name.
     */
    public final synchronized void readAll(final DataInputStream in) throws IOException {
        // A name that occurs twice in the stream keeps the later table.
        final int n = in.readInt();
        for (int i = 0; i < n; i++) {
            final String name = in.readUTF();
            put(name, new DataSet(in));
        }
    }

    /**
     * Reads a stream of tables and appends their rows to the table given, whatever names the
     * stream holds. A missing table is created with the columns read; otherwise the values of the
     * columns both have (by name) are copied.
     */
    public final synchronized void readTable(final String name, final DataInputStream in) throws IOException {
        final int n = in.readInt();
        for (int i = 0; i < n; i++) {
            // The stream's own name is read only to skip past it.
            in.readUTF();
            final DataSet read = new DataSet(in);
            // Looked up on each pass: the first table read becomes the target when none exists,
            // and later ones are appended to it.
            final DataSet target = get(name);
            if (target == null) {
                put(name, read);
            } else {
                append(target, read);
            }
        }
    }

    private static void append(final DataSet target, final DataSet source) {
        final ColumnMeta from = source.getMeta();
        final ColumnMeta to = target.getMeta();
        // Rows and columns are numbered from 1.
        for (int r = 1; r <= source.getRowCount(); r++) {
            source.setCurrentRow(r);
            // A row is added for every source row, even when no column name matches.
            target.addRow();
            for (int c = 1; c <= from.size(); c++) {
                final String column = from.getName(c);
                for (int k = 1; k <= to.size(); k++) {
                    // Names match ignoring case and surrounding spaces; the value is set under the
                    // source's spelling.
                    if (to.getName(k).toUpperCase().trim().equals(column.toUpperCase().trim())) {
                        target.setValue(column, source.getValue(c));
                        break;
                    }
                }
            }
        }
    }
}
