package unnamed;

/**
 * Marker of the constraint a child gives its parent's layout ("layout-data"): a LayoutModel or a
 * Flag.
 */
public interface LayoutData {
}
