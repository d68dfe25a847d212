package unnamed;

final class ChoiceScreen extends Context {
    
    private ChoiceDialog screenHost;
    
    ChoiceScreen(ChoiceDialog screenHost, String tag) {
        super(tag);
        this.screenHost = screenHost;
    }
    
    public final String getId() {
        // A fixed id, independent of the tag.
        return "screen";
    }
    
    /**
     * The screen's own left soft key (validate) picks the focused option: with a focus manager
     * present it sends key code 16 as event 10. The right one, or a soft key that is no longer the
     * screen's, goes back: it restores the host's state.
     */
    protected final boolean onSelect(MenuScreen menuScreen, boolean validate, boolean allowBack) {
        if (validate && allowBack) {
            Desktop display = this.getDesktop();
            FocusManager focusManager = display.getFocusManager();
            if (focusManager != null) {
                // The fire key as event 10 lets the focused option handle it as a press.
                focusManager.handleKey((byte) 10, GameCanvas.KEY_FIRE);
                return true;
            }
        }
        
        // This is also reached on validate when there is no focus manager. Either way the event
        // counts as handled.
        ChoiceDialog.restoreState(this.screenHost);
        return true;
    }
}
