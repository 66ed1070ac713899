package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * The agent's shared scheduler for periodic background work.
 */
public interface IScheduler {

    /**
     * Runs the task after initialDelayMs, then again delayMs after each run ends.
     */
    IScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelayMs, long delayMs);
}
