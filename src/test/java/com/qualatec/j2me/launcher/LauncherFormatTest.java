/*
 * Checks the launcher's wire format without a network. The login body that
 * LauncherFrame.requestLogin builds from Config and its arguments is parsed back by the StandIn
 * handler's own readLogin. Replies that carry no launch data must make parseLaunchData return
 * null. Launch data whose first byte is wrong must make AppData.read throw. One handler object,
 * created after the MIDP runtime boots, serves all three tests.
 */
package com.qualatec.j2me.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Config;
import unnamed.MidpTestSupport;

/** The login request the launcher writes, and its reading of launch replies without launch data. */
public class LauncherFormatTest {

    /**
     * A handler object only, not a running HTTP server; its readLogin and launchReply are called
     * through StandIn.
     */
    private static Object server;

    @BeforeClass
    public static void setUp() throws Exception {
        // The runtime is booted first so that Config.putString in the tests has somewhere to store
        // values.
        MidpTestSupport.boot();
        server = StandIn.newHandler(StandIn.APP, "1.0", "5");
    }

    private static AppData read(byte[] launchData) {
        AppData data = new AppData();
        data.read(new DataInputStream(new ByteArrayInputStream(launchData)));
        return data;
    }

    @Test
    public void loginCarriesTheFieldsTheServerReads() throws Exception {
        Config.putString("DEBUG_MODE", "true");
        Config.putString("APP_MODE", "remote");
        Config.putString("DATA_VER", "7");
        // The appVer " 3 " arrives trimmed as "3", and the blank channel " " is replaced by the
        // default; the frame sizes 240 and 320 become "240*320".
        byte[] body = LauncherFrame.requestLogin(null, "EBOOK2", "13800000000", "JAVA/x", "9", " 3 ",
                "240", "320", " ");
        Map<String, String> login = StandIn.readLogin(server, body);
        assertEquals("login", login.get("op"));
        assertEquals("JAVA/x", login.get("platformName"));
        assertEquals("240*320", login.get("frameSize"));
        assertEquals("3", login.get("appVer"));
        // The mobile number and the version are always sent empty; a blank channel is the default.
        assertEquals("", login.get("mobileNo"));
        assertEquals("", login.get("version"));
        assertEquals("ACMESOFT", login.get("channel"));
        assertEquals("true", login.get("debug"));
        assertEquals("remote", login.get("appMode"));
        // The index field carries the DATA_VER config value.
        assertEquals("7", login.get("index"));
        // Exactly ten fields: any added or dropped field breaks this count.
        assertEquals(10, login.size());
    }

    @Test
    public void replyWithoutLaunchDataGivesNothing() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A hand-built reply of two false flags, an int 0, a byte 0x03 and a message string, with
        // no launch data after it.
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(0);
        out.writeByte(0x03);
        out.writeUTF("no data");
        assertNull(LauncherFrame.parseLaunchData(null, bytes.toByteArray()));
        byte[] compressed = StandIn.reply(server, false);
        // The handler's reply without the app zip, with only the first byte changed, must still
        // give no launch data.
        compressed[0] = 1; // the compressed flag
        assertNull(LauncherFrame.parseLaunchData(null, compressed));
    }

    @Test
    public void launchDataWithoutTheMarkerIsRefused() throws Exception {
        byte[] launch = LauncherFrame.parseLaunchData(null, StandIn.reply(server, false));
        // Zeroing the first byte of otherwise valid launch data must make AppData.read throw with
        // exactly this message.
        launch[0] = 0;
        try {
            read(launch);
            fail("read a package without its marker");
        } catch (RuntimeException expected) {
            assertEquals("App data format error.", expected.getMessage());
        }
    }
}
