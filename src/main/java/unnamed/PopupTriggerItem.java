/*
 * A widget laid out by AlignLayout with zero layout data. When the owner menu container's active
 * child is selected inside it, it asks the owner to show its popup.
 */
package unnamed;

final class PopupTriggerItem extends Widget {
    private MenuContainer owner;
    
    PopupTriggerItem(MenuContainer owner, String id) {
        super(id);
        this.owner = owner;
    }
    
    public final Layout getLayout() {
        return AlignLayout.INSTANCE;
    }
    
    public final LayoutData getLayoutData() {
        return Flag.ZERO;
    }
    
    protected final void onChildSelected(Widget child) {
        if (child == MenuContainer.getActive(this.owner)) {
            this.owner.showPopup(true, true);
        }
    }
}
