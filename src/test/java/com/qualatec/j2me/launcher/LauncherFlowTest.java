/*
 * Runs the launcher against a StandIn server that stores version "5" and checks that the served
 * app's screen and style appear. It then restarts the launcher and checks that the second login
 * reports the stored version and the stored app runs again. Both phases read the server's last
 * parsed login and the screen's background colour.
 */
package com.qualatec.j2me.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import unnamed.AppRuntime;
import unnamed.Color;
import unnamed.MidpTestSupport;

/** The launcher against the app server stand-in: login, download, store, run the served app. */
public class LauncherFlowTest {

    private static final String APP_SCREEN = "The app from the app server is running.";

    /**
     * Reads the current screen's "background" attribute and casts it to Color; the test depends on
     * the served style.css having set it.
     */
    private static int background() {
        return ((Color) AppRuntime.getCanvas().getContainer().getScreen().findAttribute("background", false)).getValue();
    }

    @Test
    public void launcherRunsTheServedAppAndASecondStartSendsTheStoredVersion() throws Exception {
        StandIn server = StandIn.start(StandIn.APP, "1.0", "5");
        try {
            StandIn.bootMain(server.url());
            assertTrue("served app shown", StandIn.waitForText("status", APP_SCREEN, false));
            // the served app's own css/style.css replaced the jar's
            assertEquals(0xffffe0, background());
            Map<String, String> login = server.lastLogin();
            // The first start has nothing stored, so appVer is empty.
            assertEquals("", login.get("appVer"));
            assertEquals("remote", login.get("appMode"));
            // The frame size is sent as width*height.
            assertEquals("176*220", login.get("frameSize"));

            // After the restart, the test polls for up to 15 s until a login carries appVer "5",
            // the storeVer the server was started with.
            StandIn.restartLauncher();
            assertTrue("second login", MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
                public boolean holds() {
                    try {
                        return "5".equals(server.lastLogin().get("appVer"));
                    } catch (Exception e) {
                        return false;
                    }
                }
            }, 15000));
            // No zip this time: the stored app runs.
            assertTrue("stored app shown", StandIn.waitForText("status", APP_SCREEN, false));
            assertEquals(0xffffe0, background());
        } finally {
            server.stop();
        }
    }
}
