/*
 * Drives the launcher screen: start loads the launcher stylesheet and layout, then dispatches
 * showGauge, which invoke handles by queueing a LoadTask with the gauge and text widgets. LoadTask
 * calls back through the static helpers to build the login request, unpack the server reply,
 * remember the download URL and show dialogs on the frame worker. The dialog buttons come back to
 * invoke as exitApp or downClient. A successful load comes back as loadMainFrame, which swaps in
 * the app's stylesheet and code, adds the command frame and removes this one.
 */
package com.qualatec.j2me.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.Activatable;
import unnamed.AppRuntime;
import unnamed.Bindings;
import unnamed.BaseMidlet;
import unnamed.CommandHandler;
import unnamed.Gauge;
import unnamed.HandleRegistry;
import unnamed.Logger;
import unnamed.AppPlatform;
import unnamed.ScriptInvoker;
import unnamed.ScriptRunner;
import unnamed.Scheduler;
import unnamed.TaskScheduler;
import unnamed.TextItem;

/**
 * 启动框架
 * 
 */
public final class LauncherFrame implements ScriptInvoker {

	/**
	 * These are the tables that LoadTask serializes back into the stored db file; it keeps its
	 * version and channel rows here.
	 */
	private static final String[] configTableNames = new String[] { "T_SYS_CONFIG" };

	/**
	 * Download address from the last server reply, set through setUrl; downClient opens it only
	 * when it is not blank.
	 */
	private String url = null;

	/**
	 * Serializes a login request as two flag booleans, then the app type, then a hashtable of
	 * request fields, each object written by HandleRegistry.writeObject. Null string arguments
	 * become empty strings. On any failure the error is logged and null is returned.
	 */
	private static byte[] buildLoginBytes(final String appType, final String mobileNum,
			final String platformName, final String version, final String appVersion,
			final String width, final String height, final String appChannel) {
		final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		final DataOutputStream dataStream = new DataOutputStream(byteBuffer);
		byte[] data = null;
		final String debugMode = AppPlatform.getSetting("DEBUG_MODE");

		try {
			final Hashtable request = new Hashtable();
			request.put("op", "login");
			request.put("platformName", platformName);
			// frameSize joins width and height, so "240" and "320" give "240*320".
			request.put("frameSize", new StringBuffer(String.valueOf(width)).append("*").append(
					height).toString());
			request.put("version", version == null ? "" : version.trim());
			request.put("mobileNo", mobileNum == null ? "" : mobileNum.trim());
			request.put("appVer", appVersion == null ? "" : appVersion.trim());
			request.put("debug", "true".equals(debugMode) ? "true" : "false");
			request.put("appMode", AppPlatform.getSetting("APP_MODE") == null ? "" : AppPlatform
					.getSetting("APP_MODE"));
			request.put("index", AppPlatform.getSetting("DATA_VER") == null ? "" : AppPlatform
					.getSetting("DATA_VER"));
			// A null or blank channel falls back to ACMESOFT, the same default that LoadTask uses.
			request.put("channel", appChannel == null || appChannel.trim().length() <= 0 ? "ACMESOFT"
					: appChannel.trim());
			// Both leading flags are false; parseLaunchBytes reads the same pair at the head of a
			// reply and treats the first as a compressed flag.
			dataStream.writeBoolean(false);
			dataStream.writeBoolean(false);
			HandleRegistry.writeObject(appType, dataStream);
			HandleRegistry.writeObject(request, dataStream);
			data = byteBuffer.toByteArray();
		} catch (final Throwable e) {
			Logger.printError(e);
		} finally {
			try {
				byteBuffer.close();
			} catch (final Throwable e) {
				// Ignore close exception.
			}
		}
		return data;
	}

	/**
	 * Unpacks a server reply made of a compressed flag, a second flag that is skipped, and an int
	 * mark. Only an uncompressed reply with mark 0 is decoded, and its object is returned only if
	 * it is a byte array. Any other object is logged, and null is returned, as it is on any
	 * exception.
	 */
	private static byte[] parseLaunchBytes(final byte[] rawData) {
		final ByteArrayInputStream byteInputStream = new ByteArrayInputStream(rawData);
		final DataInputStream dataInputStream = new DataInputStream(byteInputStream);
		byte[] data = null;
		try {
			final boolean compressed = dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			final int mark = dataInputStream.readInt();
			if (mark == 0 && !compressed) {
				final Object rawdata = HandleRegistry.readObject(dataInputStream);
				if (rawdata instanceof byte[]) {
					data = (byte[]) rawdata;
				} else {
					AppPlatform.logError(new StringBuffer("返回启动数据错：").append(rawdata).toString());
				}
			}
		} catch (final Throwable e) {
			Logger.printError(e);
		} finally {
			try {
				dataInputStream.close();
			} catch (final IOException e) {
				Logger.printError(e);
			}
		}
		return data;
	}

	public final void start() {
		AppRuntime.prepare();
		// The style goes first, so the widgets take it when they are added.
		AppRuntime.loadStyle("/css/style.css");
		// The showGauge branch of invoke looks up widgets named gauge, msgText and exitText in
		// this container, so launcher.xml is expected to define them.
		AppRuntime.getCanvas().getContainer().addChild(AppRuntime.loadWidget("/xml/launcher.xml", null));

		AppRuntime.getRunner().dispatch("showGauge", null);
	}

	/**
	 * Handles actions by name and returns true for every action, known or not. exitApp ends the
	 * MIDlet; downClient opens the stored URL over http when one is set, then ends the MIDlet as
	 * well.
	 */
	public final boolean invoke(final Object action, final Object[] args) {
		if ("exitApp".equals(action)) {
			BaseMidlet.getInstance().notifyDestroyed();
			return true;
		}
		if ("downClient".equals(action)) {
			if (url != null && url.trim().length() > 0) {
				AppPlatform.openExternal(url, "http");
			}
			BaseMidlet.getInstance().notifyDestroyed();
			return true;
		}
		if ("loadMainFrame".equals(action)) {
			AppRuntime.prepare();
			// The app zip is cached now: its own stylesheet, if it has one, replaces the launcher's.
			AppRuntime.clearStyles();
			AppRuntime.loadStyle("/css/style.css");
			// The app's compiled script is loaded and CommandHandler is added as a frame; stop
			// then removes this frame so later actions no longer reach the launcher.
			ScriptRunner.loadCode("/code/code.bin");
			AppRuntime.getRunner().addFrame(CommandHandler.INSTANCE);
			stop();
			return true;
		}
		if ("showGauge".equals(action)) {
			final Gauge gauge = (Gauge) AppRuntime.getCanvas().getContainer().findWidget(
					"gauge");
			final TextItem msgText = (TextItem) AppRuntime.getCanvas().getContainer().findWidget(
					"msgText");
			final TextItem exitText = (TextItem) AppRuntime.getCanvas().getContainer()
					.findWidget("exitText");
			// LoadTask passes this buffer on to ProgressTask, which reuses it to build the
			// percentage text.
			final StringBuffer buffer = new StringBuffer(100);
			TaskScheduler.INSTANCE.addTask(new LoadTask(this, gauge, msgText, exitText, buffer));
		}
		return true;
	}

	public final void stop() {
		AppRuntime.getRunner().removeFrame(this);
		// Asks for a garbage collection once the launcher frame is no longer registered.
		System.gc();
	}

	// The mobile number and the version are always sent empty.
	static byte[] requestLogin(final LauncherFrame frame, final String appType, final String mobileNum,
			final String platformName, final String version, final String appVersion,
			final String width, final String height, final String appChannel) {
		return buildLoginBytes(appType, null, platformName, null, appVersion, width, height, appChannel);
	}

	static byte[] parseLaunchData(final LauncherFrame frame, final byte[] rawData) {
		return parseLaunchBytes(rawData);
	}

	/** Dispatches the action to the frames on the frame worker, where the UI is built. */
	static void dispatchOnFrames(final String action) {
		Scheduler.INSTANCE.schedule(new Activatable() {
			public boolean isActive() {
				// Returns true after one dispatch. ProgressTask returns false when it wants to be
				// polled again, so true here ends the task after this run.
				AppRuntime.getRunner().dispatch(action, null);
				return true;
			}
		});
	}

	static String[] getConfigTableNames() {
		return configTableNames;
	}

	/**
	 * Set before showUpdatePrompt, so the prompt's downClient button has an address to open.
	 */
	static void setUrl(final LauncherFrame frame, final String url) {
		frame.url = url;
	}

	// The prompts are built on the frame worker (LoadTask runs on the background worker).
	static void showUpdatePrompt(final LauncherFrame frame, final String message) {
		// The dialog's first button sends downClient and its second sends exitApp, and invoke
		// handles both.
		Scheduler.INSTANCE.schedule(new Activatable() {
			public boolean isActive() {
				final Bindings bindings = new Bindings();
				bindings.put("ebookMsg", message);
				AppRuntime.showDialog(null, -1, AppRuntime.loadWidget("/xml/msgBox.xml", bindings), "确定",
						"downClient", "退出", "exitApp", null);
				return true;
			}
		});
	}

	/**
	 * Uses the same message box as the update prompt but offers only the exit button, so the user
	 * can only leave the app.
	 */
	static void showErrorPrompt(final LauncherFrame frame, final String message) {
		Scheduler.INSTANCE.schedule(new Activatable() {
			public boolean isActive() {
				final Bindings bindings = new Bindings();
				bindings.put("ebookMsg", message);
				AppRuntime.showDialog(null, -1, AppRuntime.loadWidget("/xml/msgBox.xml", bindings), null, null,
						"退出", "exitApp", null);
				return true;
			}
		});
	}
}
