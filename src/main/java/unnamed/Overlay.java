package unnamed;

/**
 * The overlay layer of an Anchor (the desktop), which holds the popups above the screen. The
 * parent is set to the owner without registering as the owner's child. The focus managers of
 * added and removed children are passed on to the owner.
 */
final class Overlay extends Widget {
  private Anchor owner;

  public Overlay(Anchor owner) {
    this.owner = owner;
    // The parent is set directly, so lookups up the tree reach the owner while the owner's child
    // list does not hold the overlay.
    this.parent = owner;
  }

  public final Layout getLayout() {
    return AlignLayout.INSTANCE;
  }

  public final Anchor getOwner() {
    return this.owner;
  }

  protected final void onChildAdded(Widget child) {
    FocusManager focusManager = child.getFocusManager();
    if (focusManager != null) {
      // Adding and removing stay symmetric, so the owner holds exactly the focus managers of the
      // children shown.
      this.owner.addFocusManager(focusManager);
    }

  }

  protected final void onChildRemoved(Widget child) {
    FocusManager focusManager = child.getFocusManager();
    if (focusManager != null) {
      this.owner.removeFocusManager(focusManager);
    }

  }
}
