package unnamed;

final class CanvasTicker implements Activatable {
  private long lastFireTime;
  private GameCanvas owner;

  CanvasTicker(GameCanvas owner) {
    this.owner = owner;
    // Zero puts the one-second repaint window long past, so idle ticks do not repaint at start.
    this.lastFireTime = 0L;
  }

  /**
   * Per-tick pump: applies a pending resize, drains queued key and pointer events, runs layout,
   * then a requested repaint. Always returns false.
   */
  public final boolean isActive() {
    // The resize is applied before the running check, so a stopped canvas still takes its new
    // size.
    if (GameCanvas.hasPendingSize(owner)) {
      GameCanvas.applySize(owner, GameCanvas.getPendingWidth(owner), GameCanvas.getPendingHeight(owner));
    }

    // A stopped canvas drains nothing and does not repaint.
    if (!GameCanvas.isRunning(owner)) {
      return false;
    }

    if (!GameCanvas.isPaused(owner)) {
      if (!GameCanvas.getKeyQueue(owner).isEmpty()) {
        // Taken out under the lock the canvas adds with, so no event is lost between the copy and
        // the clear; handled outside it, so the event thread never waits for a key's work.
        final Object[] keys;
        synchronized (GameCanvas.getKeyQueue(owner)) {
          keys = new Object[GameCanvas.getKeyQueue(owner).size()];
          GameCanvas.getKeyQueue(owner).copyInto(keys);
          GameCanvas.getKeyQueue(owner).removeAllElements();
        }
        // Every queued key goes to the current focus manager, and any handled key triggers a
        // repaint.
        for (int i = 0; i < keys.length; i++) {
          int[] keyData = (int[]) keys[i];
          FocusManager focusManager;
          if ((focusManager = GameCanvas.getDesktop(owner).getFocusManager()) != null &&
              focusManager.handleKey((byte) keyData[0], keyData[1])) {
            owner.requestRepaint();
          }
        }
        this.lastFireTime = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - this.lastFireTime <= 1000L) {
        owner.requestRepaint();
      }

      if (!GameCanvas.getPointerQueue(owner).isEmpty()) {
        final Object[] pointers;
        // Same lock-and-copy as the key queue.
        synchronized (GameCanvas.getPointerQueue(owner)) {
          pointers = new Object[GameCanvas.getPointerQueue(owner).size()];
          GameCanvas.getPointerQueue(owner).copyInto(pointers);
          GameCanvas.getPointerQueue(owner).removeAllElements();
        }
        for (int i = 0; i < pointers.length; i++) {
          int[] pointerData = (int[]) pointers[i];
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

      // Layout runs after both queues, so changes made by events are laid out before the repaint.
      if (GameCanvas.isLayoutPending(owner)) {
        GameCanvas.doLayout(owner);
      }
    }

    // A requested repaint runs even while paused, but not when stopped.
    if (GameCanvas.isRepaintPending(owner)) {
      GameCanvas.repaintNow(owner);
    }

    return false;
  }
}
