/*
 * Supplies the MIDlet's launch behaviour and loading-screen settings, all read from Config. initUi
 * loads the configuration, so it must run before onStart or any getter reads a key. onStart either
 * instantiates a listener class named in the configuration or, when none is named, loads the
 * default stylesheet and code resource and installs CommandHandler.INSTANCE. The two colour
 * getters share one parsing rule but have different defaults.
 */
package com.qualatec.j2me;

import unnamed.BaseMidlet;
import unnamed.AppRuntime;
import unnamed.CommandHandler;
import unnamed.AppPlatform;
import unnamed.Config;
import unnamed.ScriptInvoker;
import unnamed.ScriptRunner;

/**
 * Launches the application.
 */

public final class Main extends BaseMidlet {
  protected void initUi() {
    Config.loadConfig();
  }

  /**
   * The named class needs a public no-argument constructor and must implement ScriptInvoker. Any
   * failure, including a failed cast, is only logged, and no listener is set here. Called by the
   * canvas once it is initialised.
   */
  public void onStart() {
    String launcher = Config.getString("APP_LAUNCHER_CLASS");
    // A blank or whitespace-only value takes the default path, the same as an absent key.
    if (launcher != null && launcher.trim().length() > 0) {
      try {
        Class initClazz = Class.forName(launcher);
        Object launcherInstance = initClazz.newInstance();
        AppRuntime.getInstance().setListener((ScriptInvoker) launcherInstance);
      } catch (Throwable t) {
        AppPlatform.logError(t.getMessage());
        AppPlatform.flushLog();
      }
    } else {
      AppRuntime.loadStyle("/css/style.css");
      ScriptRunner.loadCode("/code/code.bin");
      AppRuntime.getInstance().setListener(CommandHandler.INSTANCE);
    }
  }

  public int getLoadingBackgroundColor() {
    String backgroundColor = Config.getString("LOADING_BACKGROUND_COLOR");
    if (backgroundColor == null) {
      backgroundColor = "";
    }
    backgroundColor = backgroundColor.trim();
    if (backgroundColor.length() > 0) {
      // A leading '#' means hex without a prefix, so "#FF8000" gives 0xFF8000; otherwise the text
      // is read as decimal, so "255" gives 0x0000FF. Malformed text throws NumberFormatException
      // to the caller.
      if (backgroundColor.startsWith("#")) {
        return Integer.parseInt(backgroundColor.substring(1), 16);
      }
      return Integer.parseInt(backgroundColor);
    }
    return 0xffffff;
  }

  public int getLoadingMessageColor() {
    String msgColor = Config.getString("LOADING_MESSAGE_COLOR");
    if (msgColor == null) {
      msgColor = "";
    }
    msgColor = msgColor.trim();
    if (msgColor.length() > 0) {
      if (msgColor.startsWith("#")) {
        return Integer.parseInt(msgColor.substring(1), 16);
      }
      return Integer.parseInt(msgColor);
    }
    return 0x000000;
  }

  /**
   * Unlike the message, this has no default: the raw config value, which may be null, is returned.
   */
  public String getLoadingImage() {
    return Config.getString("LOADING_IMAGE");
  }

  public String getLoadingMessage() {
    String result = Config.getString("LOADING_MSG");
    if (result == null) {
      result = "Loading";
    }
    return result;
  }
}
