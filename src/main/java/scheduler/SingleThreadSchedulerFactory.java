/*
 * Each createScheduler call returns a new scheduled executor with one worker thread, so tasks on
 * that executor run one at a time.
 */
package scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class SingleThreadSchedulerFactory implements SchedulerProvider.SchedulerFactory {

    @Override
    public final ScheduledExecutorService createScheduler() {
        return Executors.newSingleThreadScheduledExecutor();
    }

}
