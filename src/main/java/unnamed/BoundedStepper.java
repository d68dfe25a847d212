/*
 * Each call moves a focused text item's text offset by its scroll step, flipping the step's sign
 * once the offset is out of range; the task ends when the item has no desktop.
 */
package unnamed;

final class BoundedStepper implements Activatable {

    private TextItem target;
    private final int minValue;
    private final int maxValue;

    @Override
    public final boolean isActive() {
        if (this.target.isFocused()) {
            // Tested before the step is added, so the offset can pass a bound by one step before
            // it turns back.
            if (this.target.textX < this.minValue || this.target.textX > this.maxValue) {
                TextItem.setScrollDir(this.target, -TextItem.getScrollDir(this.target));
            }
            this.target.textX += TextItem.getScrollDir(this.target);
            this.target.requestRepaint();
        }
        // done once the item has left the desktop
        return this.target.getDesktop() == null;
    }

    BoundedStepper(TextItem target, int minValue, int maxValue) {
        this.target = target;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
