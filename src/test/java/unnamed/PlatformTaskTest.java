package unnamed;

import static org.junit.Assert.*;
import static unnamed.CodeBinWriter.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Script tasks, HTTP through HttpService and the cached app zip. The script functions come from a
 * code.bin inside the cached zip; each stores its argument array as the attribute of its name.
 */
public class PlatformTaskTest {
    private static HttpServer server;
    private static String base;
    /**
     * slowArrived tells the test the server holds the /slow request. slowRelease lets the server
     * answer after the cancel.
     */
    private static final CountDownLatch slowArrived = new CountDownLatch(1), slowRelease = new CountDownLatch(1);

    @BeforeClass
    public static void start() throws Exception {
        MidpTestSupport.boot();
        // Port 0 takes a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                byte[] body = readAll(x.getRequestBody());
                byte[] reply = ("got " + x.getRequestMethod() + " " + new String(body, "UTF-8")).getBytes("UTF-8");
                x.sendResponseHeaders(200, reply.length);
                OutputStream o = x.getResponseBody();
                o.write(reply);
                o.close();
            }
        });
        server.createContext("/slow", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                readAll(x.getRequestBody());
                slowArrived.countDown();
                try {
                    slowRelease.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                x.sendResponseHeaders(200, 4);
                x.getResponseBody().write("late".getBytes());
                x.close();
            }
        });
        server.createContext("/cut", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                readAll(x.getRequestBody());
                // 100 bytes are announced but only 10 are sent.
                x.sendResponseHeaders(200, 100);
                x.getResponseBody().write("only ten b".getBytes());
                x.close(); // breaks off 90 bytes short
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        CodeBinWriter w = new CodeBinWriter();
        // Each function below loads its own name and argument 0 and calls setAttribute, so a call
        // stores its argument array under the function's name.
        int setAttribute = w.nativeSlot(4, 2); // AppPlatform.setAttribute(String, Object)
        String[] fns = { "onTask", "onFrameTask", "onPosted", "onSlow", "onGot" };
        for (int i = 0; i < fns.length; i++) {
            w.export("Functions|" + fns[i] + "|([Ljava/lang/Object;)V", new Method(1, 2, 1, 0)
                    .op(LDC, w.string(fns[i])).op(ALOAD, 0).op(INVOKESTATIC).s2(setAttribute).op(RETURN));
        }
        // The zip is cached before loadCode, which reads tasks.bin from its code/ folder.
        assertTrue(AppPlatform.cacheResource("ZIP_APP_LIB", zip(new String[] { "code/tasks.bin", "xml/hello.xml" },
                new byte[][] { w.toBytes(), "<t>hi</t>".getBytes() })));
        ScriptRunner.loadCode("tasks.bin");
        // The schedulers start after the code is loaded, so queued tasks find their functions.
        Scheduler.INSTANCE.start();
        TaskScheduler.INSTANCE.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        Scheduler.INSTANCE.stop();
        TaskScheduler.INSTANCE.halt();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads one byte at a time until the end of the stream.
        for (int c; (c = in.read()) >= 0;) b.write(c);
        return b.toByteArray();
    }

    /** A zip with STORED entries (sizes in the local headers, as ZipReader reads them). */
    static byte[] zip(String[] names, byte[][] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        for (int i = 0; i < names.length; i++) {
            ZipEntry e = new ZipEntry(names[i]);
            // For STORED entries ZipOutputStream needs the size and CRC before putNextEntry. This
            // is what puts the sizes in the local header.
            e.setMethod(ZipEntry.STORED);
            e.setSize(data[i].length);
            CRC32 crc = new CRC32();
            crc.update(data[i]);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(data[i]);
            z.closeEntry();
        }
        z.close();
        return b.toByteArray();
    }

    private static Object[] awaitAttribute(final String name) {
        assertTrue(name, MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return AppPlatform.getAttribute(name) != null;
            }
        }, 5000));
        return (Object[]) AppPlatform.getAttribute(name);
    }

    @Test
    public void entryIsReadFromTheCachedAppZip() {
        // A leading slash in the entry name is accepted.
        assertEquals("<t>hi</t>", new String(AppPlatform.getCachedResource("ZIP_APP_LIB", "/xml/hello.xml")));
        // readStreamBytes finds the entry in the app zip cached in start().
        assertEquals("<t>hi</t>", new String(AppPlatform.readStreamBytes("/xml/hello.xml")));
        assertNull(AppPlatform.getCachedResource("ZIP_APP_LIB", "xml/none.xml"));
        assertNull(AppPlatform.getCachedResource("NO_SUCH_ZIP", "xml/hello.xml"));
    }

    @Test
    public void entriesOfAZipWrittenInStreamingModeAreRead() throws Exception {
        // ZipOutputStream's deflated entries have zero sizes in the local header, the real ones in a
        // data descriptor after the data
        String[] texts = { "first entry, first entry, first entry", "second entry" };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        for (int i = 0; i < texts.length; i++) {
            z.putNextEntry(new ZipEntry("t" + i + ".txt"));
            z.write(texts[i].getBytes());
            z.closeEntry();
        }
        z.close();
        assertTrue(AppPlatform.cacheResource("STREAMED", b.toByteArray()));
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], new String(AppPlatform.getCachedResource("STREAMED", "t" + i + ".txt")));
        }
    }

    @Test
    public void aRepeatRunningOnIntoTheDistanceLengthsIsInflated() throws Exception {
        // A dynamic block ("aa\u00ff") whose code 16 repeats the last literal/length code length on into
        // the distance code lengths, as the deflate format allows (java.util.zip reads it).
        byte[] raw = { 5, -61, 5, 1, 0, 0, 0, -128, -96, -83, -4, 31, 97, -46 };
        byte[] plain = { 'a', 'a', -1 };
        CRC32 crc = new CRC32();
        crc.update(plain);
        // 10 header bytes + the deflate data + 8 trailer bytes (CRC, then length) = 18 +
        // raw.length.
        ByteBuffer gz = ByteBuffer.allocate(18 + raw.length).order(ByteOrder.LITTLE_ENDIAN);
        // The standard gzip header: magic, deflate method, no flags, zero time.
        gz.put(new byte[] { 0x1f, -117, 8, 0, 0, 0, 0, 0, 0, -1 }).put(raw).putInt((int) crc.getValue()).putInt(plain.length);
        // The JDK's inflater accepts the block first, so a failure below lies in the platform's
        // gunzip.
        assertArrayEquals(plain, readAll(new GZIPInputStream(new ByteArrayInputStream(gz.array()))));
        assertArrayEquals(plain, AppPlatform.gunzip(gz.array(), 0, gz.capacity()));

        // the same block as a zip entry: local header, data, central header, end record
        ByteBuffer z = ByteBuffer.allocate(108 + raw.length).order(ByteOrder.LITTLE_ENDIAN);
        // Each int packs two little-endian shorts: version 20 with flags 0, and name length 5 with
        // extra length 0. Method 8 is deflate.
        z.putInt(0x04034b50).putInt(20).putShort((short) 8).putInt(0).putInt((int) crc.getValue()).putInt(raw.length)
                .putInt(plain.length).putInt(5).put("x.bin".getBytes()).put(raw);
        int central = z.position();
        // putLong, putInt and putShort fill comment length, disk, internal and external attributes
        // with zeros, and the local header offset with 0.
        z.putInt(0x02014b50).putInt(20 << 16 | 20).putShort((short) 0).putShort((short) 8).putInt(0).putInt((int) crc.getValue())
                .putInt(raw.length).putInt(plain.length).putInt(5).putLong(0).putInt(0).putShort((short) 0).put("x.bin".getBytes());
        // One entry on this disk and one in all, then the central directory's size and offset.
        z.putInt(0x06054b50).putInt(0).putInt(1 << 16 | 1).putInt(z.position() - central).putInt(central).putShort((short) 0);
        assertTrue(AppPlatform.cacheResource("CROSSING", z.array()));
        assertArrayEquals(plain, AppPlatform.getCachedResource("CROSSING", "x.bin"));
    }

    @Test
    public void zipInTheJarIsLoadedUnderItsKey() throws Exception {
        // skin.zip is written into the test classes folder, so the class path finds it as
        // "/skin.zip".
        java.io.File dir = new java.io.File(PlatformTaskTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "skin.zip"));
        out.write(zip(new String[] { "img/a.txt" }, new byte[][] { "A".getBytes() }));
        out.close();
        assertTrue(AppPlatform.loadResource("SKIN", "/skin.zip"));
        assertEquals("A", new String(AppPlatform.getCachedResource("SKIN", "img/a.txt")));
        // A failed load keeps what is already cached under the key.
        assertFalse(AppPlatform.loadResource("SKIN", "/missing.zip"));
        assertNotNull(AppPlatform.getCachedResource("SKIN", "img/a.txt"));
    }

    @Test
    public void taskRunsTheScriptFunctionWithItsArguments() {
        Object[] args = { "chapter", new Integer(3) };
        final Integer handle = AppPlatform.runTaskAsync("onTask", args, true);
        // The script gets the very array passed in, not a copy.
        assertSame(args, awaitAttribute("onTask"));
        // autoRelease: the handle is freed after the call
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return HandleRegistry.getFromCache(handle) == null;
            }
        }, 5000));

        // runTask keeps its handle, so the Task stays in the registry until released.
        Integer kept = AppPlatform.runTask("onFrameTask", new Object[] { "frame" });
        assertEquals("frame", awaitAttribute("onFrameTask")[0]);
        assertTrue(HandleRegistry.getFromCache(kept) instanceof Task);
        AppPlatform.releaseHandle(kept);
        assertNull(HandleRegistry.getFromCache(kept));
    }

    @Test
    public void objectsWithEqualHashCodesKeepTheirOwnHandles() {
        // Equal strings with the same hash code must still get separate handles. Releasing one
        // must not drop the other.
        String a = new String("same"), b = new String("same");
        Integer ha = HandleRegistry.addToCache(a), hb = HandleRegistry.addToCache(b);
        assertSame(a, HandleRegistry.getFromCache(ha));
        assertSame(b, HandleRegistry.getFromCache(hb));
        AppPlatform.releaseHandle(hb);
        assertSame(a, HandleRegistry.getFromCache(ha));
    }

    @Test
    public void theBackgroundWorkerKeepsItsTaskThroughAWakeUpAndARestart() throws Exception {
        final Set threads = Collections.synchronizedSet(new HashSet());
        final AtomicInteger checks = new AtomicInteger();
        final AtomicBoolean done = new AtomicBoolean();
        TaskScheduler.INSTANCE.addTask(new Activatable() {
            public boolean isActive() {
                threads.add(Thread.currentThread());
                checks.incrementAndGet();
                return done.get();
            }
        });
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return checks.get() > 0;
            }
        }, 3000));
        Thread.sleep(100); // the worker sleeps between its passes
        // The interrupt must only wake the worker early. Two more passes show the task was kept.
        TaskScheduler.INSTANCE.interrupt();
        final int woken = checks.get();
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return checks.get() > woken + 1;
            }
        }, 3000));

        Thread.sleep(100);
        TaskScheduler.INSTANCE.halt();
        // A stop followed at once by a start must not leave a second worker running. Over 1.2 s,
        // isActive must be seen from one thread only.
        TaskScheduler.INSTANCE.start(); // as a resume right after a pause does
        Thread.sleep(1200);
        assertEquals(1, threads.size());
        done.set(true);
    }

    @Test
    public void postIsAnsweredAndTheSlowOneIsCancelledByKey() throws Exception {
        // a blocking post (the launcher's call), with its progress
        Response r = HttpService.INSTANCE.post(base + "/echo", "login".getBytes());
        assertEquals(200, r.getCode());
        assertEquals("got POST login", new String(r.getBody()));
        // After a blocking post, both the total and the loaded count equal the body length.
        assertEquals(r.getBody().length, HttpService.INSTANCE.getTotal());
        assertEquals(r.getBody().length, HttpService.INSTANCE.getLoaded());
        // no server on the port: the I/O failure code, no body
        java.net.ServerSocket dead = new java.net.ServerSocket(0);
        dead.close();
        Response down = HttpService.INSTANCE.post("http://127.0.0.1:" + dead.getLocalPort() + "/", "x".getBytes());
        assertEquals(10003, down.getCode());
        assertNull(down.getBody());
        // an answer that breaks off in its body: the I/O failure code too, not 200 with a part
        Response cut = HttpService.INSTANCE.post(base + "/cut", "x".getBytes());
        assertEquals(10003, cut.getCode());
        assertNull(cut.getBody());

        // the slow request is cancelled by its key while the server holds it
        Integer slow = AppPlatform.createResultHandler("onSlow", "page.slow", null);
        AppPlatform.httpPost(base + "/slow", "p1".getBytes(), slow);
        assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
        // Cancels requests whose key starts with "page.", here "page.slow", while the server still
        // holds it.
        AppPlatform.notifyDataChanged("page.", 2);
        slowRelease.countDown();

        // queued behind it: a script post answered through its ResultHandler
        Object[] envs = { "env" };
        Integer h = AppPlatform.createResultHandler("onPosted", "reply", envs);
        // Offset 2 and length 4 send "body" out of "xxbodyxx".
        AppPlatform.httpPostSlice(base + "/echo", "xxbodyxx".getBytes(), 2, 4, h);
        Object[] got = awaitAttribute("onPosted");
        assertEquals("reply", got[0]);
        assertEquals("got POST body", new String((byte[]) got[1]));
        assertEquals(new Integer(200), got[2]);
        // The handler's extra array comes back as the same instance.
        assertSame(envs, got[3]);
        // Gives a cancelled reply time to show up if it were still delivered.
        Thread.sleep(300);
        assertNull(AppPlatform.getAttribute("onSlow"));
    }

    @Test
    public void aGetGoesThroughStore() throws Exception {
        Integer h = AppPlatform.createResultHandler("onGot", "get", null);
        AppPlatform.httpGet(base + "/echo", h);
        Object[] got = awaitAttribute("onGot");
        assertEquals("get", got[0]);
        // A GET sends no body, so the echo ends after the method and a space.
        assertEquals("got GET ", new String((byte[]) got[1]));
    }
}
