/*
 * Shows a dialog's current binding inside this container, and otherwise falls back to the
 * container's own alignment, spacing and layout. getLayout also manages the child slot: with a
 * binding set, it installs the binding over an empty slot or over the dialog's pending widget.
 * With no binding and no child, it adds a localized prompt text and records it as the dialog's
 * pending widget.
 */
package unnamed;

final class ChoiceContainer extends Widget {
    private ChoiceDialog owner;
    
    ChoiceContainer(ChoiceDialog owner, String id) {
        super(id);
        this.owner = owner;
    }
    
    public final Alignment getAlignment() {
        return (ChoiceDialog.getBinding(this.owner) != null)
                ? ChoiceDialog.getBinding(this.owner).getAlignment() : super.getAlignment();
    }
    
    public final Pair getSpacing() {
        return (ChoiceDialog.getBinding(this.owner) != null)
                ? ChoiceDialog.getBinding(this.owner).getSpacing() : super.getSpacing();
    }
    
    public final Layout getLayout() {
        if (ChoiceDialog.getBinding(this.owner) != null) {
            // The binding replaces only an empty slot or the widget marked pending, and the
            // pending mark is then cleared; any other child stays in place.
            if (this.getFirstChild() == null
                    || this.getFirstChild() == ChoiceDialog.getPendingWidget(this.owner)) {
                this.setChild(ChoiceDialog.getBinding(this.owner));
                ChoiceDialog.setPendingWidget(this.owner, null);
            }
            
            return ChoiceDialog.getBinding(this.owner).getLayout();
        }
        
        if (this.getFirstChild() == null) {
            ChoiceDialog.setPendingWidget(this.owner,
                    (new TextItem()).setText(AppRuntime.getString("PLEASE_SELECT")));
            this.addChild(ChoiceDialog.getPendingWidget(this.owner));
        }
        
        return super.getLayout();
    }
}
