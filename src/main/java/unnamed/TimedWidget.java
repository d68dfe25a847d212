package unnamed;

/**
 * A widget with a deferred action and a short-lived notice: ExecuteTask runs its action on the
 * frame worker, TimeoutCheck marks the notice expired two seconds after it started.
 */
public class TimedWidget extends Widget
{
  /** The action text run by ExecuteTask. */
  private String action;

  /** When the notice started, 0 when none is running. */
  private long startTime;

  /** Whether the notice has run out. */
  private boolean expired;

  public TimedWidget(String tag)
  {
    super(tag);
  }

  /**
   * Static accessors let ExecuteTask and TimeoutCheck reach the private fields from the same
   * package.
   */
  static String getAction(TimedWidget t)
  {
    return t.action;
  }

  static long getStartTime(TimedWidget t)
  {
    return t.startTime;
  }

  static void setExpired(TimedWidget t, boolean expired)
  {
    t.expired = expired;
  }
}
