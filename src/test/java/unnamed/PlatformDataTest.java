/*
 * Drives AppPlatform's table, RMS, serialization and gzip entry points with the arguments scripts
 * pass them, after booting the emulator once so RecordStore works. book() defines three columns
 * and row() fills one new row at a time, using the row index addTableRow returns, which starts at
 * 1. Bytes from serializeTables are read back through AppPlatform.readTables and appendTables, and
 * also directly through TableStore and DataSet, so both readers are held to one format. Each test
 * works on table names of its own.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tables, RMS and serialization, called as the scripts call them (AppPlatform natives). */
public class PlatformDataTest {

    @BeforeClass
    public static void boot() {
        // loadRecord and saveRecord go through RMS, which needs the booted emulator; boot keeps
        // RMS in memory.
        MidpTestSupport.boot();
    }

    /**
     * The schema test shows type 2 listed as STRING and type 0 as INT; precision is 20 and 250 for
     * the two strings and 0 for the number.
     */
    private static void book(String table) {
        AppPlatform.createTable(table);
        // addTableColumn(table, name, alias, precision, type)
        AppPlatform.addTableColumn(table, "code", "C", 20, 2);
        AppPlatform.addTableColumn(table, "qty", "Q", 0, 0);
        AppPlatform.addTableColumn(table, "note", "N", 250, 2);
    }

    /**
     * qty is stored as an Integer object; the returned value is the new row's index.
     */
    private static int row(String table, String code, int qty, String note) {
        int r = AppPlatform.addTableRow(table);
        AppPlatform.setTableValue(table, r, "code", code);
        AppPlatform.setTableValue(table, r, "qty", new Integer(qty));
        AppPlatform.setTableValue(table, r, "note", note);
        return r;
    }

    @Test
    public void tableIsFilledSearchedSavedAndReadBackAfterRestart() {
        book("T_BOOKS");
        row("T_BOOKS", "alpha", 1, "first");
        row("T_BOOKS", "beta", 2, "second");
        row("T_BOOKS", "alphabet", 3, "third");
        // Matching is by substring: "alpha" hits rows 1 and 3, "ird" hits "third", and "s" hits
        // "first" and "second" but not "third"; "CODE" shows column names match regardless of
        // case.
        assertArrayEquals(new int[] { 1, 3 }, AppPlatform.findTableRows("T_BOOKS", "code", "alpha", 2));
        assertArrayEquals(new int[] { 2 }, AppPlatform.findTableRows("T_BOOKS", "CODE", "beta", 1));
        assertArrayEquals(new int[] { 3 }, AppPlatform.findTableRows("T_BOOKS", "note", "ird", 3));
        assertArrayEquals(new int[] { 1, 2 }, AppPlatform.findTableRows("T_BOOKS", "note", "s", 4));

        // The false flag replaces the record; the RMS test shows that true appends instead.
        assertTrue(AppPlatform.saveRecord("/app/MtdpDb.dat",
                AppPlatform.serializeTables(new String[] { "T_BOOKS" }), false));
        // Clearing first proves the rows read next come from the saved record and not from memory.
        AppPlatform.clearAllTables();
        assertFalse(AppPlatform.tableExists("T_BOOKS"));

        AppPlatform.readTables(AppPlatform.loadRecord("/app/MtdpDb.dat"));
        assertEquals(3, AppPlatform.getTableRowCount("T_BOOKS"));
        assertEquals("beta", AppPlatform.getTableValue("T_BOOKS", 2, "code"));
        // getTableRow returns the cells in column order.
        assertArrayEquals(new Object[] { "alphabet", new Integer(3), "third" }, AppPlatform.getTableRow("T_BOOKS", 3));
    }

    @Test
    public void writeTablesWritesOnlyTheTablesNamed() throws Exception {
        book("KEEP");
        row("KEEP", "version", 7, "");
        book("OTHER");
        // MISSING is skipped and OTHER is not named, so the count of 1 below covers both.
        byte[] bytes = AppPlatform.serializeTables(new String[] { "KEEP", "MISSING" });

        // A fresh TableStore reads the bytes without AppPlatform, checking the format on its own.
        TableStore restarted = new TableStore();
        restarted.readAll(new DataInputStream(new ByteArrayInputStream(bytes)));
        assertEquals(1, restarted.count());
        DataSet keep = restarted.get("KEEP");
        // DataSet rows are 1-based as well; getValue reads from the row set here.
        keep.setCurrentRow(1);
        assertEquals("version", keep.getValue("code"));
        assertEquals(new Integer(7), keep.getValue("qty"));
    }

    /**
     * The layout is read by hand: an int count of tables, the name as UTF, then the DataSet
     * encoding that the DataSet constructor consumes.
     */
    private static DataSet readBack(String table) throws Exception {
        byte[] b = AppPlatform.serializeTables(new String[] { table });
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        assertEquals(1, in.readInt());
        assertEquals(table, in.readUTF());
        return new DataSet(in);
    }

    @Test
    public void schemaListsEveryColumn() {
        book("T_SCHEMA");
        // Each schema entry holds name, alias, type name and precision as strings, in column
        // order.
        String[][] schema = AppPlatform.getTableSchema("T_SCHEMA");
        assertEquals(3, schema.length);
        assertArrayEquals(new String[] { "note", "N", "STRING", "250" }, schema[2]);
        assertArrayEquals(new String[] { "qty", "Q", "INT", "0" }, schema[1]);
    }

    @Test
    public void removingAColumnKeepsTheLaterColumnsValues() {
        book("T_RM");
        row("T_RM", "a", 5, "n1");
        // Dropping the first column must move the values of qty and note along with their columns.
        AppPlatform.removeTableColumn("T_RM", "code");
        assertEquals(new Integer(5), AppPlatform.getTableValue("T_RM", 1, "qty"));
        assertEquals("n1", AppPlatform.getTableValue("T_RM", 1, "note"));
        assertArrayEquals(new Object[] { new Integer(5), "n1" }, AppPlatform.getTableRow("T_RM", 1));
    }

    @Test
    public void aColumnDefinedAfterTheRowsIsSetAndSaved() throws Exception {
        book("T_LATE");
        row("T_LATE", "a", 1, "n1");
        // The column is added after the row exists, so setting and saving its cell on that older
        // row is what is being checked.
        AppPlatform.addTableColumn("T_LATE", "isbn", "I", 13, 2);
        AppPlatform.setTableValue("T_LATE", 1, "isbn", "978-0");
        assertEquals("978-0", AppPlatform.getTableValue("T_LATE", 1, "isbn"));
        DataSet back = readBack("T_LATE");
        back.setCurrentRow(1);
        assertEquals("978-0", back.getValue("isbn"));
    }

    @Test
    public void unsetDateCellIsWrittenAsTimeZero() throws Exception {
        AppPlatform.createTable("T_DATE");
        // Type 3 holds dates (see below); the alias is empty and the row gets no value.
        AppPlatform.addTableColumn("T_DATE", "when", "", 0, 3);
        AppPlatform.addTableRow("T_DATE");
        DataSet back = readBack("T_DATE");
        back.setCurrentRow(1);
        // An unset date cell reads back as a Date at time 0, not null.
        assertEquals(new Date(0L), back.getValue("when"));
    }

    @Test
    public void appendTablesAddsTheRowsUnderTheNameGiven() {
        book("T_A");
        row("T_A", "one", 1, "x");
        book("T_B");
        row("T_B", "two", 2, "y");
        // T_B's rows are added under T_A after its existing row, so the name stored in the bytes
        // gives way to the one passed; T_NEW does not yet exist and is created.
        AppPlatform.appendTables("T_A", AppPlatform.serializeTables(new String[] { "T_B" }));
        assertEquals(2, AppPlatform.getTableRowCount("T_A"));
        assertEquals("two", AppPlatform.getTableValue("T_A", 2, "code"));
        AppPlatform.appendTables("T_NEW", AppPlatform.serializeTables(new String[] { "T_B" }));
        assertEquals("y", AppPlatform.getTableValue("T_NEW", 1, "note"));
    }

    @Test
    public void rmsTextIsStoredAndAppended() {
        // true appends " world" to the stored text; a later saveRecord with false replaces
        // everything, leaving one byte.
        assertTrue(AppPlatform.saveTextRecord("notes", "hello", false));
        assertTrue(AppPlatform.saveTextRecord("notes", " world", true));
        assertEquals("hello world", new String(AppPlatform.loadRecord("notes")));
        assertTrue(AppPlatform.saveRecord("notes", new byte[] { 1 }, false));
        assertArrayEquals(new byte[] { 1 }, AppPlatform.loadRecord("notes"));
        // A name never stored loads as null rather than an empty array.
        assertNull(AppPlatform.loadRecord("never stored"));
    }

    @Test
    public void valuesAndArgumentEnvelopesRoundTrip() throws Exception {
        Hashtable h = new Hashtable();
        h.put("k", new Object[] { new Integer(1), "s", new byte[] { 2 }, Boolean.TRUE });
        // A Hashtable holding an Object[] of mixed types survives the round trip; the byte array
        // is compared by content.
        Object back = AppPlatform.deserialize(AppPlatform.serialize(h));
        Object[] arr = (Object[]) ((Hashtable) back).get("k");
        assertEquals("s", arr[1]);
        assertArrayEquals(new byte[] { 2 }, (byte[]) arr[2]);

        // serializeArgs writes two flags then the values; deserializeArgs reads flags, int 0, one value
        byte[] args = AppPlatform.serializeArgs(new Object[] { "EBOOK2" });
        assertArrayEquals(new byte[] { 0, 0, 3, 0, 6, 'E', 'B', 'O', 'O', 'K', '2' }, args);
        // Built by hand: both flags false, an int 0, then one value written by
        // HandleRegistry.writeObject, which deserializeArgs returns as is.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(plain);
        o.writeBoolean(false);
        o.writeBoolean(false);
        o.writeInt(0);
        HandleRegistry.writeObject("plain", o);
        assertEquals("plain", AppPlatform.deserializeArgs(plain.toByteArray()));

        // compressed: the payload is a gzip of the value
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        HandleRegistry.writeObject(new Integer(42), new DataOutputStream(value));
        byte[] gz = gzip(value.toByteArray());
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        o = new DataOutputStream(packed);
        // With the first flag true, an int length follows the 0 and then that many gzip bytes that
        // hold the value.
        o.writeBoolean(true);
        o.writeBoolean(false);
        o.writeInt(0);
        o.writeInt(gz.length);
        o.write(gz);
        assertEquals(new Integer(42), AppPlatform.deserializeArgs(packed.toByteArray()));
    }

    @Test
    public void anArrayLengthBeyondTheDataFailsBeforeTheArrayIsMade() {
        // Integer.MAX_VALUE elements, then one: boolean[] and Object[]
        assertNull(AppPlatform.deserialize(new byte[] { 0x0c, 0x7f, -1, -1, -1, 1 }));
        assertNull(AppPlatform.deserialize(new byte[] { 0x0a, 0x7f, -1, -1, -1, 0 }));
        // A real long array, negative element included, still round-trips, so only lengths the
        // data cannot hold are refused.
        assertArrayEquals(new long[] { -1, 2 }, (long[]) AppPlatform.deserialize(AppPlatform.serialize(new long[] { -1, 2 })));
    }

    @Test
    public void aValueThatCannotBeWrittenFailsTheSerialization() {
        Vector v = new Vector();
        v.addElement(new Double(1.5));
        // Double is a value the writer refuses, and the whole call yields null instead of partial
        // bytes.
        assertNull(AppPlatform.serialize(v));
    }

    @Test
    public void gunzipFindsAGzipInsideALargerArray() throws Exception {
        byte[] text = "a gzip member in the middle of other bytes".getBytes("UTF-8");
        byte[] gz = gzip(text);
        // The member sits at offset 3 with 7 spare bytes after it; gunzip is given offset and
        // length and reads only that slice.
        byte[] framed = new byte[gz.length + 10];
        System.arraycopy(gz, 0, framed, 3, gz.length);
        assertArrayEquals(text, AppPlatform.gunzip(framed, 3, gz.length));
        // Six bytes that are not gzip give null rather than an exception.
        assertNull(AppPlatform.gunzip(new byte[] { 1, 2, 3, 4, 5, 6 }, 0, 6));
    }

    /**
     * Closing the GZIPOutputStream writes the gzip trailer; reading the buffer before close would
     * give an incomplete member.
     */
    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GZIPOutputStream z = new GZIPOutputStream(b);
        z.write(data);
        z.close();
        return b.toByteArray();
    }
}
