/*
 * Collects log messages in memory for one lazily created instance, and appends them to a log file
 * on flush. The constructor reads the ENABLELOG, LOGSIZE, LOGLEVEL, ERRORCONSOLE and OUTCONSOLE
 * settings from Config into static fields. Static queries such as isDebug and isEnabled therefore
 * see the defaults until getInstance has run once. debug, info and error append a line to the
 * buffer only when logging is enabled. They also echo it to standard output or standard error when
 * the matching console flag is set.
 */
package unnamed;

/**
 * 日志类
 */
public final class Logger
{
  private static Logger instance = null;

  /**
   * 用于保存调试信息
   */
  private StringBuffer buffer = new StringBuffer();

  /**
   * 日志是否开启
   */
  private static boolean enabled = false;

  /**
   * 保存日志的最大大小,默认值为32kb
   */
  private static int maxSize = (1 << 15);

  /**
   * 日志级别
   * <p>
   * <li><STRONG>0</STRONG>:忽略info和debug信息
   * <li><STRONG>1</STRONG>:输出info信息,忽略debug
   * <li><STRONG>2</STRONG>:输出info和debug信息
   * </ol>
   * 默认值为1
   * </p>
   */
  private static int level = 1;

  /**
   * 是否将日志输入到错误窗口
   */
  private static boolean errorConsole = false;

  /**
   * 是否将日志输入到标准输出窗口
   */
  private static boolean outConsole = false;

  /**
   * 私有化构造器
   */
  private Logger()
  {
    // Only the exact string true turns logging on; ERRORCONSOLE and OUTCONSOLE follow the same
    // rule.
    if ("true".equals(Config.getString("ENABLELOG")))
    {
      enabled = true;
    }
    try
    {
      try
      {
        // A missing or non-numeric LOGSIZE, or a value of zero or less, keeps the default of
        // 32768.
        int i = Integer.parseInt(Config.getString("LOGSIZE"));
        if (i > 0) maxSize = i;
      }
      catch (Throwable e)
      {
      }
      String s = Config.getString("LOGLEVEL");
      String temp = s == null ? "" : s.toUpperCase();
      // LOGLEVEL is compared without regard to case, and any other value leaves level unchanged.
      if ("INFO".equals(temp))
      {
        level = 1;
      }
      else if ("DEBUG".equals(temp))
      {
        level = 2;
      }
      if ("true".equals(Config.getString("ERRORCONSOLE")))
      {
        errorConsole = true;
      }
      if ("true".equals(Config.getString("OUTCONSOLE")))
      {
        outConsole = true;
      }
    }
    catch (Throwable e)
    {
    }
    if (enabled)
    {
      // The auto-save task is registered only when logging is enabled.
      TaskScheduler.INSTANCE.addTask(new AutoSaveTask(this));
    }
  }

  /**
   * 获得日志实例
   *
   * @return 日志实例
   */
  public static Logger getInstance()
  {
    if (instance == null)
    {
      instance = new Logger();
    }
    return instance;
  }

  /**
   * 记录调试信息
   *
   * @param message 日志消息
   */
  public final void debug(String message)
  {
    // debug needs level 2 and info accepts 1 or 2, while error and throwError ignore the level.
    if (enabled && level == 2)
    {
      buffer.append(message).append("\n");
      if (outConsole)
      {
        System.out.println(message);
      }
    }
  }

  /**
   * 当前是否处于调试模式
   * @return 是调试模式时返回 true
   */
  public static boolean isDebug(){
  if(level==2){
    return true;
  }else{
    return false;
  }

  }

  /**
   * 记录提示信息
   *
   * @param message 日志消息
   */
  public final void info(String message)
  {
    if (enabled && (level == 1 || level == 2))
    {
      buffer.append(message).append("\n");
      if (outConsole)
      {
        System.out.println(message);
      }
    }
  }

  /**
   * 记录异常信息
   *
   * @param message 日志消息
   */
  public final void error(String message)
  {
    if (enabled)
    {
      buffer.append(message).append("\n");
      if (errorConsole)
      {
        System.err.println(message);
      }
    }
  }

  /**
   * 抛出并记录异常信息
   *
   * @param message 日志消息
   * @param throwable 导致此异常的原因
   */
  public final void throwError(String message, Throwable throwable)
  {
    if (enabled)
    {
      buffer.append(message).append("\n");
      if (errorConsole)
      {
        System.err.println(message);
      }
    }
    // The RuntimeException is thrown even when logging is off, and it carries only the cause's
    // message, not the cause itself.
    throw new RuntimeException(throwable.getMessage());
  }

  /**
   * 清除日志信息
   */
  public final void clear()
  {
    buffer.setLength(0);
  }

  /**
   * 获得日志信息
   *
   * @return 日志信息
   */
  public final String getLog()
  {
    return buffer.toString();
  }

  /**
   * 获得当前日志大小
   *
   * @return 当前日志的长度
   */
  public final long getLogLength()
  {
    return buffer.length();
  }

  /**
   * 打印异常信息
   *
   * @param t 发生的异常原因
   */
  public static void printError(Throwable t)
  {
    t.printStackTrace();
  }

  /**
   * 将日志内容追加保存到日志文件，并清空日志
   */
  public final void flush()
  {
    if (enabled)
    {
      try
      {
        // The buffer is appended to the file rather than replacing it. It is cleared afterwards
        // even when logging is off or the save fails.
        AppPlatform.saveTextFile("/app/MtdpJ2me.log", instance.buffer.toString(), true);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
    instance.clear();
  }

  static boolean isEnabled()
  {
    return enabled;
  }

  static Logger currentInstance()
  {
    return instance;
  }

  static int getMaxSize()
  {
    return maxSize;
  }
}
