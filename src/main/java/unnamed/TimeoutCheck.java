/*
 * Reports through isActive whether a TimedWidget's command is settled. It returns true when there
 * is no start time, or after more than 2000 ms, when it also marks the widget expired and
 * refreshes it.
 */
package unnamed;

/**
 * 检测TimedWidget对应命令是否超时
 **/
final class TimeoutCheck implements Activatable
{
  /** 指向TimedWidget用于检测 */
  private TimedWidget owner;

  /**
   * 构造方法
   * 
   * @param t 待检测的TimedWidget
   **/
  TimeoutCheck(TimedWidget t)
  {
    owner = t;
  }

  /**
   * @see Activatable#isActive
   **/
  public final boolean isActive()
  {
    if (TimedWidget.getStartTime(owner) == 0)
    {
      return true;
    }
    long currentTime = System.currentTimeMillis();
    if ((currentTime - TimedWidget.getStartTime(owner)) > 2000)
    {
      TimedWidget.setExpired(owner, true);
      owner.refresh();
      return true;
    }
    else
    {
      return false;
    }
  }
}
