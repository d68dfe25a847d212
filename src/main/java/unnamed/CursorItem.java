/*
 * A widget that adopts one other widget under an Anchor's model. attachTo records the point as an
 * offset so the adopted widget is centred on it. Each handled event moves the model so the widget
 * is centred on the event's coordinates. Detaching removes the widget from the anchor's host and
 * resets it.
 */
package unnamed;

final class CursorItem extends Widget {
  private Widget parent;
  private Anchor owner;

  private CursorItem(Anchor owner, byte unused) {
    this.owner = owner;
  }

  public final LayoutData getLayoutData() {
    return Anchor.getModel(owner);
  }

  protected final void attachTo(Widget parent, int x, int y) {
    // Only the first attach takes effect, and the public addChild ignores every child, so
    // super.addChild is the only way a child gets in.
    if (getFirstChild() == null) {
      Anchor.getModel(owner).x = x - parent.getWidth() / 2;
      Anchor.getModel(owner).y = y - parent.getHeight() / 2;
      // From here on, getParent reports the adopted widget's former parent.
      this.parent = parent.parent;
      super.addChild(parent);
    }
  }

  public final Widget addChild(Widget child) {
    return this;
  }

  public final Widget getParent() {
    return this.parent;
  }

  public final boolean handleEvent(byte keyCode, int x, int y) {
    // Subtracting half its size keeps the widget's centre on the point; every event is consumed.
    Anchor.getModel(owner).x = x - getWidth() / 2;
    Anchor.getModel(owner).y = y - getHeight() / 2;
    requestRepaint();
    return true;
  }

  protected final void onDetached(Widget detached) {
    Anchor.getHost(owner).removeChild(this);
    this.parent = null;
    reset();
  }

  CursorItem(Anchor owner) {
    this(owner, (byte) 0);
  }
}
