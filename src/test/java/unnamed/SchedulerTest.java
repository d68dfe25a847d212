/*
 * Drives the shared Scheduler singleton with Counting tasks. Each task counts its isActive calls
 * and either throws a set exception or reports done after a set number of calls. Each test sets a
 * 10 ms frame, schedules tasks, starts the worker and polls the counters from the test thread. It
 * then checks that a task is dropped once done or after a throw, and that a removed or stopped
 * task is no longer called. tearDown stops the singleton so the next test does not begin with a
 * running worker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The frame worker's rules: drop a task on true or on a throw (reported), keep it on false. */
public class SchedulerTest {

    private static class Counting implements Activatable {
        /**
         * Written by the frame worker and read by the test thread, hence volatile.
         */
        volatile int calls;
        final int doneAfter;
        final RuntimeException failure;

        Counting(int doneAfter, RuntimeException failure) {
            this.doneAfter = doneAfter;
            this.failure = failure;
        }

        public boolean isActive() {
            calls++;
            if (failure != null) {
                throw failure;
            }
            // With doneAfter 3 the calls return false, false, true, so the task is dropped after
            // exactly 3 calls; Integer.MAX_VALUE keeps a task going for any test's length.
            return calls >= doneAfter;
        }
    }

    @After
    public void tearDown() {
        Scheduler.INSTANCE.stop();
    }

    @Test
    public void tasksRunEachFrameUntilTheyReturnTrueAndThrowsGoToTheHandler() throws Exception {
        final Object[] reported = new Object[2];
        Scheduler.INSTANCE.setErrorHandler(new TaskErrorHandler() {
            public void onError(Activatable task, Error error) {
            }

            public void onException(Activatable task, Exception exception) {
                reported[0] = task;
                reported[1] = exception;
            }
        });
        Scheduler.INSTANCE.setFrameDuration(10);
        final Counting three = new Counting(3, null);
        final Counting forever = new Counting(Integer.MAX_VALUE, null);
        final Counting failing = new Counting(1, new IllegalStateException("boom"));
        Scheduler.INSTANCE.schedule(three);
        Scheduler.INSTANCE.schedule(three); // once only
        Scheduler.INSTANCE.schedule(forever);
        Scheduler.INSTANCE.schedule(failing);
        Scheduler.INSTANCE.start();
        assertTrue(Scheduler.INSTANCE.isRunning());
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return forever.calls > 10;
            }
        }, 3000));
        // Exactly 3 also shows that the second schedule of the same object added no copy, or the
        // count would climb past 3.
        assertEquals(3, three.calls);
        // One call only: the throw dropped the task, and the handler received that task and that
        // exception.
        assertEquals(1, failing.calls);
        assertSame(failing, reported[0]);
        assertSame(failing.failure, reported[1]);

        Scheduler.INSTANCE.remove(forever);
        // The pause lets a frame already under way finish before the count is taken; the next 100
        // ms, about ten frames, must add no call.
        Thread.sleep(50);
        int calls = forever.calls;
        Thread.sleep(100);
        assertEquals(calls, forever.calls);
    }

    @Test
    public void stopEndsTheFramesAndResumeGoesOn() throws Exception {
        Scheduler.INSTANCE.setFrameDuration(10);
        final Counting forever = new Counting(Integer.MAX_VALUE, null);
        Scheduler.INSTANCE.schedule(forever);
        Scheduler.INSTANCE.start();
        Thread.sleep(100);
        Scheduler.INSTANCE.stop();
        assertFalse(Scheduler.INSTANCE.isRunning());
        Thread.sleep(50);
        int calls = forever.calls;
        Thread.sleep(100);
        assertEquals(calls, forever.calls);
        // resume goes on with the tasks still queued; forever was never removed, so its count
        // climbs again without a new schedule.
        Scheduler.INSTANCE.resume();
        assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
            public boolean holds() {
                return forever.calls > calls + 3;
            }
        }, 3000));
        Scheduler.INSTANCE.remove(forever);
    }
}
