package unnamed;

final class ScreenAction extends Context {
    
    private ChoiceDialog screenHost;
    
    ScreenAction(ChoiceDialog screenHost, String id) {
        super(id);
        this.screenHost = screenHost;
    }
    
    public final String getId() {
        return "screen";
    }
    
    /**
     * With back allowed and a focus manager present, sends key code 16 as event 10; otherwise
     * restores the host's state.
     */
    protected final boolean onSelect(MenuScreen menuScreen, boolean validate, boolean allowBack) {
        if (allowBack) {
            Display display = this.getDisplay();
            FocusManager focusManager = display.getFocusManager();
            if (focusManager != null) {
                focusManager.handleKey((byte) 10, 16);
                return true;
            }
        }
        
        ChoiceDialog.restoreState(this.screenHost);
        return true;
    }
}
