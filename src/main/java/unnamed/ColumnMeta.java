package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The columns of a DataSet, numbered from 1. Each column has a label, a name (the one DataSet
 * looks columns up by), an alias, a type (0..5 = INT, LONG, STRING, DATE, BYTE, ABYTE) and a
 * precision (the "Size" of getTableSchema).
 * Stream: int n, then n x (UTF label, UTF name, UTF alias, int type, int precision).
 */
public final class ColumnMeta {
    /**
     * The five vectors run in parallel: element i-1 of each belongs to column i. add and remove
     * touch all five, so they always have the same length.
     */
    private final Vector labels = new Vector();
    private final Vector names = new Vector();
    private final Vector aliases = new Vector();
    private final Vector types = new Vector();
    private final Vector precisions = new Vector();

    public ColumnMeta() {
    }

    /**
     * Reads the layout write() makes; a read failure is thrown unchecked, as DataSet does.
     */
    public ColumnMeta(final DataInputStream in) {
        try {
            final int n = in.readInt();
            for (int i = 0; i < n; i++) {
                final String label = in.readUTF();
                final String name = in.readUTF();
                final String alias = in.readUTF();
                final int type = in.readInt();
                final int precision = in.readInt();
                // Going through add keeps the five vectors aligned. If a read fails part-way, the
                // constructor throws and no half-filled object is handed out.
                add(label, name, alias, type, precision);
            }
        } catch (IOException e) {
            // Only the message of the IOException is passed on, not the exception itself.
            throw new RuntimeException(e.getMessage());
        }
    }

    public final void write(final DataOutputStream out) throws IOException {
        final int n = size();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            // The casts expect what add stored. A null label, name or alias makes writeUTF throw
            // NullPointerException here.
            out.writeUTF((String) this.labels.elementAt(i));
            out.writeUTF((String) this.names.elementAt(i));
            out.writeUTF((String) this.aliases.elementAt(i));
            out.writeInt(((Integer) this.types.elementAt(i)).intValue());
            out.writeInt(((Integer) this.precisions.elementAt(i)).intValue());
        }
    }

    /**
     * Appends a column.
     */
    public final void add(final String label, final String name, final String alias, final int type, final int precision) {
        this.labels.addElement(label);
        this.names.addElement(name);
        this.aliases.addElement(alias);
        this.types.addElement(new Integer(type));
        this.precisions.addElement(new Integer(precision));
    }

    /**
     * Removes column i (1-based); later columns move down one place.
     */
    public final void remove(final int i) {
        // i is 1-based. 0 or anything above size() throws ArrayIndexOutOfBoundsException before
        // any vector changes.
        this.labels.removeElementAt(i - 1);
        this.names.removeElementAt(i - 1);
        this.aliases.removeElementAt(i - 1);
        this.types.removeElementAt(i - 1);
        this.precisions.removeElementAt(i - 1);
    }

    public final int size() {
        // names stands for all five vectors, since they always have the same length.
        return this.names.size();
    }

    public final String getName(final int i) {
        return (String) this.names.elementAt(i - 1);
    }

    public final String getAlias(final int i) {
        return (String) this.aliases.elementAt(i - 1);
    }

    public final int getType(final int i) {
        return ((Integer) this.types.elementAt(i - 1)).intValue();
    }

    /** The precision given to add. */
    public final int getPrecision(final int i) {
        return ((Integer) this.precisions.elementAt(i - 1)).intValue();
    }
}
