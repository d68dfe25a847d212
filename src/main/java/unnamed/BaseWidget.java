package unnamed;

/**
 * A button that holds other widgets (list rows, menus, the choice field).
 */
public class BaseWidget extends ActionButton {
    /**
     * Adds nothing to ActionButton; the tag is passed on unchanged.
     */
    public BaseWidget(String tag) {
        super(tag);
    }
}
