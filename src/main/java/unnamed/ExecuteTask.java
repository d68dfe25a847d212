/*
 * Adapts a TimedWidget to Activatable: each isActive call dispatches the widget's action script,
 * with the widget as source, and returns true.
 */
package unnamed;

/**
 * 执行TimedWidget对应的脚本。
 */
final class ExecuteTask implements Activatable
{
  private TimedWidget owner;

  /**
   * 构造方法
   * 
   * @param t 待处理的 TimedWidget
   **/
  ExecuteTask(TimedWidget t)
  {
    owner = t;
  }

  /**
   * @see Activatable#isActive
   **/
  public final boolean isActive()
  {
    ActionDispatcher.dispatch(ActionDispatcher.createAction(TimedWidget.getAction(owner), owner));
    return true;
  }
}
