package com.valbevan.fusionreactor.plugin.toolkit.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The agent's scheduler on a ScheduledExecutorService. Its threads are daemons so they never keep
 * the application's JVM alive.
 */
public class Scheduler implements IScheduler {

    private final ScheduledExecutorService executor;

    public Scheduler(int threads) {
        this.executor = Executors.newScheduledThreadPool(threads, task -> {
            Thread thread = new Thread(task, "Agent scheduler");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public IScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelayMs, long delayMs) {
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(task, initialDelayMs, delayMs, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /**
     * Stops the threads; tasks not yet run are dropped.
     */
    public void shutdown() {
        executor.shutdownNow();
    }
}
