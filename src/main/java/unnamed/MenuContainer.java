package unnamed;

/**
 * A widget with a popup: its first child is the active item, and the "popup" child made from XML
 * is kept aside and shown on the desktop's overlay by showPopup.
 */
public class MenuContainer extends Widget {
    private Widget popup;
    private Widget screen;

    public MenuContainer(String tag) {
        super(tag);
    }

    public Widget createChild(String tag) {
        if ("popup".equals(tag)) {
            // Repeated "popup" tags return the same widget, so their contents go into one popup.
            if (this.popup == null) {
                this.popup = new Widget("popup");
            }
            return this.popup;
        }
        return super.createChild(tag);
    }

    /**
     * The popup is not a child: adding it keeps it aside.
     */
    public Widget addChild(Widget child) {
        // Kept out of the child list, the popup is not laid out or painted with the container.
        if (child != null && child == this.popup) {
            return this;
        }
        return super.addChild(child);
    }

    /**
     * The open popup, or null.
     */
    public final Widget getScreen() {
        return this.screen;
    }

    /**
     * Opens (show true) or closes the popup; with focus true its first focusable widget gets the
     * focus.
     */
    public void showPopup(boolean show, boolean focus) {
        Desktop desktop = this.getDesktop();
        // Without a desktop, showing does nothing and getScreen stays null.
        if (show && this.popup != null && desktop != null) {
            desktop.addChild(this.popup);
            this.screen = this.popup;
            FocusManager fm = this.popup.getFocusManager();
            if (focus && fm != null) {
                // The focus is reset only when the caller asks for it.
                fm.clearFocusAndRefresh();
            }
        } else if (!show && this.screen != null) {
            this.screen.detach();
            this.screen = null;
        }
    }

    /**
     * The active item is whatever child comes first.
     */
    static Widget getActive(MenuContainer container) {
        return container.getFirstChild();
    }
}
