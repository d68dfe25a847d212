package unnamed;

/**
 * Widget that copies its model from the owner and paints only while the owner is not hidden.
 */
final class GuardedWidget extends Widget {
	
	private ScrollBar owner;
	
	GuardedWidget( final ScrollBar owner, final String containerId ) {
		super(containerId);
		this.owner = owner;
	}

	public final Bounds getBounds() {
		// Reads the owner's style on every call, so changes on the owner show up without copying.
		return ScrollBar.getThumbBounds( this.owner );
	}

	public final void paint( final GraphicsPainter g ) {
		// The visibility check runs on every paint, so hiding the owner suppresses this widget and
		// all its children.
		if( !ScrollBar.isThumbHidden( this.owner ) ) {
			super.paint( g );
		}
	}

}
