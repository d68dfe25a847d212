/*
 * A tab's button that forwards presses to the owning panel's group and lazily manages a text label
 * and a badge as child items.
 */
package unnamed;

public final class TabItemButton extends ButtonBase {

    private TextItem labelPart;
    private Label badge;
    private TabPanel owner;

    public TabItemButton(TabPanel owner) {
        super("tabitembutton");
        this.owner = owner;
    }

    /**
     * A press selects the tab's page through its group; the button does not toggle itself.
     */
    public final boolean performAction() {
        if (TabPanel.getGroup(this.owner) != null) {
            TabPanel.getGroup(this.owner).onTabClicked(this.owner);
        }
        // Always reports the press as handled, whether or not a group exists.
        return true;
    }

    /**
     * The first call creates and attaches the text item even for null text; a later null disposes
     * it and clears the field, so the next call creates a new one.
     */
    public final void setLabel(String text) {
        if (this.labelPart == null) {
            this.labelPart = new TextItem();
            this.addChild(this.labelPart);
        } else if (text == null) {
            this.labelPart.dispose();
            this.labelPart = null;
            return;
        }
        this.labelPart.setText(text);
    }

    /**
     * Same lifecycle as setLabel, using a Label.
     */
    public final void setBadge(String text) {
        if (this.badge == null) {
            this.badge = new Label();
            this.addChild(this.badge);
        } else if (text == null) {
            this.badge.dispose();
            this.badge = null;
            return;
        }
        this.badge.setText(text);
    }
}
