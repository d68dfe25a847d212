package unnamed;

final class ChoiceRadioGroup extends RadioGroup {
    private ChoiceDialog owner;
    
    ChoiceRadioGroup(ChoiceDialog owner, String id) {
        super(id);
        this.owner = owner;
    }
    
    public final String getId() {
        // Always "radiogroup", whatever id the constructor got.
        return "radiogroup";
    }
    
    /**
     * The pick becomes the dialog's binding: the old binding, still shown in the choice container,
     * is marked to be replaced there. Then the dialog screen closes.
     */
    public final void setSelected(Binding binding, boolean refresh) {
        if (binding != ChoiceDialog.getBinding(this.owner)) {
            // The old binding is marked only while it is the container's shown child. getLayout
            // then swaps it for the new one.
            if ((ChoiceDialog.getBinding(this.owner) != null)
                    && (ChoiceDialog.getChoiceContainer(this.owner).getFirstChild()
                            == ChoiceDialog.getBinding(this.owner))) {
                ChoiceDialog.setPendingWidget(this.owner, ChoiceDialog.getBinding(this.owner));
            }
            ChoiceDialog.setBinding(this.owner, binding);
            
        }
        // Refresh and restore run even when the same binding is selected again.
        ChoiceDialog.getChoiceContainer(this.owner).refresh();
        ChoiceDialog.restoreState(this.owner);
        // The parent class records the pick last, after the dialog has closed.
        super.setSelected(binding, refresh);
    }
}
