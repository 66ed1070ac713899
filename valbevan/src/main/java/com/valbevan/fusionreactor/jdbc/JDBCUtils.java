package com.valbevan.fusionreactor.jdbc;

/**
 * The per-thread switch for JDBC statement tracking. It is on by default; the agent turns it off
 * around the statements it runs itself, such as an explain plan.
 */
public class JDBCUtils {
    /**
     * withInitial starts every thread with tracking on, without any call to trackingOn.
     */
    private static final ThreadLocal<Boolean> TRACKING = ThreadLocal.withInitial(() -> Boolean.TRUE);

    public static boolean isTracking() {
        return TRACKING.get();
    }

    public static void trackingOn() {
        TRACKING.set(Boolean.TRUE);
    }

    /**
     * The value stays with the thread, so trackingOn must follow, or its later statements go
     * untracked.
     */
    public static void trackingOff() {
        TRACKING.set(Boolean.FALSE);
    }
}
