/*
 * Keeps one RemovableTask per key so tasks can be cancelled by exact key or by key prefix. Every
 * method synchronizes on the single shared instance, so the nested cancelKey calls take the same
 * lock again.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HandlerRegistry {
  public static final HandlerRegistry INSTANCE = new HandlerRegistry();
  private Hashtable handlers = new Hashtable();

  private HandlerRegistry() {
  }

  public final synchronized void register(RemovableTask p_Handler) {
    String type;
    if ((type = p_Handler.getKey()) == null) {
      return;
    }
    // The first task registered under a key wins; later ones with the same key are ignored until
    // that key is unregistered.
    if (!this.handlers.containsKey(type)) {
      this.handlers.put(type, p_Handler);
    }
  }

  /**
   * Returns how many tasks were cancelled. Cancelling leaves entries in the table; only unregister
   * removes them.
   */
  public final synchronized int cancelByPrefix(String p_Value) {
    int count = 0;
    Enumeration keys = this.handlers.keys();
    while (keys.hasMoreElements()) {
      String key;
      if ((key = (String) keys.nextElement()).startsWith(p_Value))
        count += cancelKey(key);
    }
    return count;
  }

  private synchronized int cancelKey(String p_Obj) {
    int i = 0;
    RemovableTask task;
    if ((task = (RemovableTask) this.handlers.get(p_Obj)) != null) {
      task.cancel();
      i = 1;
    }
    return i;
  }

  public final synchronized int cancel(String p_Id) {
    return cancelKey(p_Id);
  }

  public final synchronized void unregister(RemovableTask p_Handle) {
    if (p_Handle == null) return;
    String type;
    if ((type = p_Handle.getKey()) == null) {
      return;
    }
    // Removal is by key alone, so it drops whatever task is stored under the handle's key.
    this.handlers.remove(type);
  }
}
