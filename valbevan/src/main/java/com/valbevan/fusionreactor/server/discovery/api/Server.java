package com.valbevan.fusionreactor.server.discovery.api;

/**
 * The application servers that {@link IServerLookup} tells apart.
 */
public enum Server {
    UNKNOWN,
    TOMCAT,
    JETTY,
    COLDFUSION
}
