package com.valbevan.fusionreactor.server.discovery.api;

/**
 * Finds the application server from the system properties its launcher sets. ColdFusion is
 * checked first because it runs on Tomcat and sets catalina.home too.
 */
public class ServerLookup implements IServerLookup {

    @Override
    public IServer getServer() {
        final Server server;
        if (System.getProperty("coldfusion.home") != null) {
            server = Server.COLDFUSION;
        } else if (System.getProperty("catalina.home") != null) {
            server = Server.TOMCAT;
        } else if (System.getProperty("jetty.home") != null) {
            server = Server.JETTY;
        } else {
            server = Server.UNKNOWN;
        }
        return new IServer() {
            @Override
            public Server getServer() {
                return server;
            }

            // the launchers' properties do not carry the version
            @Override
            public String getVersion() {
                return null;
            }
        };
    }
}
