/*
 * Parses a JDBC URL into a ParseResult that holds the database name, hosts, subprotocol, protocol
 * set and properties. A parser instance walks the URL once, colon-separated segment by
 * colon-separated segment, using forwardResult as its cursor: the segment after "jdbc" becomes the
 * subprotocol, and the following plain alphanumeric segments are collected as protocols.
 * FusionReactor wrapper URLs are unwrapped and the inner URL is parsed recursively. Any other URL
 * goes to an IConnectionParser, which is chosen by subprotocol or forced through system
 * properties. The static helpers handle key/value properties and nested TNS-style entries.
 */
package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConnectionStringParser {
    public static final String UNKNOWN = "unknown";
    private final String connectionString;


    /**
     * Insertion order matters, because getParser takes the first element as the main protocol.
     */
    private Set<String> protocols = new LinkedHashSet<String>();
    private String subProtocol;
    /**
     * Cursor into the connection string. After parse() has collected the protocols, it is handed
     * to the chosen parser positioned at the first segment that is not a protocol.
     */
    private ReadForwardResult forwardResult;

    private static final boolean SKIP_GET_CONNECTION_PARSER;
    private static final ConnectionParserType FORCED_CONNECTION_PARSER_TYPE;

    static {
        // Both flags are read once at class load, so changing the properties later has no effect.
        // The forced type is null unless skipping is enabled.
        SKIP_GET_CONNECTION_PARSER = Boolean.getBoolean("fr.jdbc.skip_get_connection_parser");
        FORCED_CONNECTION_PARSER_TYPE = SKIP_GET_CONNECTION_PARSER ? ConnectionParserType.getForcedParserType(System.getProperty("fr.jdbc.connection_parser_type")) : null;
    }

    private ConnectionStringParser(String connectionString) {
        this.connectionString = connectionString;
    }

    /**
     * Returns null for a null string or one not starting with "jdbc:" (compared
     * case-insensitively), and also when parsing fails. When info is given, its entries are merged
     * in through withProperties.
     */
    public static ParseResult parseConnectionString(String connectionString, Properties info) {
        if (connectionString == null) {
            return null;
        }
        if (!connectionString.regionMatches(true, 0, "jdbc:", 0, 5)) {
            return null;
        }
        ParseResult result = new ConnectionStringParser(connectionString).parse();
        if (result == null) return null;
        if (info != null) {
            result = result.withProperties(info);
        }
        return result;
    }

    public static ParseResult parseConnectionString(String connectionString) {
        return parseConnectionString(connectionString, null);
    }

    static Map<String, String> parseProperties(String remain) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (remain == null || remain.isEmpty()) {
            return map;
        }
        // Splitting on ';', '?' and '&' gives empty tokens for leading or doubled separators, so
        // the loop skips them. For example, "?user=x&ssl;a=b=c" yields {user=x, ssl=""}. The token
        // "a=b=c" splits into three parts and is dropped, and "k=" splits to just "k", so it maps
        // to "". A repeated key keeps its last value.
        String[] split = remain.split(";|\\?|&");
        if (split.length == 0) {
            return map;
        }
        for (String s : split) {
            if (s == null || s.isEmpty()) {
                continue;
            }
            String[] keyValue = s.split("=");
            if (keyValue.length == 2) {
                map.put(keyValue[0], keyValue[1]);
            } else if (keyValue.length == 1) {
                map.put(keyValue[0], "");
            }
        }
        return map;
    }

    static ParseResult.Host parseHost(TNSMapEntry addresses, int defPort) {
        TNSMapEntry host = find(addresses, "host");
        TNSMapEntry port = find(addresses, "port");

        // A missing host entry falls back to "localhost". A missing or non-numeric port falls back
        // to defPort.
        return new ParseResult.Host(
                host == null ? "localhost" : host.value,
                port == null ? defPort : tryParse(port.value, defPort));
    }

    /**
     * Searches only the direct children, not deeper levels. It returns the first child, in child
     * order, whose key matches any of the keys, ignoring case.
     */
    static TNSMapEntry find(TNSMapEntry tnsMapEntry, String... keys) {
        List<String> asList = Arrays.asList(keys);
        for (TNSMapEntry child : tnsMapEntry.children) {
            for (String key : asList) {
                if (child.key.equalsIgnoreCase(key))
                    return child;
            }
        }
        return null;
    }

    static String find(Map<String, String> props, String key) {
        String matchingKey = null;
        // If two keys differ only in case, the first one in iteration order wins.
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                matchingKey = e.getKey();
                break;
            }
        }
        // Case-insensitive lookup; when nothing matches matchingKey stays null and the map's get(null) is
        // returned.
        return props.get(matchingKey);
    }

    /**
     * Depth-first search that includes the node itself. It returns null rather than an empty list
     * when nothing matches, so callers must check for null.
     */
    static List<TNSMapEntry> findAll(TNSMapEntry tnsMapEntry, String... keys) {
        List<TNSMapEntry> found = null;
        for (String key : keys) {
            if (tnsMapEntry.key.equalsIgnoreCase(key)) {
                if (found == null)
                    found = new ArrayList<TNSMapEntry>();
                found.add(tnsMapEntry);
            }
        }
        for (TNSMapEntry child : tnsMapEntry.children) {
            List<TNSMapEntry> childFound = findAll(child, keys);
            if (childFound != null) {
                if (found == null)
                    found = childFound;
                else
                    found.addAll(childFound);
            }
        }
        return found;
    }

    private ParseResult parse() {
        // The string already starts with "jdbc:", so the first readTill finds a colon. A null from
        // the second call means nothing after "jdbc:" contains another colon, and the whole
        // remainder is then taken as the subprotocol.
        this.forwardResult = readTill(connectionString, ":").readTill(":");

        if (this.forwardResult == null) {
            this.forwardResult = readTill(connectionString, ":");
            this.subProtocol = forwardResult.getRemain();
            this.forwardResult = this.forwardResult.readTill(":");
        } else {
            this.subProtocol = this.forwardResult.getRead();
            this.forwardResult = this.forwardResult.readTill(":");
        }

        // Protocol collection stops at the first segment that is empty or contains anything other
        // than letters and digits, such as "//host" or "@host".
        while (isProtocol()) {
            protocols.add(this.forwardResult.getRead());
            this.forwardResult = this.forwardResult.readTill(":");
        }

        if (this.subProtocol.equalsIgnoreCase("fusionreactor")) {
            ReadForwardResult result = readTill(connectionString, "{");
            if (result == null) return null;
            result = readTillClosing("{" + result.getRemain(), '{', '}');
            if (result.getRead() == null) return null;

            String read = result.getRead();
            // Stripping the outer braces leaves the inner URL, which goes back through the public
            // entry point and so must also start with "jdbc:".
            ParseResult parseResult = parseConnectionString(read.substring(1, read.length() - 1));
            if (parseResult == null) return null;

            Set<String> orig = parseResult.getSubprotocols();
            HashSet<String> strings = new HashSet<String>(orig);
            strings.add("fusionreactor");
            strings.add("wrapper");
            Map<String, String> properties = parseResult.getProperties();
            // Properties written after the closing brace are added to the inner result's
            // properties and override keys with the same name.
            properties.putAll(parseProperties(result.getRemain()));

            return new ParseResult(
                    parseResult.getDatabaseName(),
                    parseResult.getHosts(),
                    parseResult.getSubprotocol(),
                    strings,
                    properties);
        } else {
            IConnectionParser parser = getParser();
            if (parser == null) {
                return null;
            }
            try {
                // Any exception from a parser is turned into a null result.
                return parser.parse(connectionString, subProtocol, protocols, this.forwardResult);
            } catch (Exception e) {
                // unable to parse, return null
                return null;
            }
        }
    }

    private IConnectionParser getParser() {
        if (SKIP_GET_CONNECTION_PARSER) {
            // When skipping is enabled, the forced type decides the parser regardless of
            // subprotocol.
            return FORCED_CONNECTION_PARSER_TYPE.getConnectionParser();
        }
        // Informix
        if (this.subProtocol.equalsIgnoreCase("informix-sqli")) {
            return new informixsqli();
        }

        // Macromedia / DataDirect style drivers
        if (this.subProtocol.equalsIgnoreCase("macromedia_direct")
                || this.subProtocol.equalsIgnoreCase("macromedia")
                || this.subProtocol.equalsIgnoreCase("datadirect")
                || this.subProtocol.equalsIgnoreCase("wm")) {
            // get the main protocol
            if (this.protocols.size() >= 1) {
                // For these driver families the real database is named by the first protocol, and
                // its lowercased name is looked up as a parser class in this package. A lookup
                // failure falls back to mysql(-1).
                String next = this.protocols.iterator().next();
                try {
                    Class<?> aClass = Class.forName("com.valbevan.fusionreactor.toolkit.db." + next.toLowerCase(), false, getClass().getClassLoader());
                    return (IConnectionParser) aClass.newInstance();
                } catch (Exception ignored) {
                    return new mysql(-1);
                }
            } else {
                return new mysql();
            }
        }

        // MariaDB, PostgreSQL and jTDS reuse the mysql parser with different default ports: the
        // mysql default, 5432 and 1433.
        if (this.subProtocol.toLowerCase().equalsIgnoreCase("mariadb")) {
            return new mysql();
        }

        if (this.subProtocol.toLowerCase().equalsIgnoreCase("postgresql")) {
            return new mysql(5432);
        }

        if (this.subProtocol.toLowerCase().equalsIgnoreCase("jtds")) {
            return new mysql(1433);
        }

        try {
            // Generic case: the lowercased subprotocol names the parser class in this package. It
            // is loaded without initialisation and built through its no-argument constructor. Any
            // failure, including a class that is not an IConnectionParser, falls back to
            // mysql(-1).
            Class<?> aClass = Class.forName("com.valbevan.fusionreactor.toolkit.db." + this.subProtocol.toLowerCase(), false, getClass().getClassLoader());
            return (IConnectionParser) aClass.newInstance();
        } catch (Exception ignored) {
            return new mysql(-1);
        }
    }

    private boolean isProtocol() {
        if (this.forwardResult == null) return false;
        String read = this.forwardResult.getRead();
        if (read == null || read.isEmpty()) return false;
        return read.matches("[A-Za-z0-9]*");
    }

    static String[] parseSubs(String subprots) {
        if (subprots == null || subprots.isEmpty()) return new String[0];
        ArrayList<String> strings = new ArrayList<String>();
        ReadForwardResult readForwardResult = readTill(subprots, ":");
        // Each segment read before a colon is added. When no further colon follows, a non-empty
        // trailing remainder is added as the final segment.
        while (readForwardResult != null) {
            strings.add(readForwardResult.getRead());
            ReadForwardResult result = readForwardResult.readTill(":");
            String remain = readForwardResult.getRemain();
            if (result == null && remain != null && !remain.isEmpty()) {
                strings.add(remain);
            }
            readForwardResult = result;
        }
        return strings.toArray(new String[strings.size()]);
    }

    static ReadForwardResult readTill(String str, String... lookFor) {
        return ReadForwardResult.readForwardTill(str, lookFor);
    }

    static int tryParse(String port, int defaultPort) {
        try {
            // A null or non-numeric port also throws NumberFormatException, so it returns
            // defaultPort.
            return Integer.valueOf(port);
        } catch (NumberFormatException nfe) {
            return defaultPort;
        }
    }

    static ReadForwardResult readTillClosing(String value, char open, char close) {
        char[] chars = value.toCharArray();
        int count = 0;
        String read = null;
        String remain = null;
        // Tracks nesting depth and stops at the first point where depth returns to zero, so read
        // includes the matching close character. If value does not start with open, depth is zero
        // after the first character and read is just that character. If depth never returns to
        // zero, read and remain stay null.
        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (aChar == open) {
                count++;
            } else if (aChar == close) {
                count--;
            }
            if (count == 0) {
                read = value.substring(0, i + 1);
                remain = value.substring(i + 1);
                break;
            }
        }
        return new ReadForwardResult(read, remain, String.valueOf(open) + close);
    }

    protected static enum ConnectionParserType {
        MYSQL, ORACLE;

        /**
         * Null, empty or unrecognised names all select MYSQL. Only "oracle", in any case, selects
         * ORACLE.
         */
        public static ConnectionParserType getForcedParserType(String parserType) {
            if(parserType == null || parserType.isEmpty()) {
                return MYSQL;
            }
            if("oracle".equalsIgnoreCase(parserType)) {
                return ORACLE;
            }
            return MYSQL;
        }

        public IConnectionParser getConnectionParser() {
            if(this == ORACLE) {
                return new oracle();
            }
            return new mysql(-1);
        }
    }

}
