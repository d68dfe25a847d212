package unnamed;

public final class TabItemButton extends ButtonBase {

    private TextItem labelPart;
    private Label badge;
    private TabPanel owner;

    public TabItemButton(TabPanel owner) {
        super("tabitembutton");
        this.owner = owner;
    }

    public final boolean notifyOwner() {
        if (TabPanel.getListener(this.owner) != null) {
            TabPanel panel = this.owner;
            TabPanel.getListener(panel).onTabClicked(panel);
        }
        return true;
    }

    public final boolean canDrag() {
        return false;
    }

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
