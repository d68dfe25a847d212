/*
 * Focus manager for a popup box: keys the base manager leaves unhandled, of types 10 or 12, run
 * the box's action on either soft key.
 */
package unnamed;

final class PopupBoxFocusManager extends FocusManager {

	private PopupBox handler;

	PopupBoxFocusManager( final PopupBox handler, final Widget root, final boolean cycle ) {
		super( root, false );
		this.handler = handler;
	}

	public final boolean handleKey( final byte type, final int keyCode ) {
		if( !super.handleKey( type, keyCode ) ) {
			switch( type ) {
				case 10:
				case 12:
					// Key codes 32 and 64 trigger the screen's action for that key.
					if( keyCode == GameCanvas.KEY_SOFT_LEFT || keyCode == GameCanvas.KEY_SOFT_RIGHT ) {
						MenuScreen action;
						if( ( action = this.handler.getAction( keyCode ) ) != null ) {
							action.performAction();
						}
						return true;
					}
					break;
			}
		}
		// Every key is reported as handled, even when nothing acted on it.
		return true;
	}

}
