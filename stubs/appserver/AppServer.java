/*
 * STAND-IN for the app server. The launcher's real server cannot be had, so this small HTTP
 * server (JDK only) answers the one request the launcher sends: the login. It is not part of the
 * MIDlet and is not shipped.
 *
 *   java stubs/appserver/AppServer.java <port> <appFolder> [coreVer [storeVer [clientUrl]]]
 *
 * It listens on 127.0.0.1:<port>, reads the login request (the serializeArgs envelope:
 * bool, bool, 0x03 UTF appType, 0x09 int n, n x (0x03 UTF key, 0x03 UTF value)), checks op=login
 * and answers with the launch reply built from <appFolder>:
 *   bool false, bool false, int 0, 0x04 int len, launch data =
 *   long 0xFFEEA90343890329, UTF "coreVer/storeVer", long 0, int 0, int 0, UTF "", UTF clientUrl,
 *   int 0 (plugins), int appLen + the folder zipped with STORED entries (ZipReader reads the sizes
 *   from the local headers), int dbLen + the file tables.dat of the folder, if it has one (the
 *   TableStore stream), which is not put in the zip.
 * A client that already has storeVer (appVer = storeVer) gets appLen 0 and keeps its stored app.
 * A request that is not a login gets 400. Defaults: coreVer 1.0, storeVer 1, clientUrl "".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppServer implements HttpHandler {

    static final long MAGIC = 0xFFEEA90343890329L;
    static final String TABLES_FILE = "tables.dat";

    private final File appDir;
    private final String coreVer;
    private final String storeVer;
    private final String clientUrl;
    /** The fields of the last login read, for the log and for tests. */
    public volatile Map<String, String> lastLogin;
    public volatile String lastAppType;

    public AppServer(File appDir, String coreVer, String storeVer, String clientUrl) {
        this.appDir = appDir;
        this.coreVer = coreVer;
        this.storeVer = storeVer;
        this.clientUrl = clientUrl;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: AppServer <port> <appFolder> [coreVer [storeVer [clientUrl]]]");
            System.exit(2);
        }
        File dir = new File(args[1]);
        if (!dir.isDirectory()) {
            System.err.println("not a folder: " + dir);
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new AppServer(dir,
                args.length > 2 ? args[2] : "1.0", args.length > 3 ? args[3] : "1",
                args.length > 4 ? args[4] : ""));
        System.out.println("app server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ serving " + dir);
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port). */
    public static HttpServer start(int port, AppServer handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int code = 200;
        try (InputStream in = ex.getRequestBody()) {
            Map<String, String> login = readLogin(in.readAllBytes());
            if (!"login".equals(login.get("op"))) {
                throw new IOException("op is not login: " + login.get("op"));
            }
            lastLogin = login;
            System.out.println("login " + lastAppType + " " + login);
            reply = launchReply(!storeVer.equals(login.get("appVer")));
        } catch (Exception e) {
            System.out.println("bad request: " + e.getMessage());
            code = 400;
            reply = ("bad request: " + e.getMessage()).getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Reads the login envelope; returns its fields (and keeps the app type). */
    Map<String, String> readLogin(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        in.readBoolean();
        in.readBoolean();
        lastAppType = readString(in);
        if (in.readByte() != 0x09) {
            throw new IOException("no argument table");
        }
        int n = in.readInt();
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String key = readString(in);
            fields.put(key, readString(in));
        }
        return fields;
    }

    private static String readString(DataInputStream in) throws IOException {
        int tag = in.readByte();
        if (tag == 0x00) {
            return null;
        }
        if (tag != 0x03) {
            throw new IOException("string expected, tag " + tag);
        }
        return in.readUTF();
    }

    /** The whole reply body: the envelope around the launch data. */
    byte[] launchReply(boolean withApp) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        d.writeLong(MAGIC);
        d.writeUTF(coreVer + "/" + storeVer);
        d.writeLong(0L);
        d.writeInt(0);
        d.writeInt(0);
        d.writeUTF("");
        d.writeUTF(clientUrl);
        d.writeInt(0);
        byte[] app = withApp ? zipStored(appDir) : new byte[0];
        d.writeInt(app.length);
        d.write(app);
        File tables = new File(appDir, TABLES_FILE);
        byte[] db = tables.isFile() ? Files.readAllBytes(tables.toPath()) : new byte[0];
        d.writeInt(db.length);
        d.write(db);
        d.flush();

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(reply);
        r.writeBoolean(false);
        r.writeBoolean(false);
        r.writeInt(0);
        r.writeByte(0x04);
        r.writeInt(data.size());
        r.write(data.toByteArray());
        r.flush();
        return reply.toByteArray();
    }

    /** The folder (without tables.dat) as a zip of STORED entries, names relative, "/"-separated. */
    static byte[] zipStored(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setMethod(ZipOutputStream.STORED);
            addFiles(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                addFiles(zip, f, name + "/");
            } else if (!name.equals(TABLES_FILE)) {
                byte[] content = Files.readAllBytes(f.toPath());
                ZipEntry e = new ZipEntry(name);
                CRC32 crc = new CRC32();
                crc.update(content);
                e.setMethod(ZipEntry.STORED);
                e.setSize(content.length);
                e.setCompressedSize(content.length);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(content);
                zip.closeEntry();
            }
        }
    }
}
