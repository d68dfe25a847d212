/*
 * Exercises AppPlatform's file, settings, log and user-API calls against the emulator's JSR-75
 * file system, whose root1 folder lies in a temp directory on the host. Files written through
 * AppPlatform are checked on disk under root1/acmesoft with plain java.io, and read back through
 * AppPlatform. The log settings go into Config once, before any test, so the logger reads them
 * when it is created. Crypto and base64 are reached through callUserApi by a dotted name and
 * checked against known outputs.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Files (JSR-75 under the app root), settings, the log and the user APIs, as scripts call them. */
public class PlatformFileTest {
    /**
     * The host folder behind the app root, so tests can check files directly on disk.
     */
    private static File appRoot;

    @BeforeClass
    public static void boot() {
        MidpTestSupport.boot();
        Config.loadConfig();
        // read once, by the Logger the platform creates first
        Config.putString("ENABLELOG", "true");
        // 200 is the size the background-worker test goes past: its line has 9 + 210 = 219
        // characters.
        Config.putString("LOGSIZE", "200");
        appRoot = new File(MidpTestSupport.getFileRoot(), "root1/acmesoft");
    }

    /**
     * InputStream.read may return fewer bytes than asked, so it loops until the whole array is
     * filled.
     */
    private static String read(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        byte[] b = new byte[(int) f.length()];
        int n = 0;
        while (n < b.length) n += in.read(b, n, b.length - n);
        in.close();
        return new String(b, "UTF-8");
    }

    @Test
    public void fileIsWrittenListedReadAndDeletedUnderTheAppRoot() throws Exception {
        // Only one root shows, matching the single root1 folder made at boot.
        assertArrayEquals(new String[] { "root1/" }, AppPlatform.listRootDirs());
        // The books folder does not exist yet; saving creates it, as the saveFile test also shows.
        assertTrue(AppPlatform.saveTextFile("books/notes.txt", "chapter one", false));
        File onDisk = new File(appRoot, "books/notes.txt");
        assertEquals("chapter one", read(onDisk));

        assertArrayEquals(new String[] { "notes.txt" }, AppPlatform.listFiles("books"));
        // A path with a leading slash resolves the same as one without.
        assertTrue(AppPlatform.fileExists("/books/notes.txt"));
        assertTrue(AppPlatform.isFile("books/notes.txt"));
        assertFalse(AppPlatform.isFile("books"));
        assertEquals("chapter one", AppPlatform.readTextFile("books/notes.txt"));
        assertArrayEquals("chapter one".getBytes(), AppPlatform.readFileBytes("books/notes.txt"));

        assertTrue(AppPlatform.deleteFile("books/notes.txt"));
        assertFalse(onDisk.exists());
        assertFalse(AppPlatform.fileExists("books/notes.txt"));
        // A missing file reads as null, while the emptied folder lists as an empty array.
        assertNull(AppPlatform.readFileBytes("books/notes.txt"));
        assertArrayEquals(new String[0], AppPlatform.listFiles("books"));
    }

    @Test
    public void readingAFileLeavesNoHandleOpen() throws Exception {
        assertTrue(AppPlatform.saveFile("held.txt", "kept".getBytes(), false));
        // Listing /proc/self/fd counts this process's open descriptors, which works only on Linux.
        int open = new File("/proc/self/fd").list().length; // the handles this process holds (Linux)
        for (int i = 0; i < 20; i++) {
            assertEquals("kept", AppPlatform.readTextFile("held.txt"));
        }
        // A handle left open per read would add twenty descriptors; allowing fewer than ten extra
        // tolerates unrelated ones the JVM opens.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void saveFileReplacesOrAppendsAndMakesItsFolder() throws Exception {
        assertTrue(AppPlatform.saveFile("deep/data.bin", "a much longer old content".getBytes(), false));
        // Writing shorter content without append must truncate, leaving no tail of the longer old
        // content.
        assertTrue(AppPlatform.saveFile("deep/data.bin", "short".getBytes(), false));
        assertEquals("short", read(new File(appRoot, "deep/data.bin")));
        assertTrue(AppPlatform.saveFile("deep/data.bin", "+more".getBytes(), true));
        assertEquals("short+more", read(new File(appRoot, "deep/data.bin")));
        assertTrue(AppPlatform.ensureDirectory("made"));
        assertTrue(new File(appRoot, "made").isDirectory());
    }

    @Test
    public void settingAndLogLine() throws Exception {
        AppPlatform.putSetting("reader.font", "large");
        assertEquals("large", AppPlatform.getSetting("reader.font"));
        assertEquals("remote", AppPlatform.getSetting("APP_MODE")); // from config.xml

        AppPlatform.clearLog();
        AppPlatform.logInfo("opened book 7");
        AppPlatform.logError("page 3 missing");
        // Info and error lines are stored alike, each ending in a newline with no prefix.
        assertEquals("opened book 7\npage 3 missing\n", AppPlatform.getLogText());
        // flushLog moves the buffer into app/MtdpJ2me.log and empties it; earlier runs may have
        // left text in the file, so only its end is checked.
        AppPlatform.flushLog();
        assertEquals("", AppPlatform.getLogText());
        assertTrue(read(new File(appRoot, "app/MtdpJ2me.log")).endsWith("opened book 7\npage 3 missing\n"));
    }

    @Test
    public void fullLogIsSavedToItsFileByTheBackgroundWorker() throws Exception {
        final File log = new File(appRoot, "app/MtdpJ2me.log");
        // The scheduler's worker does the save; it is halted once the check is done.
        TaskScheduler.INSTANCE.start();
        StringBuffer line = new StringBuffer();
        while (line.length() < 210) line.append("x");
        AppPlatform.logInfo("autosave " + line);
        // Polls for up to 5 seconds; a failed read while the file is being written counts as not
        // yet.
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                try {
                    return log.exists() && read(log).indexOf("autosave xxx") >= 0;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 5000));
        assertEquals("", AppPlatform.getLogText());
        TaskScheduler.INSTANCE.halt();
    }

    @Test
    public void platformClassLoadsWhereTheHostNamesNoPlatform() throws Exception {
        // clearProperty returns the old value, which the finally block puts back.
        String name = System.clearProperty("microedition.platform");
        try {
            Class[] from = { AppPlatform.class, javax.microedition.midlet.MIDlet.class, javax.microedition.io.file.FileConnection.class };
            java.net.URL[] path = new java.net.URL[from.length];
            for (int i = 0; i < from.length; i++) path[i] = from[i].getProtectionDomain().getCodeSource().getLocation();
            // a class loader of its own, so the platform class is loaded anew without the property
            ClassLoader fresh = new java.net.URLClassLoader(path, null);
            assertEquals("wtk", fresh.loadClass("unnamed.AppPlatform").getMethod("getPlatform").invoke(null));
        } finally {
            System.setProperty("microedition.platform", name);
        }
    }

    @Test
    public void callsToAnApiConfigLacksGiveNothing() {
        // With no such API in the config, the call gives null, openExternal false and
        // createResource null.
        assertNull(AppPlatform.callUserApi("Document.OpenDocument", new Object[] { "book.pdf", "pdf" }));
        assertFalse(AppPlatform.openExternal("book.pdf", "pdf"));
        assertNull(AppPlatform.createResource(new byte[] { 1 }, "SOUND"));
    }

    private static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        // OR-ing 0x100 always gives three hex digits, and substring(1) keeps the last two: byte
        // 0x0a becomes "10a", then "0a".
        for (int i = 0; i < b.length; i++) s.append(Integer.toHexString(0x100 | (b[i] & 0xff)).substring(1));
        return s.toString();
    }

    @Test
    public void cryptoApiFromConfigMatchesTheStandardVectors() throws Exception {
        // FIPS-197 C.1: AES-128
        char[] key = new char[16];
        byte[] plain = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The key goes in as a String built from chars 0 to 15, one byte value per char.
            key[i] = (char) i;
            plain[i] = (byte) (i * 0x11);
        }
        byte[] cipher = (byte[]) AppPlatform.callUserApi("Crypto.AESEncrypt", new Object[] { plain, new String(key) });
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", hex(cipher));
        assertArrayEquals(plain, (byte[]) AppPlatform.callUserApi("Crypto.AESDecrypt", new Object[] { cipher, new String(key) }));
        byte[] text = "a text longer than one block!".getBytes();
        // 29 bytes span more than one 16-byte block, with a one-character key.
        byte[] sealed = (byte[]) AppPlatform.callUserApi("Crypto.AESEncrypt", new Object[] { text, "k" });
        assertArrayEquals(text, (byte[]) AppPlatform.callUserApi("Crypto.AESDecrypt", new Object[] { sealed, "k" }));
        // RFC 1321
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AppPlatform.callUserApi("Crypto.getMD5Digest", new Object[] { new byte[0] }));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppPlatform.callUserApi("Crypto.getMD5Digest", new Object[] { "abc".getBytes() }));
        // RFC 4648
        String[][] b64 = { { "f", "Zg==" }, { "fo", "Zm8=" }, { "foo", "Zm9v" }, { "foobar", "Zm9vYmFy" } };
        for (int i = 0; i < b64.length; i++) {
            assertEquals(b64[i][1], new String((byte[]) AppPlatform.callUserApi("Crypto.encodeBase64", new Object[] { b64[i][0].getBytes() })));
            assertEquals(b64[i][0], new String((byte[]) AppPlatform.callUserApi("Crypto.decodeBase64", new Object[] { b64[i][1].getBytes() })));
        }
    }

    @Test
    public void cryptoApiTakesShortDataOtherBytesAndMissingPadding() throws Exception {
        byte[] sealed = (byte[]) AppPlatform.callUserApi("Crypto.AESEncrypt", new Object[] { "abc".getBytes(), "k" });
        // Only the first three bytes are compared, so any bytes past the original length do not
        // affect the check.
        assertEquals("abc", new String((byte[]) AppPlatform.callUserApi("Crypto.AESDecrypt", new Object[] { sealed, "k" }), 0, 3));
        // skipped as outside the alphabet
        assertEquals("f", new String((byte[]) AppPlatform.callUserApi("Crypto.decodeBase64", new Object[] { "Zg\u00e9==".getBytes("UTF-8") })));
        // Without its trailing "==", "Zm9vYg" still decodes to four bytes.
        assertEquals("foob", new String((byte[]) AppPlatform.callUserApi("Crypto.decodeBase64", new Object[] { "Zm9vYg".getBytes() })));
    }
}
