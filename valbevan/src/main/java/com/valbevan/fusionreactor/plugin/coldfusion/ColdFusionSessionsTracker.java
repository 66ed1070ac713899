package com.valbevan.fusionreactor.plugin.coldfusion;

/**
 * What the agent knows of ColdFusion's session storage: whether sessions are kept in Redis, where
 * the application server's own session events do not reach.
 */
public class ColdFusionSessionsTracker {

    private static volatile boolean redisSessionStore;

    public static void setRedisSessionStore(boolean redis) {
        redisSessionStore = redis;
    }
}
