/*
 * A menu item that owns a lazily made PopupMenu, which the menupopup tag returns and which stays
 * out of the child list. showPopupAt, for a top-level menu, first removes the document's menupopup
 * nodes, then places the popup on the desktop. A menu inside another menu's popup has depth one
 * more than that popup's owner, and hideMenuTree climbs those owners so the top menu hides its
 * popup. invoke exposes these operations by command name and passes other commands to the parent
 * class.
 */
package unnamed;

/**
 * 顶级菜单元素
 * 所有菜单元素类型都是从顶级菜单中获取弹出框并使用
 */
public class MenuScreen extends MenuItem {
  protected PopupMenu popup;

  public MenuScreen() {
    this("menu");
  }

  public MenuScreen(String p_Name) {
    super(p_Name);
  }

  public final Widget createChild(String p_Name) {
    if ("menupopup".equals(p_Name)) {
      // Every menupopup tag returns the same popup, so content from several such tags lands in one
      // popup.
      return getPopup();
    }
    return super.createChild(p_Name);
  }

  /**
   * The popup made for the menupopup tag is not a child: adding it keeps it aside.
   */
  public Widget addChild(Widget p_Child) {
    if (p_Child != null && p_Child == this.popup)
      return this;
    return super.addChild(p_Child);
  }

  /**
   * A soft-key menu sits on its key's side: the screen's end (right) item on the right.
   */
  public LayoutData getLayoutData() {
    LayoutData bounds = super.getLayoutData();
    // Only the context's end item is changed, and a new LayoutModel is built each time, so the
    // base model is never modified.
    if (this.parent instanceof Context && Context.getEndItem((Context) this.parent) == this
        && bounds instanceof LayoutModel) {
      LayoutModel model = (LayoutModel) bounds;
      return new LayoutModel(Alignment.merge(model.alignment, Alignment.RIGHT), model.width, model.height);
    }
    return bounds;
  }

  private PopupMenu getPopup() {
    if (this.popup == null)
      this.popup = new PopupMenu(this);
    return this.popup;
  }

  private int getDepth() {
    if (this.parent instanceof PopupMenu) {
      // Example: a menu in a top-level menu's popup has depth 1, and a menu in that menu's popup
      // has depth 2.
      return ((PopupMenu) this.parent).owner.getDepth() + 1;
    }
    return 0;
  }

  public void showPopup() {
    // By default the popup opens at the menu's bottom-right corner.
    showPopupAt(getX() + getWidth(), getY() + getHeight());
  }

  /**
   * 设置弹出的位置
   *
   * @param p_X x坐标
   * @param p_Y y坐标
   */
  public final void showPopupAt(int p_X, int p_Y) {
    // Only a top-level menu removes existing popups, so opening a submenu leaves its ancestors'
    // popups in place.
    if (getDepth() == 0)
      removeMenuPopup();
    if (this.popup != null)
      this.popup.positionAt(getDesktop(), p_X, p_Y);
  }

  public final void hidePopup() {
    if (this.popup != null)
      this.popup.close();
  }

  public void hideMenuTree() {
    if ((this.parent != null) && ((this.parent instanceof PopupMenu))) {
      PopupMenu menu = (PopupMenu) this.parent;
      // The recursion stops at the first menu not held in a popup, and that menu hides its own
      // popup.
      menu.owner.hideMenuTree();
    } else {
      hidePopup();
    }
  }

  protected static void removeMenuPopup() {
    AppRuntime.getInstance().getDocument().removeByName("menupopup");
  }

  public final void cleanUp() {
    super.cleanUp();
    hidePopup();
    if (this.popup != null)
      this.popup.cleanUp();
  }

  /**
   * 清除菜单
   */
  public final void clearChildren() {
    super.clearChildren();
    if (this.popup != null) {
      this.popup.clearChildren();
      // Dropping the popup after clearing it means the next menupopup tag or getPopup call builds
      // a fresh one.
      this.popup = null;
    }
  }

  /**
   * The soft-key or FIRE action: a menu with a popup opens it (a detached popup is reopened),
   * one without runs its own action.
   */
  public boolean performAction()
  {
    if (this.popup != null) {
      if (this.popup.parent == null)
        showPopup();
      return true;
    }
    return super.performAction();
  }

  public final Object invoke(String p_Cmd, Object[] p_Args) {
    if (p_Cmd == null) return null;
    if ("getPopup".equals(p_Cmd)) return getPopup();
    if ("getDepth".equals(p_Cmd)) return new Integer(getDepth());
    // No arguments opens at the default spot, and two Integer arguments give x and y. Any other
    // argument count falls through to the parent class.
    if (("showPopup".equals(p_Cmd)) && ((p_Args == null) || (p_Args.length <= 0))) {
      showPopup();
      return null;
    }if (("showPopup".equals(p_Cmd)) && (p_Args != null) && (p_Args.length == 2)) {
      showPopupAt(((Integer) p_Args[0]).intValue(), ((Integer) p_Args[1]).intValue());
      return null;
    }if ("hidePopup".equals(p_Cmd)) {
      hidePopup();
      return null;
    }if ("hideMenuTree".equals(p_Cmd)) {
      hideMenuTree();
      return null;
    }if ("cleanUp".equals(p_Cmd)) {
      cleanUp();
      return null;
    }if ("removeAll".equals(p_Cmd)) {
      clearChildren();
      return null;
    }
    return super.invoke(p_Cmd, p_Args);
  }
}
