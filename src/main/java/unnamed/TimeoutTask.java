/*
 * Task that calls the popup box's onTimeout once more than its timeout has passed since
 * construction. Until then, isActive returns false.
 */
package unnamed;

final class TimeoutTask implements Activatable
{
	
	private long startTime;
	private PopupBox owner;
	
	TimeoutTask( final PopupBox owner  ) {
		this.owner = owner;
		this.startTime  = System.currentTimeMillis();
	}

	public final boolean isActive() {
		if ( System.currentTimeMillis() - this.startTime 
                    > PopupBox.getTimeout( this.owner ) )
                {
			this.owner.onTimeout();
			return true;
		}
		return false;
	}
	
}
