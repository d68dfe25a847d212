/*
 * Holds an in-memory table of typed rows with a row cursor, and reads and writes it as a binary
 * stream. Column metadata lives in ColumnMeta. Each row is a Hashtable from a 1-based column
 * Integer to its value, and columnIndexes maps each column name, upper-cased and trimmed, to that
 * index. Value reads and writes act on currentRow, a 1-based cursor moved by addRow, setCurrentRow
 * and removeCurrentRow; 0 means no row is selected. The stream holds the metadata, then an int row
 * count, then each row's columns in order, each encoded by its type code from 0 to 5.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class DataSet {
    /**
     * Shared per-type defaults returned by getDefaultValue for new rows, new columns and null
     * values; the same objects are placed in every row that uses them.
     */
    private static Integer defaultInt;
    private static Long defaultLong;
    private static Date defaultDate;
    private static Byte defaultByte;
    private static byte[] defaultBytes;
    private ColumnMeta meta;
    /**
     * Names for the type codes 0 to 5, indexed by code, and returned by getTypeName.
     */
    private static final String[] typeNames;
    /**
     * Maps each upper-cased, trimmed column name to its 1-based Integer index.
     */
    private Hashtable columnIndexes;
    /**
     * One Hashtable per row, keyed by 1-based column Integer.
     */
    private Vector rows;
    /**
     * 1-based index into rows; 0 when no row is selected.
     */
    private int currentRow;
    
    public DataSet() {
        this.meta = null;
        this.columnIndexes = new Hashtable();
        this.rows = new Vector();
        this.currentRow = 0;
        this.meta = new ColumnMeta();
    }
    
    /**
     * Reads the metadata, indexes the column names, then reads an int row count and that many
     * rows, decoding each column by its metadata type. An unknown type code or a read failure
     * becomes a RuntimeException carrying the IOException message.
     */
    public DataSet(DataInputStream inputStream) {
        this.meta = null;
        this.columnIndexes = new Hashtable();
        this.rows = new Vector();
        this.currentRow = 0;
        if (inputStream == null) {
            throw new RuntimeException("DataSet init  parameter is null.");
        }
        this.meta = new ColumnMeta(inputStream);
        final int n = this.meta.size();
        // Because names are upper-cased and trimmed, lookups ignore case and outer spaces, and a
        // repeated name keeps the later index.
        for (int i = 1; i <= n; i++) {
            final Integer value = new Integer(i);
            this.columnIndexes.put(this.meta.getName(i).toUpperCase().trim(), value);
        }
        try {
            final int row = inputStream.readInt();
            int j = 0;
            Integer value2 = null;
            for (j = 0; j < row; ++j) {
                final Hashtable record = new Hashtable();
                for (int k = 1; k <= n; ++k) {
                    value2 = new Integer(k);
                    switch (this.meta.getType(k)) {
                        case 0: {
                            record.put(value2, new Integer(inputStream.readInt()));
                            break;
                        }
                        case 1: {
                            record.put(value2, new Long(inputStream.readLong()));
                            break;
                        }
                        case 2: {
                            String value3 = null;
                            // A string that contains "java.lang." is stored as an empty string.
                            if ((value3 = inputStream.readUTF()) == null || value3.indexOf("java.lang.") >= 0) {
                                value3 = "";
                            }
                            record.put(value2, value3);
                            break;
                        }
                        case 3: {
                            record.put(value2, new Date(inputStream.readLong()));
                            break;
                        }
                        case 4: {
                            record.put(value2, new Byte(inputStream.readByte()));
                            break;
                        }
                        case 5: {
                            // A byte array is stored as an int length prefix followed by that many
                            // bytes.
                            final int len = inputStream.readInt();
                            byte[] bytes = readBytes(inputStream, len);
                            record.put(value2, bytes);
                            break;
                        }
                        default: {
                            throw new IOException("read table column type error");
                        }
                    }
                }
                this.rows.addElement(record);
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        this.currentRow = 0;
    }
    
    /**
     * Reads exactly len bytes. The read buffer is capped at 4096 bytes and the output grows only
     * as bytes arrive; for example, len 10000 takes at least three reads. A negative length
     * throws, and so does an end of stream that comes before len bytes; len 0 returns an empty
     * array.
     */
    private static byte[] readBytes(final DataInputStream in, final int len) throws IOException {
        if (len < 0) {
            throw new IOException("read table column length error");
        }
        final byte[] chunk = new byte[Math.min(len, 4096)];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than requested, so the loop continues until remaining
            // reaches 0.
            final int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    /**
     * Returns the name for a type code, or an empty string for any code outside 0 to 5.
     */
    public static String getTypeName(final int type) {
        if (type >= 0 && type < DataSet.typeNames.length) {
            return DataSet.typeNames[type];
        }
        return "";
    }
    
    /**
     * Writes the metadata, the row count and every row in the layout the stream constructor reads.
     * It moves currentRow through each row in turn, so it leaves the cursor on the last row. It
     * throws when no column is defined, and IOExceptions are rethrown as RuntimeException with
     * their message.
     */
    public final void write(final DataOutputStream outputStream) {
        try {
            if (this.meta != null && this.meta.size() > 0) {
                this.meta.write(outputStream);
                final int rowCount = this.rows.size();
                outputStream.writeInt(rowCount);
                final int columnCount = this.meta.size();
                int currentType = 0;
                for (int i = 1; i <= rowCount; ++i) {
                    this.setCurrentRow(i);
                    for (int j = 1; j <= columnCount; ++j) {
                        currentType = this.meta.getType(j);
                        switch (currentType) {
                            case 0: {
                                Object value = this.getValue(j);
                                int intValue = 0;
                                if (value != null) {
                                    // Values are converted through their string form, so an
                                    // Integer and a numeric String both work; null writes 0.
                                    intValue = Integer.parseInt(value.toString());
                                }
                                outputStream.writeInt(intValue);
                                break;
                            }
                            case 1: {
                                Object value = this.getValue(j);
                                long longValue = 0L;
                                if (value != null) {
                                    longValue = Long.parseLong(value.toString());
                                }
                                outputStream.writeLong(longValue);
                                break;
                            }
                            case 2: {
                                final String strValue = this.getString(j);
                                outputStream.writeUTF(strValue);
                                break;
                            }
                            case 3: {
                                Object value = this.getValue(j);
                                Date dateValue = null;
                                if (value != null) {
                                    dateValue = (Date)value;
                                }
                                outputStream.writeLong(dateValue.getTime());
                                break;
                            }
                            case 4: {
                                Object value = this.getValue(j);
                                byte byteValue = 0;
                                if (value != null) {
                                    byteValue = Byte.parseByte(value.toString());
                                }
                                outputStream.writeByte(byteValue);
                                break;
                            }
                            case 5: {
                                // Null and empty arrays are both written with length 0, which
                                // reads back as an empty array.
                                final byte[] bytes = (byte[])this.getValue(j);
                                if (bytes != null && bytes.length != 0) {
                                    outputStream.writeInt(bytes.length);
                                    outputStream.write(bytes);
                                    break;
                                }
                                // the reader expects a length prefix even for empty arrays
                                outputStream.writeInt(0);
                                break;
                            }
                            default: {
                                throw new IOException("read table column type error");
                            }
                        }
                    }
                }
            }
            else {
                throw new IOException("not define clumn meta");
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * Rebuilds the whole name index after each add so indexes follow the metadata order; rows
     * already there get the new column's default.
     */
    public final void defineColumn(final String label, final String name, final String alias, final int columnType, final int precision) {
        // After the add, the new column's index equals meta.size(); for example, a fourth column
        // is stored under Integer 4 in every existing row.
        this.meta.add(label, name, alias, columnType, precision);
        final int length = this.meta.size();
        for (int i = 0; i < this.rows.size(); ++i) {
            ((Hashtable) this.rows.elementAt(i)).put(new Integer(length), this.getDefaultValue(length));
        }
        this.columnIndexes.clear();
        for (int i = 1; i <= length; ++i) {
            final Integer colIndex = new Integer(i);
            this.columnIndexes.put(this.meta.getName(i).toUpperCase().trim(), colIndex);
        }
    }
    
    /**
     * Rows are keyed by column Integer, so the values of later columns move down one slot with
     * their columns.
     */
    public final void removeColumn(final String name) {
        // Throws when name is not a defined column.
        final int index = this.columnIndex(name);
        final int count = this.meta.size();
        for (int i = 0; i < this.rows.size(); ++i) {
            final Hashtable record = (Hashtable) this.rows.elementAt(i);
            // Example: removing column 2 of 4 copies the value under key 3 to key 2 and key 4 to
            // key 3; a missing later value removes the earlier key instead.
            for (int k = index; k < count; ++k) {
                final Object next = record.get(new Integer(k + 1));
                if (next == null) {
                    record.remove(new Integer(k));
                } else {
                    record.put(new Integer(k), next);
                }
            }
            // After the shift, the highest key holds a copy of the value one slot below it, so it
            // is dropped.
            record.remove(new Integer(count));
        }
        this.meta.remove(index);
        final int length = this.meta.size();
        this.columnIndexes.clear();
        int index2 = 0;
        // Names are renumbered from 1 in metadata order, matching the shifted row keys; a column
        // whose name is null is left out of the index.
        for (int j = 1; j <= length; ++j) {
            if (this.meta.getName(j) != null) {
                this.columnIndexes.put(this.meta.getName(j).toUpperCase().trim(), new Integer(index2 + 1));
                ++index2;
            }
        }
    }
    
    public final int getRowCount() {
        return this.rows.size();
    }
    
    /**
     * Out-of-range current rows are ignored; after the last row goes, the row before it is current.
     */
    public final void removeCurrentRow() {
        if (this.currentRow <= 0 || this.currentRow > this.rows.size()) {
            return;
        }
        this.rows.removeElementAt(this.currentRow - 1);
        // Example: with 3 rows and row 3 current, the removal leaves 2 rows with row 2 current.
        // Removing a middle row leaves the cursor on the row that followed it, and removing the
        // only row sets it to 0.
        if (this.currentRow > this.rows.size()) {
            this.currentRow = this.rows.size();
        }
    }
    
    /**
     * Any type code outside 0 to 5 defaults to an empty string.
     */
    private Object getDefaultValue(final int col) {
        Object defaultValue = null;
        switch (this.meta.getType(col)) {
            case 0: {
                defaultValue = DataSet.defaultInt;
                break;
            }
            case 1: {
                defaultValue = DataSet.defaultLong;
                break;
            }
            case 2: {
                defaultValue = "";
                break;
            }
            case 3: {
                defaultValue = DataSet.defaultDate;
                break;
            }
            case 4: {
                defaultValue = DataSet.defaultByte;
                break;
            }
            case 5: {
                defaultValue = DataSet.defaultBytes;
                break;
            }
            default: {
                defaultValue = "";
                break;
            }
        }
        return defaultValue;
    }
    
    /**
     * Appends a row filled with the type defaults, makes it current and returns its 1-based index.
     */
    public final int addRow() {
        final Hashtable rows = new Hashtable();
        final int length = this.meta.size();
        for (int i = 1; i <= length; ++i) {
            final Integer colIndex = new Integer(i);
            rows.put(colIndex, this.getDefaultValue(i));
        }
        this.rows.addElement(rows);
        return this.currentRow = this.rows.size();
    }
    
    /**
     * Upper-cases and trims the name before the lookup; a null or unknown name throws.
     */
    private Integer getColumnIndex(final String name) {
        Integer index = null;
        if (name != null) {
            final String findName = name.toUpperCase().trim();
            index = (Integer) this.columnIndexes.get(findName);
        }
        if (index == null) {
            throw new RuntimeException(" column " + name + " not define.");
        }
        return index;
    }
    
    /**
     * Throws when there are no rows or rowIndex is above the row count; otherwise it sets the
     * cursor and returns true.
     */
    public final boolean setCurrentRow(final int rowIndex) {
        boolean isSetSuccess = true;
        if (this.rows.size() <= 0 || rowIndex > this.rows.size()) {
            throw new RuntimeException("row value out of rang.");
        }
        this.currentRow = rowIndex;
        return isSetSuccess;
    }
    
    /**
     * Column indexes are 1-based and are checked against the metadata size. With no current row it
     * throws, and a key missing from the row gives null.
     */
    public final Object getValue(final int colIndex) {
        if (colIndex <= 0 || colIndex > this.meta.size()) {
            throw new RuntimeException("column index out of rang.");
        }
        if (this.currentRow <= 0) {
            throw new RuntimeException("DataSet not data.");
        }
        final Hashtable record = (Hashtable) this.rows.elementAt(this.currentRow - 1);
        final Integer findIndex = new Integer(colIndex);
        return record.get(findIndex);
    }
    
    public final String getString(final int colIndex) {
        String strObject = null;
        final Object value = this.getValue(colIndex);
        if (value != null) {
            strObject = value.toString();
        }
        return strObject;
    }
    
    /**
     * Unboxes the index from getColumnIndex, so an unknown name throws.
     */
    public final int columnIndex(final String name) {
        int idx = 0;
        final Integer index = this.getColumnIndex(name);
        idx = index;
        return idx;
    }
    
    public final ColumnMeta getMeta() {
        return this.meta;
    }
    
    public final Object getValue(final String name) {
        final int index = this.getColumnIndex(name);
        return this.getValue(index);
    }
    
    public final void setValue(final String name, final Object value) {
        final int columnIndex = this.getColumnIndex(name);
        this.setValue(columnIndex, value);
    }
    
    private void setValue(final int colIndex, final Object value) {
        if (colIndex <= 0 || colIndex > this.meta.size()) {
            throw new RuntimeException("column index out of rang.");
        }
        if (this.currentRow <= 0) {
            throw new RuntimeException("DataSet not data.");
        }
        final Hashtable record = (Hashtable) this.rows.elementAt(this.currentRow - 1);
        final Integer findIndex = new Integer(colIndex);
        // Only a key already in the row is replaced; a null value stores the column's type default
        // instead.
        if (record.containsKey(findIndex)) {
            record.remove(findIndex);
            record.put(findIndex, (value == null) ? this.getDefaultValue(colIndex) : value);
        }
    }
    
    static {
        DataSet.defaultInt = new Integer(0);
        DataSet.defaultLong = new Long(0L);
        // Dates default to time 0 as a Date, the type write and the stream constructor use.
        DataSet.defaultDate = new Date(0L);
        DataSet.defaultByte = new Byte((byte)0);
        DataSet.defaultBytes = new byte[0];
        typeNames = new String[] { "INT", "LONG", "STRING", "DATE", "BYTE", "ABYTE" };
    }
}
