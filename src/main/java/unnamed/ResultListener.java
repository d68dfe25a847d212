package unnamed;

import java.util.Hashtable;

public abstract interface ResultListener
{
  /**
   * Callback set for asynchronous results: toggles, messages, completion and loaded tables.
   */
  public abstract void onToggle(String key, boolean value);

  public abstract void onMessage(String message);

  public abstract void onFinished();

  public abstract void onLoaded(String key, Hashtable data);
}
