/*
 * Checks that a scheduler from SchedulerProvider runs a 20 ms delayed task on a thread other than
 * the caller's, waiting at most 5 seconds for the result.
 */
package scheduler;

import static org.junit.Assert.assertNotSame;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SchedulerProviderTest {

    @Test
    public void createdSchedulerRunsDelayedTaskOnItsOwnThread() throws Exception {
        ScheduledExecutorService scheduler = SchedulerProvider.getInstance().createScheduler();
        try {
            Thread worker = scheduler.schedule(Thread::currentThread, 20, TimeUnit.MILLISECONDS)
                    .get(5, TimeUnit.SECONDS);
            assertNotSame(Thread.currentThread(), worker);
        } finally {
            // Being in finally, shutdownNow stops the scheduler's thread even when the assertion
            // fails.
            scheduler.shutdownNow();
        }
    }
}
