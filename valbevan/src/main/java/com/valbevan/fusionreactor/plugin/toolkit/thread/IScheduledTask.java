package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * A task scheduled on an {@link IScheduler}.
 */
public interface IScheduledTask {

    /**
     * Stops later runs; a run already under way finishes.
     */
    void cancel();
}
