package unnamed;

/**
 * Bottom bar of a popup box, whose layout model exists only while the box enables the bar.
 */
final class BottomBar extends Widget {
	
	private LayoutModel model;
	private PopupBox box;
	
	BottomBar( final PopupBox box, final String id ) {
		super( id );
		this.box = box;
	}

	/**
	 * Returns a fixed id no matter which id was passed to the constructor.
	 */
	public final String getId() {
		return "screenbottombar";
	}

	public final Layout getLayout() {
		return AlignLayout.INSTANCE;
	}
	
	public final LayoutData getLayoutData() {
		if( this.box.bottomBarEnabled ) {
			if ( this.model == null ) {
				// Built lazily on first use, then reused; disabling the bar returns the empty
				// model but keeps this one cached.
				this.model = new LayoutModel( Alignment.BOTTOM_BAR, LayoutUnits.DEFAULT, -1 );
			}
			return this.model;
		}
		return Flag.ZERO;
	}

}
