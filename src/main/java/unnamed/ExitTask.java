/*
 * Scheduled task that, when polled, destroys the MIDlet and notifies the platform.
 */
package unnamed;

final class ExitTask implements Activatable
{
	
	private BaseMidlet app;

	ExitTask( final BaseMidlet app ) {
		this.app = app;
	}
	
	public final boolean isActive() {
		this.app.destroyApp( false );
		this.app.notifyDestroyed();
		return true;
	}
	
}
