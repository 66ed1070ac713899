package com.valbevan.fusionreactor.api;

/**
 * A callback an application registers to be called periodically; see
 * {@link FRAPI#registerCallback(IProbiCallback, long)}.
 */
public interface IProbiCallback {

    /**
     * Called once per interval, on the agent's scheduler.
     */
    void execute();

    /**
     * The handle of a registered callback.
     */
    interface ICallbackRegistration {

        /**
         * Stops later calls; a call already under way finishes.
         */
        void deregister();
    }
}
