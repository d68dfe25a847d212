package unnamed;

/**
 * A soft-key entry: a menu holding one text item, whose actions go to the owning Context first.
 */
public final class SoftKeyItem extends MenuScreen
{

	/**
	 * Built once by getLayoutData and kept until clearCachedStyle drops it.
	 */
	private LayoutData cachedStyle;
	private boolean left;
	private boolean start;
	private boolean enabled;
	private boolean selected;
	private Context owner;

	public SoftKeyItem( Context parent, String text, boolean left, boolean start )
	{
		super( "menu" );
		addChild( new TextItem().setText( text ) );
		owner = parent;
		enabled = true;
		// Starts selected, so until setSelected runs, only setActive decides the enabled state.
		selected = true;
		this.left = left;
		this.start = start;
	}

	public final LayoutData getLayoutData()
	{
		if( cachedStyle == null )
		{
			// Chooses the side from the left flag and the text direction. A left item in left-to-right
			// text, or a right item in right-to-left text, aligns LEFT; the other cases align RIGHT.
			Alignment alignment = ( AppRuntime.rightToLeft && left ) || ( !AppRuntime.rightToLeft && !left ) ? Alignment.RIGHT : Alignment.LEFT;

			LayoutData bounds = super.getLayoutData();

			// Keeps the inherited margins and alignment, merged with the chosen side.
			if( bounds instanceof LayoutModel )
			{
				LayoutModel layout = ( LayoutModel) bounds;
				cachedStyle = new LayoutModel( Alignment.merge( layout.alignment, alignment ), layout.width, layout.height );
			}
			else
			{
				cachedStyle = new LayoutModel( alignment );
			}

		}
		return cachedStyle;
	}

	public final void clearCachedStyle( boolean regularize )
	{
		// Clears the cached style so the next getLayoutData recomputes it, for example after a change
		// of direction.
		cachedStyle = null;
		super.clearCachedStyle( regularize );
	}

	/**
	 * Never takes the focus itself.
	 */
	public final boolean isFocusable()
	{
		return false;
	}

	public final void hideMenuTree()
	{
		// The owner is asked to repaint before the menu tree hides.
		owner.requestRepaint();
		super.hideMenuTree();
	}

	public final void showPopup()
	{
		// The popup opens at this item's corner on the desktop.
		showPopupAt( getAnchorX(), getAnchorY() );
	}

	public final boolean performAction()
	{
		// The owner gets the first chance to handle the action. The last argument says whether
		// this item is still the owner's start item (when start) or end item. The inherited action
		// runs only if the owner declines.
		boolean handled = owner.activate( this, start, ( start && this == Context.getStartItem( owner ) ) ||
			( ( !start ) && ( this == Context.getEndItem( owner ) ) ) );

		if( !handled )
		{
			return super.performAction();
		}
		else
		{
			return true;
		}

	}

	public final void setActive( boolean value )
	{
		enabled = value;
		updateEnabled();
	}

	private void updateEnabled()
	{
		// Enabled only while both the selected flag and the enabled flag are true.
		super.setActive( ( selected ) && ( enabled ) );
	}

	/**
	 * The package sets the selected flag; the enabled state is then worked out again from both
	 * flags.
	 */
	static void setSelected( SoftKeyItem item, boolean value )
	{
		item.selected = value;
		item.updateEnabled();
	}
}
