package unnamed;

final class RadioGroupItem extends RadioGroup {
    private ChoiceDialog owner;
    
    RadioGroupItem(ChoiceDialog owner, String id) {
        super(id);
        this.owner = owner;
    }
    
    public final String getId() {
        return "radiogroup";
    }
    
    /**
     * Before switching, a previous binding without a child gets the choice container back, so it
     * keeps a view.
     */
    public final void setSelected(Binding binding, boolean refresh) {
        if (binding != ChoiceDialog.getBinding(this.owner)) {
            if ((ChoiceDialog.getBinding(this.owner) != null)
                    && (ChoiceDialog.getBinding(this.owner).getChildItem() == null)) {
                ChoiceDialog.getBinding(this.owner).setChild(
                        ChoiceDialog.getChoiceContainer(this.owner));
            }
            ChoiceDialog.setBinding(this.owner, binding);
            
        }
        // Refresh and restore run even when the same binding is selected again.
        ChoiceDialog.getChoiceContainer(this.owner).refresh();
        ChoiceDialog.restoreState(this.owner);
        super.setSelected(binding, refresh);
    }
}
