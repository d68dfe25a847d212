package unnamed;

import java.util.Vector;

/**
 * The frame worker: one thread that, every frame, polls each scheduled task's isActive() and drops
 * the task once it returns true. The input/paint pump (CanvasTicker), popup timers, page turns
 * and ExitTask run here; blocking jobs go to TaskScheduler instead.
 */
public final class Scheduler implements Runnable {

    public static final Scheduler INSTANCE = new Scheduler();

    /**
     * Guarded by its own lock; every access below synchronizes on it.
     */
    private final Vector tasks = new Vector();
    private int frameDuration = 50;
    private TaskErrorHandler errorHandler;
    // The loop runs while it is this thread, so a loop still finishing its frame after stop()
    // ends even if start() follows at once.
    private volatile Thread thread;
    private volatile boolean running = false;

    private Scheduler() {
    }

    /** Adds a task (once); it is first polled at the next frame. */
    public final void schedule(final Activatable task) {
        // The contains check keeps a task from being polled twice in one frame.
        synchronized (this.tasks) {
            if (!this.tasks.contains(task)) {
                this.tasks.addElement(task);
            }
        }
    }

    public final void remove(final Activatable task) {
        synchronized (this.tasks) {
            // A task removed during a frame is still polled in that frame if it is in the
            // snapshot.
            this.tasks.removeElement(task);
        }
    }

    /** The frame duration in milliseconds. */
    public final int getFrameDelay() {
        return this.frameDuration;
    }

    public final void setFrameDuration(final int ms) {
        // No check: 0 or below makes every frame sleep 1 ms.
        this.frameDuration = ms;
    }

    public final void setErrorHandler(final TaskErrorHandler handler) {
        this.errorHandler = handler;
    }

    public final synchronized void start() {
        if (!this.running) {
            this.running = true;
            // Each start makes a new thread; an old loop sees it is no longer the thread and ends.
            this.thread = new Thread(this, "frames");
            this.thread.start();
        }
    }

    public final void resume() {
        start();
    }

    /** The loop ends after the current frame; safe to call from a task on this thread. */
    public final synchronized void stop() {
        this.running = false;
        this.thread = null;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void run() {
        final Thread me = Thread.currentThread();
        // Polling a snapshot lets tasks schedule or remove tasks without changing the list being
        // walked.
        final Vector frame = new Vector();
        while (this.running && me == this.thread) {
            final long begin = System.currentTimeMillis();
            synchronized (this.tasks) {
                frame.removeAllElements();
                for (int i = 0; i < this.tasks.size(); i++) {
                    frame.addElement(this.tasks.elementAt(i));
                }
            }
            for (int i = 0; i < frame.size(); i++) {
                // After stop, the rest of this frame's tasks are skipped.
                if (!this.running || me != this.thread) {
                    break;
                }
                final Activatable task = (Activatable) frame.elementAt(i);
                boolean done;
                try {
                    done = task.isActive();
                } catch (final Exception e) {
                    // A task that throws is dropped and never polled again.
                    done = true;
                    if (this.errorHandler != null) {
                        this.errorHandler.onException(task, e);
                    } else {
                        Logger.printError(e);
                    }
                } catch (final Error e) {
                    done = true;
                    if (this.errorHandler != null) {
                        this.errorHandler.onError(task, e);
                    } else {
                        Logger.printError(e);
                    }
                }
                if (done) {
                    remove(task);
                }
            }
            // The sleep fills out the frame: with 50 ms frames, 20 ms of work sleeps 30 ms and 70
            // ms of work sleeps 1 ms.
            final long wait = this.frameDuration - (System.currentTimeMillis() - begin);
            try {
                // At least 1 ms, so the thread always yields between frames.
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (final InterruptedException e) {
                // Next frame.
            }
        }
    }
}
