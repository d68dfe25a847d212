/*
 * Boots the launcher against a closed port and expects the network error prompt. It then restarts
 * the launcher against a StandIn server reporting core "2.0" and expects the update prompt.
 * Finally it dispatches exitApp and waits for the MIDlet to end. The phases share one booted
 * MIDlet and the Config values, so their order matters.
 */
package com.qualatec.j2me.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import unnamed.AppRuntime;
import unnamed.Config;
import unnamed.MidpTestSupport;

/** The launcher's prompts: the server down, then a core version other than CORE_VER; 退出 ends. */
public class LauncherErrorTest {

    @Test
    public void serverDownGivesTheErrorCodeAndAnOtherCoreAsksForTheUpdate() throws Exception {
        int deadPort;
        // Port 0 lets the OS pick a free port; closing the socket right away leaves a port where
        // connections are refused.
        ServerSocket socket = new ServerSocket(0);
        deadPort = socket.getLocalPort();
        socket.close();
        StandIn.bootMain("http://127.0.0.1:" + deadPort + "/");
        assertTrue("error prompt", StandIn.waitForText("ebookMsg", "请求网络出错,错误码：1000", true));

        StandIn server = StandIn.start(StandIn.APP, "2.0", "5");
        try {
            // Config is set before the restart so the new LauncherFrame reads the server URL and
            // mode.
            Config.putString("APP_SERVER_URL", server.url());
            Config.putString("APP_MODE", "remote");
            StandIn.restartLauncher();
            assertTrue("update prompt", StandIn.waitForText("ebookMsg", "客户端版本需要更新，请重新下载.", false));
        } finally {
            server.stop();
        }

        AppRuntime.getRunner().dispatch("exitApp", null);
        assertTrue("MIDlet ended", MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                // The MIDlet counts as ended once the bridge's current MIDlet is no longer the
                // BaseMidlet instance; the wait gives up after 5000 ms.
                return org.microemu.MIDletBridge.getCurrentMIDlet() != unnamed.BaseMidlet.getInstance();
            }
        }, 5000));
    }
}
