package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses URLs of the common form {@code jdbc:sub[:protocol...]://host[:port][,host...][/database][?|;props]}
 * (MySQL, MariaDB, PostgreSQL, jTDS and any driver without a parser of its own), and the host-less
 * form {@code jdbc:sub[:protocol...]:database[;props]}.
 */
public class mysql implements IConnectionParser {
    private final int defaultPort;

    /**
     * 3306 is the MySQL default port.
     */
    public mysql() {
        this(3306);
    }

    public mysql(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    @Override
    public ParseResult parse(String connectionString, String subProtocol, Set<String> protocols, ReadForwardResult forward) {
        String rest = body(connectionString, subProtocol, protocols);
        List<ParseResult.Host> hosts = new ArrayList<ParseResult.Host>();
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
            int end = indexOfAny(rest, "/;?");
            String authority = end < 0 ? rest : rest.substring(0, end);
            rest = end < 0 ? "" : rest.substring(end);
            // drop any user:password@ before the hosts
            for (String host : authority.substring(authority.lastIndexOf('@') + 1).split(",")) {
                if (!host.isEmpty()) {
                    hosts.add(host(host, defaultPort));
                }
            }
            if (rest.startsWith("/")) {
                rest = rest.substring(1);
            }
        }
        // The separator stays at the front of the property text; parseProperties skips the empty
        // first piece.
        int end = indexOfAny(rest, ";?");
        String database = end < 0 ? rest : rest.substring(0, end);
        Map<String, String> properties = ConnectionStringParser.parseProperties(end < 0 ? "" : rest.substring(end));
        if (database.isEmpty()) {
            // Only when the URL has no database path; the result stays null if neither property is
            // present.
            database = firstProperty(properties, "databaseName", "database");
        }
        return new ParseResult(database, hosts, subProtocol, subprotocols(subProtocol, protocols), properties);
    }

    /**
     * The text after {@code jdbc:}, the sub-protocol and the protocols, each with its colon.
     */
    static String body(String connectionString, String subProtocol, Set<String> protocols) {
        // Skips "jdbc:", the sub-protocol and each protocol, each with one ':'; for
        // "jdbc:oracle:thin:@h" with protocol thin, start is 17 and the body is "@h".
        int start = "jdbc:".length() + subProtocol.length() + 1;
        for (String protocol : protocols) {
            start += protocol.length() + 1;
        }
        return start < connectionString.length() ? connectionString.substring(start) : "";
    }

    /**
     * {@code host}, {@code host:port} or {@code [v6 address]:port}.
     */
    static ParseResult.Host host(String text, int defaultPort) {
        // For a bracketed IPv6 host the port colon is looked for after ']', so "[::1]:5432" gives
        // host "[::1]" and port 5432; otherwise the last ':' splits.
        int colon = text.startsWith("[") ? text.indexOf(':', text.indexOf(']')) : text.lastIndexOf(':');
        if (colon < 0) {
            return new ParseResult.Host(text, defaultPort);
        }
        return new ParseResult.Host(text.substring(0, colon), ConnectionStringParser.tryParse(text.substring(colon + 1), defaultPort));
    }

    static Set<String> subprotocols(String subProtocol, Set<String> protocols) {
        // Sub-protocol first, then the protocols in their order.
        Set<String> all = new LinkedHashSet<String>();
        all.add(subProtocol);
        all.addAll(protocols);
        return all;
    }

    /**
     * The value of the first key present, any case; null when none is.
     */
    static String firstProperty(Map<String, String> properties, String... keys) {
        for (String key : keys) {
            String value = ConnectionStringParser.find(properties, key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    static int indexOfAny(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
