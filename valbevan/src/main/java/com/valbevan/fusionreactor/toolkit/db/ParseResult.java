package com.valbevan.fusionreactor.toolkit.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * What a JDBC connection string names: the database, its hosts, the sub-protocols and the
 * connection properties.
 */
public class ParseResult {
    /**
     * May be null when the URL names no database.
     */
    private final String databaseName;
    private final List<Host> hosts;
    private final String subprotocol;
    private final Set<String> subprotocols;
    private final Map<String, String> properties;

    /**
     * The collections are stored as passed, not copied, so later changes to them show through.
     */
    public ParseResult(String databaseName, List<Host> hosts, String subprotocol, Set<String> subprotocols, Map<String, String> properties) {
        this.databaseName = databaseName;
        this.hosts = hosts;
        this.subprotocol = subprotocol;
        this.subprotocols = subprotocols;
        this.properties = properties;
    }

    /**
     * A copy that also holds the driver's connection properties; the URL's own properties win.
     */
    public ParseResult withProperties(Properties info) {
        // Starts from info and then overwrites with the URL's properties; stringPropertyNames also
        // includes the Properties defaults but skips non-String keys and values.
        Map<String, String> merged = new LinkedHashMap<String, String>();
        for (String key : info.stringPropertyNames()) {
            merged.put(key, info.getProperty(key));
        }
        merged.putAll(properties);
        // Hosts and sub-protocols are shared with this result, not copied.
        return new ParseResult(databaseName, hosts, subprotocol, subprotocols, merged);
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public List<Host> getHosts() {
        return hosts;
    }

    public String getSubprotocol() {
        return subprotocol;
    }

    public Set<String> getSubprotocols() {
        return subprotocols;
    }

    /**
     * The live map, which the wrapper form adds its own properties to.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * One database host; the port is -1 when neither the URL nor the driver's default gives one.
     */
    public static class Host {
        private final String hostname;
        private final int port;

        public Host(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }
    }
}
