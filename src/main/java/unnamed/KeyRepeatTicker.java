package unnamed;

final class KeyRepeatTicker implements Activatable {
  private long lastFireTime;
  private GameCanvas owner;

  KeyRepeatTicker(GameCanvas owner) {
    this.owner = owner;
    this.lastFireTime = 0L;
  }

  /**
   * Per-tick pump: applies a pending resize, drains queued key and pointer events, runs layout,
   * then pending calls. Always returns false.
   */
  public final boolean isActive() {
    if (GameCanvas.hasPendingSize(owner)) {
      GameCanvas.applySize(owner, GameCanvas.getPendingWidth(owner), GameCanvas.getPendingHeight(owner));
    }

    if (!GameCanvas.isRunning(owner)) {
      return false;
    }

    if (!GameCanvas.isPaused(owner)) {
      if (!GameCanvas.getKeyQueue(owner).isEmpty()) {
        synchronized (this) {
          // Every queued key goes to the current focus manager, and any handled key triggers a
          // repaint.
          for (int i = 0; i < GameCanvas.getKeyQueue(owner).size(); i++) {
            int[] keyData = (int[]) GameCanvas.getKeyQueue(owner).elementAt(i);
            FocusManager focusManager;
            if ((focusManager = GameCanvas.getDesktop(owner).getFocusManager()) != null &&
                focusManager.handleKey((byte) keyData[0], keyData[1])) {
              owner.requestRepaint();
            }
          }
          this.lastFireTime = System.currentTimeMillis();
        }
        GameCanvas.getKeyQueue(owner).removeAllElements();
      } else if (System.currentTimeMillis() - this.lastFireTime <= 1000L) {
        owner.requestRepaint();
      }

      if (!GameCanvas.getPointerQueue(owner).isEmpty()) {
        synchronized (this) {
          for (int i = 0; i < GameCanvas.getPointerQueue(owner).size(); i++) {
            int[] pointerData = (int[]) GameCanvas.getPointerQueue(owner).elementAt(i);
            FocusManager focusManager;
            if ((focusManager = GameCanvas.getDesktop(owner).getFocusManager()) != null &&
                focusManager.dispatchPointer((byte) pointerData[0], pointerData[1], pointerData[2])) {
              owner.requestRepaint();
            } else if ((byte) pointerData[0] == 23 &&
                GameCanvas.getDesktop(owner).getActivePopup() != null) {
              GameCanvas.getDesktop(owner).closePopups(true);
            }
          }
        }
        GameCanvas.getPointerQueue(owner).removeAllElements();
      }

      if (GameCanvas.isLayoutPending(owner)) {
        GameCanvas.doLayout(owner);
      }
    }

    // Pending calls run even while paused, but not when stopped.
    if (GameCanvas.hasPendingCalls(owner)) {
      GameCanvas.runPendingCalls(owner);
    }

    return false;
  }
}
