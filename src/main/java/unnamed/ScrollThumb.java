package unnamed;

/**
 * The thumb of a scroll bar: placed where the bar says, painted only while the bar shows it.
 */
final class ScrollThumb extends Widget {
	
	/**
	 * The bar this thumb belongs to; its position, size and track decide where the thumb goes and
	 * whether it paints.
	 */
	private ScrollBar owner;
	
	ScrollThumb( final ScrollBar owner, final String tag ) {
		super(tag);
		this.owner = owner;
	}

	public final LayoutData getLayoutData() {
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
