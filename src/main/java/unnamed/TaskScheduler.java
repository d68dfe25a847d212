/*
 * Runs registered tasks on a single background thread, one pass every interval. Each pass moves
 * pending additions into the active list, applies pending removals, drops finished tasks and walks
 * the remaining ones, then runs a garbage collection at most every 3 seconds and sleeps out the
 * rest of the interval. start, halt and keepRunning share the running flag and the thread field,
 * with the thread cleared under the lock so start can tell when a new thread is needed. A failure
 * in a pass is logged and the task in hand, if any, is scheduled for removal.
 */
package unnamed;

import java.util.Vector;

/**
 * Task scheduler 
 */
public final class TaskScheduler implements Runnable {
    public static final TaskScheduler INSTANCE = new TaskScheduler();
    private Thread thread;
    /**
     * Running state
     */
    private volatile boolean running = false;
    /**
     * The length of one pass in milliseconds.
     */
    private int interval = 500;

    /**
     * A list of active tasks
     */
    private final Vector activeTasks = new Vector();

    /**
     * Pending tasks for adding execution stage
     */
    private Vector pendingAdds = new Vector();

    /**
     * Pending tasks for removal after execution stage
     */
    private Vector pendingRemovals = new Vector();

    public final boolean isRunning() {
        // Needs both a thread and the flag: after halt it is false even while the old thread
        // finishes its pass.
        if (thread != null && running) {
            return true;
        }
        return false;
    }

    public final void addTask(Activatable task) {
        // A new task joins the active list only at the start of the next pass.
        pendingAdds.addElement(task);
    }

    private boolean scheduleRemoval(Activatable task) {
        pendingRemovals.addElement(task);
        return true;
    }

    public final void clearTasks() {
        // Only while not running; otherwise the call does nothing. Pending additions are kept
        // either way.
        if (!isRunning()) {
            activeTasks.removeAllElements();
        }
    }

    /**
     * A thread still in its loop after halt() goes on; a new one starts only once it has left.
     */
    public final synchronized void start() {
        if (!running) {
            running = true;
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    /**
     * The loop's condition: a thread that stops clears the field under the lock start() takes.
     */
    private synchronized boolean keepRunning() {
        if (!running) {
            thread = null;
            return false;
        }
        return true;
    }

    public final void interrupt() {
        synchronized (this) {
            if (thread != null)
                thread.interrupt();
        }
    }

    public final void halt() {
        // Only clears the flag; the thread leaves at its next loop check, after its current pass
        // and sleep.
        running = false;
    }

    public final void run() {
        try {
            /**
             * Last garbage collection time
             */
            long lastGcTime = System.currentTimeMillis();

            /**
             * Task currently being checked, used by the error handlers
             */
            Activatable runningTask = null;

            /**
             * Main scheduler loop
             */
            while (keepRunning()) {
                try {
                    // start time of an iteration of this scheduler loop
                    long startTime = System.currentTimeMillis();
                    // Locked so the copy and the clear see the same contents.
                    synchronized (pendingAdds) {
                        for (int i = 0; i < pendingAdds.size(); i++) {
                            activeTasks.addElement(pendingAdds.elementAt(i));
                        }
                        pendingAdds.removeAllElements();
                    }

                    synchronized (pendingRemovals) {
                        for (int i = 0; i < pendingRemovals.size(); i++) {
                            activeTasks.removeElement(pendingRemovals
                                    .elementAt(i));
                        }
                    }

                    // i-- keeps the index on the element that slid into the removed slot.
                    for (int i = 0; i < activeTasks.size(); i++) {
                        Object task = activeTasks.elementAt(i);
                        if (task instanceof FinishableTask) {
                            if (((FinishableTask) task).isFinished()) {
                                activeTasks.removeElement(task);
                                i--;
                            }
                        }

                    }
                    pendingRemovals.removeAllElements();
                    if (!activeTasks.isEmpty()) {
                        // A task that reports itself active and is not pending removal is taken
                        // off the list, as is one pending removal; i-- again keeps the index in
                        // step with the shrinking list.
                        for (int i = 0; i < activeTasks.size(); i++) {
                            runningTask = (Activatable) activeTasks
                                    .elementAt(i);
                            if (runningTask == null) {
                                continue;
                            }
                            if ((!pendingRemovals.contains(runningTask))
                                    && (runningTask.isActive())) {
                                activeTasks.removeElement(runningTask);
                                i--;
                            } else {
                                if (pendingRemovals.contains(runningTask)) {
                                    activeTasks.removeElement(runningTask);
                                    i--;
                                }
                            }
                        }
                    }
                    // The pass is over: a failure from here on (the sleep woken by interrupt())
                    // belongs to no task.
                    runningTask = null;
                    // At most one collection every 3 seconds, followed by a yield.
                    if ((System.currentTimeMillis() - lastGcTime) > 3000) {
                        System.gc();
                        Thread.yield();
                        lastGcTime = System.currentTimeMillis();
                    }
                    if (running) {
                        // Sleeps for what is left of the interval, or 1 ms when the pass took
                        // longer: a 120 ms pass sleeps 380 ms, a 600 ms pass sleeps 1 ms.
                        long timeDiff = System.currentTimeMillis() - startTime;
                        // sleep for the rest of the interval
                        long sleep = 1;
                        if (running && (timeDiff <= interval)) {
                            sleep = (interval - timeDiff);
                        }
                        Thread.sleep(sleep);
                    }
                } catch (Exception ex) {
                    // An InterruptedException comes from interrupt() cutting the sleep short and
                    // is not logged.
                    if (!(ex instanceof InterruptedException)) {
                        Logger.printError(ex);
                    }

                    // A task that isn't a FinishableTask is removed after any failure; a
                    // FinishableTask only when it reports itself finished.
                    if (runningTask != null) {

                        // If task is done, schedule it for removal
                        if (runningTask instanceof FinishableTask) {
                            if (((FinishableTask) runningTask).isFinished()) {
                                scheduleRemoval(runningTask);
                            }
                        }
                        else {
                            scheduleRemoval(runningTask);
                        }
                    }
                } catch (Error err) {
                    // Errors are always logged, with the same removal rule as for exceptions.
                    Logger.printError(err);

                    if (runningTask != null) {
                        // If task is done, schedule it for removal
                        if (runningTask instanceof FinishableTask) {
                            if (((FinishableTask) runningTask).isFinished()) {
                                scheduleRemoval(runningTask);
                            }
                        }
                        else {
                            scheduleRemoval(runningTask);
                        }
                    }
                } catch (Throwable thr) {
                    if (!(thr instanceof InterruptedException)) {
                        Logger.printError(thr);
                    }

                    if (runningTask != null) {
                        // If task is done, schedule it for removal
                        if (runningTask instanceof FinishableTask) {
                            if (((FinishableTask) runningTask).isFinished()) {
                                scheduleRemoval(runningTask);
                            }
                        } else {
                            scheduleRemoval(runningTask);
                        }
                    }
                }
            }

        } finally {
            // Runs whether the loop ended normally or something escaped the per-pass handlers.
            System.gc();
        }

    }
}
