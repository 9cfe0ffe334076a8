/*
 * Hands out one shared SchedulerFactory, created on the first getInstance call; synchronization
 * stops concurrent first calls from creating two. The factory is always a
 * SingleThreadSchedulerFactory.
 */
package scheduler;

import java.util.concurrent.ScheduledExecutorService;

public abstract class SchedulerProvider {

    private static SchedulerFactory instance;

    // Static factory to get/create a singleton instance
    public static synchronized SchedulerFactory getInstance() {
        if (instance == null) {
            instance = new SingleThreadSchedulerFactory();
        }

        return instance;
    }


    public interface SchedulerFactory {
        ScheduledExecutorService createScheduler();
    }

}
