package com.valbevan.fusionreactor.server.discovery.api;

/**
 * Tells which application server the agent runs in.
 */
public interface IServerLookup {

    IServer getServer();
}
