/*
 * Receives an Error or an Exception together with the task it belongs to.
 */
package unnamed;

public interface TaskErrorHandler {

void onError( Activatable task, Error error );

void onException( Activatable task, Exception exception );}
