/*
 * Advances the owner label's animation frame by frame on a timer, and detaches itself from the
 * label once the label stops being displayed. isActive returns true only at that point.
 */
package unnamed;

final class FrameTicker implements Activatable {

    private Label owner;

    FrameTicker(Label owner) {
        this.owner = owner;
    }

    public final boolean isActive() {
        if (owner.isAnimating()) {
            // A zero timestamp marks the first tick. That tick only records the start time; no
            // frame is advanced until more than the frame delay has passed.
            if (Label.getLastFrameTime(owner) == 0L) {
                Label.setLastFrameTime(owner, System.currentTimeMillis());
            } else if (System.currentTimeMillis() - Label.getLastFrameTime(owner) > Label.getFrameDelay(owner)) {
                Label.setLastFrameTime(owner, System.currentTimeMillis());
                Label.getAnimation(owner).nextFrame();
                owner.refreshView();
            }
        }
        if (!owner.isDisplayed()) {
            Label.setTicker(owner, null);
            return true;
        }
        return false;
    }
}
