package com.valbevan.fusionreactor.agent.exceptions;

/**
 * Thrown when a pointcut definition cannot be turned into a pointcut.
 */
public class PointCutException extends Exception {

    /**
     * Carries only a message; no cause is attached.
     */
    public PointCutException(String message) {
        super(message);
    }
}
