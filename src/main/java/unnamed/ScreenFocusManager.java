/*
 * A focus manager that falls back to soft-key handling for any key the base handling does not
 * consume.
 */
package unnamed;

final class ScreenFocusManager extends FocusManager {
  ScreenFocusManager(Context screen, Widget root, boolean loop) {
    super(root, false);
  }

  public final boolean handleKey(byte keyId, int keyValue) {
    if (!super.handleKey(keyId, keyValue)) {
      return handleSoftKey(keyId, keyValue);
    }
    return true;
  }
}
