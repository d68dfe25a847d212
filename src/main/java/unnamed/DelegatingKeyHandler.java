package unnamed;

final class DelegatingKeyHandler extends FocusManager {
  DelegatingKeyHandler(Context p_Class, Widget p_Widget, boolean p_Bool) {
    super(p_Widget, false);
  }

  /**
   * Keys the focus manager does not consume fall through to soft-key handling.
   */
  public final boolean handleKey(byte keyId, int keyValue) {
    if (!super.handleKey(keyId, keyValue)) {
      return handleSoftKey(keyId, keyValue);
    }
    return true;
  }
}
