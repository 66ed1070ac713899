package com.valbevan.fusionreactor.api;

/**
 * A callback an application registers to be called periodically; see
 * {@link FRAPI#registerCallback(IProbiCallback, long)}.
 */
public interface IProbiCallback {

    /**
     * The handle of a registered callback.
     */
    interface ICallbackRegistration {
    }
}
