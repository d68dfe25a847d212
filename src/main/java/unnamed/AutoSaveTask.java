/*
 * Flushes the logger once it is enabled and has reached its maximum size, reporting itself
 * inactive and unfinished on every check.
 */
package unnamed;

final class AutoSaveTask implements FinishableTask {
  AutoSaveTask(Logger logger) {
  }

  public final boolean isActive() {
    if ((Logger.isEnabled()) &&
        (Logger.currentInstance().getLogLength() >= Logger.getMaxSize())) {
      Logger.currentInstance().flush();
    }
    return false;
  }

  public final boolean isFinished() {
    return false;
  }
}
