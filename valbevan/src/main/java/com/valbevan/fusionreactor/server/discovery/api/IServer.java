package com.valbevan.fusionreactor.server.discovery.api;

/**
 * An application server found by {@link IServerLookup}.
 */
public interface IServer {

    Server getServer();

    /**
     * The server's version, or null when it is not known.
     */
    String getVersion();
}
