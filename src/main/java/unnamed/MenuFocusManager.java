package unnamed;

/**
 * The focus of an open popup menu. It takes every key while the menu is open: the arrows move
 * through the items, FIRE or the left soft key runs the focused item, the right soft key closes
 * this menu.
 */
final class MenuFocusManager extends FocusManager
{
  private final PopupMenu owner;

  MenuFocusManager(PopupMenu owner, Widget root, boolean loop)
  {
    super(root, loop);
    this.owner = owner;
  }

  public final boolean handleKey(byte type, int keyCode)
  {
    // Soft keys act only on events of type 10 that focus left unconsumed.
    if (!super.handleKey(type, keyCode) && type == 10)
    {
      if (keyCode == GameCanvas.KEY_SOFT_LEFT)
      {
        Widget item = getFocusedItem();
        if (item instanceof ActionButton)
          ((ActionButton)item).performAction();
      }
      else if (keyCode == GameCanvas.KEY_SOFT_RIGHT)
      {
        owner.owner.hidePopup();
      }
    }
    // Always true, so no key goes past an open menu.
    return true;
  }
}
