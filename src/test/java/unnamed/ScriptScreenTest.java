/*
 * Boots MicroEmulator with a midlet in script mode, waits for the bundled code.bin's screen, then
 * swaps in a program built here with CodeBinWriter whose main shows an XML screen installed on the
 * class path. Key presses posted to the canvas reach two buttons. One names a function the program
 * lacks, which must only be logged to System.err. The other calls onPress, which stores its
 * argument as a setting and writes it into the status text through natives. A last check fills
 * @{key} in a widget parsed against a script data group.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.CodeBinWriter.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.CodeBinWriter.Method;

/**
 * Script mode in MicroEmulator: main opens a screen, a press on a button runs the script function
 * its onaction names, and that function's natives change what the screen shows.
 */
public class ScriptScreenTest {

    /** Main in script mode (APP_LAUNCHER_CLASS blank). */
    public static final class ScriptMidlet extends BaseMidlet {
        protected void initUi() {
            Config.loadConfig();
            // The blank value is put after loadConfig so the value read from the config cannot
            // replace it.
            Config.putString("APP_LAUNCHER_CLASS", "");
        }

        public void onStart() {
            ScriptRunner.loadCode("/code/code.bin");
            // The listener is set after the code is loaded, the same order the swap below keeps.
            AppRuntime.getInstance().setListener(CommandHandler.INSTANCE);
        }

        public int getLoadingBackgroundColor() {
            return 0;
        }

        public int getLoadingMessageColor() {
            return 0xffffff;
        }

        public String getLoadingMessage() {
            return "";
        }

        public String getLoadingImage() {
            return null;
        }
    }

    /**
     * Sends one key as the canvas's own key code for the game action, posted as event 10 and then
     * 11 with that code; every press in the test goes through this pair.
     */
    static void key(GameCanvas canvas, int gameAction) {
        int code = canvas.getKeyCode(gameAction);
        canvas.postEvent((byte) 10, code);
        canvas.postEvent((byte) 11, code);
    }

    @Test
    public void aButtonRunsTheScriptFunctionItNames() throws Exception {
        install("/xml/vmcheck.xml", ("<screen id='vmcheck' layout='flow(false)'>"
                + "<button id='press' onaction='onPress(pressed)'><text text='Press' focusable='false'/></button>"
                + "<button id='lost' onaction='noSuchFunction'><text text='Lost' focusable='false'/></button>"
                + "<text id='status' text='ready'/></screen>").getBytes("UTF-8"));
        CodeBinWriter w = new CodeBinWriter();
        // Each native gets a slot number that INVOKESTATIC refers to; the strings below become
        // constants pushed by LDC.
        int forward = w.nativeSlot(FORWARD_LOCAL, 1), put = w.nativeSlot(PUT_SETTING, 2), get = w.nativeSlot(GET_SETTING, 1);
        int findWidget = w.nativeSlot(FIND_WIDGET, 1), invoke = w.nativeSlot(VIEW_INVOKE, 3);
        int screen = w.string("vmcheck"), key = w.string("vm.last");
        int status = w.string("status"), setText = w.string("setText");
        // main pushes the screen id vmcheck and calls the forward native with it, which brings the
        // installed vmcheck.xml on screen.
        w.export("Functions|main|()V", new Method(0, 1, 0, 0).op(LDC, screen).op(INVOKESTATIC).s2(forward).op(RETURN));
        // onPress(args): putSetting("vm.last", args[0]); ViewBridge.invoke(findWidget("status"), "setText", {getSetting("vm.last")})
        w.export("Functions|onPress|([Ljava/lang/Object;)V", new Method(1, 6, 1, 0)
                .op(LDC, key).op(ALOAD, 0).op(ICONST_0).op(AALOAD).op(INVOKESTATIC).s2(put)
                .op(LDC, status).op(INVOKESTATIC).s2(findWidget).op(LDC, setText)
                .op(ICONST_1).op(ANEWARRAY).s2(0).op(DUP).op(ICONST_0).op(LDC, key).op(INVOKESTATIC).s2(get).op(AASTORE)
                .op(INVOKESTATIC).s2(invoke).op(POP).op(RETURN));
        // Installed under the name the scheduled swap below loads.
        install("/code/vmcheck.bin", w.toBytes());

        MidpTestSupport.boot(ScriptMidlet.class.getName());
        final GameCanvas canvas = AppRuntime.getCanvas();
        // the bundled code.bin shows /xml/main.xml
        assertTrue("bundled screen", MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                Widget s = canvas.getContainer().findWidget("status");
                return s != null && "The script is running.".equals(s.invoke("getText", null));
            }
        }, 5000));
        // then, as the launcher's loadMainFrame does, the check program replaces it
        Scheduler.INSTANCE.schedule(new Activatable() {
            public boolean isActive() {
                // Runs on the frame worker, so taking off the listener, replacing the code and
                // setting the listener back happen within one frame; returning true makes the task
                // run once.
                AppRuntime.getInstance().removeListener(CommandHandler.INSTANCE);
                ScriptRunner.loadCode("/code/vmcheck.bin");
                AppRuntime.getInstance().setListener(CommandHandler.INSTANCE);
                return true;
            }
        });
        assertTrue("check screen", MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                Widget s = canvas.getContainer().findWidget("press");
                // A width above zero shows the new screen has been laid out, not only parsed.
                return s != null && s.getWidth() > 0;
            }
        }, 5000));
        final Widget text = canvas.getContainer().findWidget("status");
        assertEquals("ready", text.invoke("getText", null));
        // a function the script lacks is logged and the app goes on
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        // System.err is swapped to capture the log line for the missing function, and set back
        // once onPress has run.
        System.setErr(new PrintStream(err, true));
        // DOWN then FIRE is expected to press the lost button, UP then FIRE the press button,
        // whose onaction hands onPress the argument pressed.
        key(canvas, Canvas.DOWN);
        key(canvas, Canvas.FIRE);
        key(canvas, Canvas.UP);
        key(canvas, Canvas.FIRE);
        assertTrue("onPress ran", MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return "pressed".equals(text.invoke("getText", null));
            }
        }, 5000));
        System.setErr(oldErr);
        // onPress's first step stored its argument under vm.last, read back here outside the
        // script.
        assertEquals("pressed", AppPlatform.getSetting("vm.last"));
        assertTrue(err.toString().indexOf("no define method:noSuchFunction") >= 0);
        assertTrue(CommandHandler.INSTANCE.invoke("!exit", null)); // swallowed
        // a script data group (newGroup) gives @{key} values to the widgets made with it
        Integer group = ViewBridge.newGroup();
        ViewBridge.invoke(group, "put", new Object[] { "who", "script" });
        // parseWidget returns a handle rather than the widget; getFromCache turns it into the
        // Widget, whose @{who} took the value script from the group.
        Widget made = (Widget) HandleRegistry.getFromCache(ViewBridge.parseWidget("<text text='@{who}'/>", group));
        assertEquals("script", made.invoke("getText", null));
    }
}
