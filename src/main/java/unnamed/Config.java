/*
 * Holds process-wide string, API and widget tables. loadConfig parses the config.xml resource with
 * a ConfigXmlHandler. The string table is read and written through synchronized accessors, while
 * the API and widget tables are handed out as the live Hashtables.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import com.qualatec.j2me.mbook.XmlParser;

/**
 * 配置
 */
public final class Config {
  private static final Hashtable strings = new Hashtable();
  private static final Hashtable apis = new Hashtable();
  private static final Hashtable widgets = new Hashtable();

  private Config() {
  }

  public static void loadConfig()
  {
    InputStream is = null;
    try {
      // Read through this class: String's own loader does not see the app's resources on a JDK host.
      is = Config.class.getResourceAsStream("/config.xml");
      // With no config.xml resource, the tables stay as they are and no error is reported.
      if (is == null) {
        return;
      }
      XmlParser.parse(is, "UTF-8", new ConfigXmlHandler());
    } catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (is != null) {
          // A failure while closing is ignored, so it cannot hide a parse error or escape
          // loadConfig.
          is.close(); } } catch (Throwable t) {  }
    }
  }

  public static synchronized Hashtable getApis()
  {
    return apis;
  }

  public static synchronized Hashtable getWidgets() {
    return widgets;
  }

  public static synchronized void putString(String key, String value)
  {
    strings.put(key, value);
  }

  public static synchronized String getString(String p_Key)
  {
    return (String) strings.get(p_Key);
  }

  /**
   * Returns the same table as getApis, without taking the class lock.
   */
  static Hashtable getApiTable()
  {
    return apis;
  }

  static Hashtable getWidgetTable()
  {
    return widgets;
  }
}
