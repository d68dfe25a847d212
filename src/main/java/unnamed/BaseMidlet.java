/*
 * Ties the MIDlet lifecycle to the Scheduler, the TaskScheduler and AppRuntime. On first start it
 * starts the Scheduler with this MIDlet as its error handler, clears queued tasks and launches
 * AppRuntime with a new canvas carrying the exit command. A pause stops both schedulers, and the
 * next start resumes them. Exit and errors from scheduled work also pass through here.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet wiring the lifecycle to the Scheduler, the TaskScheduler and AppRuntime.
 */
public abstract class BaseMidlet extends MIDlet implements
        MidletHost, TaskErrorHandler, CommandListener
{

    /**
     * Set by the constructor, so it holds the last MIDlet constructed and is null before that.
     */
    private static BaseMidlet instance;
    private Display display = Display.getDisplay( this );
    /**
     * Tells startApp whether it is resuming after pauseApp or starting fresh.
     */
    private boolean paused = false;
    private static final Command exitCommand 
        = new Command( "Exit", Command.EXIT, 0 );

    public BaseMidlet() {
        BaseMidlet.instance = this;
    }

    /** {@inheritDoc} */
    public final MIDlet getMidlet() {
        return this;
    }

    /** {@inheritDoc} */
    public final Display getDisplay() {
        return this.display;
    }

    /** Gets the instance of this Midlet. */
    public static BaseMidlet getInstance() {
        return BaseMidlet.instance;
    }

    /** {@inheritDoc} */
    public final void exit() {
        // While the Scheduler runs, teardown is queued as an ExitTask so it runs as a scheduled
        // task instead of inside the caller.
        if( Scheduler.INSTANCE.isRunning() ) {
            Scheduler.INSTANCE.schedule( new ExitTask( this ) );
        } else {
            // Stops both schedulers, shuts AppRuntime down and clears the display before the
            // platform is told the MIDlet is gone.
            destroyApp( false );
            notifyDestroyed();
        }
    }

    public void commandAction( final Command command, final Displayable d ) {
        if( command == exitCommand ) {
            this.exit();
        }
    }
    
    protected abstract void initUi();

    /** {@inheritDoc} */
    protected void startApp() {
        initUi();
        // The frame duration is only applied while the runtime is not launched. A non-numeric
        // property value throws NumberFormatException out of startApp.
        if( !AppRuntime.isLaunched() ) {
            // Read the target frame duration from the application properties.
            String str = getAppProperty( "UI-Frame-Duration" );
            if( str != null ) {
                int targetFrameDuration = Integer.valueOf( str ).intValue();
                Scheduler.INSTANCE.setFrameDuration( targetFrameDuration );
            }
        }
        // Resume path: the flag is cleared first so a later startApp without a pause takes the
        // other branch.
        if( this.paused ) {
            this.paused = false;
            if( AppRuntime.isLaunched() ) {
                AppRuntime.getCanvas().resume();
            }
            Scheduler.INSTANCE.resume();
            TaskScheduler.INSTANCE.start();
        } else {
            // Once launched, a repeated startApp without a pause only reruns initUi.
            if( !AppRuntime.isLaunched() ) {
                // The handler is set before start so failures from the first scheduled work reach
                // onError or onException.
                Scheduler.INSTANCE.setErrorHandler( this );
                Scheduler.INSTANCE.start();
                TaskScheduler.INSTANCE.clearTasks();
                GameCanvas canvas = new GameCanvas( this, true );
                // The canvas passes commands other than its soft keys on to commandAction.
                canvas.addCommand( exitCommand );
                AppRuntime.launch( display, canvas, new StyleConverter() );
            }
        }
    }

    /** {@inheritDoc} */
    protected void pauseApp() {
        // Marked before stopping the schedulers so the next startApp resumes instead of
        // relaunching.
        this.paused = true;
        Scheduler.INSTANCE.stop();
        TaskScheduler.INSTANCE.halt();
        notifyPaused();
    }

    /** {@inheritDoc} */
    protected void destroyApp( final boolean unconditional ) {
        Scheduler.INSTANCE.stop();
        TaskScheduler.INSTANCE.halt();
        AppRuntime.shutdown();
        this.display.setCurrent( null );
    }

    /** {@inheritDoc} */
    public final void toggleCanvasEnabled() {
        final GameCanvas renderer;
        // Does nothing when AppRuntime has no canvas.
        if( ( renderer = AppRuntime.getCanvas() ) != null ) {
            renderer.setEnabled( !renderer.isEnabled() );
        }
    }

    /** {@inheritDoc} */
    public final void onError( final Activatable source, final Error e ) {
        // A null source is reported with a null name.
        AppRuntime.reportError( ( source != null ) ? source.toString() : null, e );
    }

    /** {@inheritDoc} */
    public final void onException( final Activatable source, final Exception e )
    {
        AppRuntime.reportError( ( source != null ) ? source.toString() : null, e );
    }

}
