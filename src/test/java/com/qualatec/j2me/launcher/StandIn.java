package com.qualatec.j2me.launcher;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import unnamed.Activatable;
import unnamed.AppRuntime;
import unnamed.GameCanvas;
import unnamed.MidpTestSupport;
import unnamed.Scheduler;
import unnamed.TextItem;
import unnamed.Widget;

/** Compiles stubs/appserver/AppServer.java (the app server stand-in) and runs it in this JVM. */
final class StandIn {

    static final File APP = new File("stubs/appserver/app");

    final Object handler;
    final HttpServer server;

    private StandIn(Object handler, HttpServer server) {
        this.handler = handler;
        this.server = server;
    }

    private static Class<?> serverClass;

    static synchronized Class<?> serverClass() throws Exception {
        if (serverClass == null) {
            File out = java.nio.file.Files.createTempDirectory("stand-in").toFile();
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            int rc = javac.run(null, null, null, "-d", out.getPath(), "stubs/appserver/AppServer.java");
            if (rc != 0) {
                throw new IllegalStateException("stand-in does not compile");
            }
            serverClass = new URLClassLoader(new URL[] {out.toURI().toURL()},
                    StandIn.class.getClassLoader()).loadClass("AppServer");
        }
        return serverClass;
    }

    /** Starts the stand-in on a free 127.0.0.1 port serving dir. */
    static StandIn start(File dir, String coreVer, String storeVer) throws Exception {
        Object handler = newHandler(dir, coreVer, storeVer);
        Method start = handler.getClass().getMethod("start", int.class, handler.getClass());
        return new StandIn(handler, (HttpServer) start.invoke(null, 0, handler));
    }

    static Object newHandler(File dir, String coreVer, String storeVer) throws Exception {
        return serverClass().getConstructor(File.class, String.class, String.class, String.class)
                .newInstance(dir, coreVer, storeVer, "http://127.0.0.1/client.jad");
    }

    /**
     * The port is read after binding, because the server was started on port 0.
     */
    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @SuppressWarnings("unchecked")
    Map<String, String> lastLogin() throws Exception {
        Field f = handler.getClass().getField("lastLogin");
        return (Map<String, String>) f.get(handler);
    }

    /** The text of the desktop's text widget with that id, or null. */
    static String text(String id) {
        GameCanvas canvas = AppRuntime.getCanvas();
        Widget w = canvas == null || canvas.getContainer() == null ? null
                : canvas.getContainer().findWidget(id);
        return w instanceof TextItem ? ((TextItem) w).getText() : null;
    }

    /** Waits until the desktop's text widget id shows text (a prefix of it with prefix true). */
    static boolean waitForText(final String id, final String text, final boolean prefix) {
        return MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                String shown = text(id);
                return shown != null && (prefix ? shown.startsWith(text) : shown.equals(text));
            }
        }, 15000);
    }

    /**
     * Boots the MIDlet and then points the launcher at url: startApp has loaded /config.xml by
     * the time launch is done; the login goes out later, from the background worker.
     */
    static void bootMain(String url) {
        MidpTestSupport.boot("com.qualatec.j2me.Main");
        // Waits at most 5 seconds and ignores the result, so a slow boot still goes on to set the
        // URL.
        MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return AppRuntime.isLaunched();
            }
        }, 5000);
        unnamed.Config.putString("APP_SERVER_URL", url);
    }

    /** Starts the launcher again, as a new start would: on the frame worker, as the only frame. */
    static void restartLauncher() {
        Scheduler.INSTANCE.schedule(new Activatable() {
            public boolean isActive() {
                AppRuntime.getRunner().removeAll();
                AppRuntime.getInstance().setListener(new LauncherFrame());
                return true;
            }
        });
    }

    void stop() {
        // Stops at once, with no delay for exchanges in progress.
        server.stop(0);
    }

    /** The reply the stand-in builds (withApp: the zip included). */
    static byte[] reply(Object handler, boolean withApp) throws Exception {
        Method m = handler.getClass().getDeclaredMethod("launchReply", boolean.class);
        m.setAccessible(true);
        return (byte[]) m.invoke(handler, withApp);
    }

    /** The stand-in's reading of a login body. */
    @SuppressWarnings("unchecked")
    static Map<String, String> readLogin(Object handler, byte[] body) throws Exception {
        Method m = handler.getClass().getDeclaredMethod("readLogin", byte[].class);
        m.setAccessible(true);
        return (Map<String, String>) m.invoke(handler, body);
    }
}
