package unnamed;

final class AutoSaveTask implements Task2 {
  AutoSaveTask(Logger p_Class) {
  }

  /**
   * Flushes the logger buffer once it reaches the threshold. Returning false and never finishing
   * keeps the task running.
   */
  public final boolean update() {
    if ((Logger.isEnabled()) &&
        (Logger.getBuffer().size() >= Logger.getFlushThreshold())) {
      Logger.getBuffer().flush();
    }
    return false;
  }

  public final boolean isFinished() {
    return false;
  }
}
