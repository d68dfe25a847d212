/*
 * Widget tagged "listitem" by default whose "layout" property is one FlowLayout shared by all list
 * items; other properties come from BaseWidget.
 */
package unnamed;

public class ListItem extends BaseWidget {
	
	private static final Layout LAYOUT 
            = new FlowLayout( true, Alignment.LIST_ITEM );
	
	public ListItem() {
		this( "listitem" );
	}
	
	public ListItem( final String id ) {
		super( id );
	}
	
	protected final Object getProperty( final String name ) {
		if( "layout".equals( name ) ) {
			return LAYOUT;
		}
		return super.getProperty( name );
	}
	
}
