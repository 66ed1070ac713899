package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Parses Informix URLs: {@code jdbc:informix-sqli://host:port[/database]:INFORMIXSERVER=name[;key=value...]}.
 */
public class informixsqli implements IConnectionParser {

    @Override
    public ParseResult parse(String connectionString, String subProtocol, Set<String> protocols, ReadForwardResult forward) {
        String rest = mysql.body(connectionString, subProtocol, protocols);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        // the address ends at the database's '/', or else at the ':' after host:port
        int slash = rest.indexOf('/');
        int colon = rest.indexOf(':');
        // For "h:9088:INFORMIXSERVER=s" there is no '/', so the address ends at the second ':' and
        // is "h:9088".
        int end = slash >= 0 ? slash : colon < 0 ? -1 : rest.indexOf(':', colon + 1);
        String address = end < 0 ? rest : rest.substring(0, end);
        // Without a '/' the tail keeps its leading ':', so the database part comes out empty and
        // is reported as null.
        String tail = end < 0 ? "" : rest.substring(slash >= 0 ? end + 1 : end);
        List<ParseResult.Host> hosts = new ArrayList<ParseResult.Host>();
        // Informix gets no default port, so a missing port stays -1.
        hosts.add(mysql.host(address, -1));
        int props = mysql.indexOfAny(tail, ":;");
        String database = props < 0 ? tail : tail.substring(0, props);
        return new ParseResult(database.isEmpty() ? null : database, hosts, subProtocol, mysql.subprotocols(subProtocol, protocols),
                ConnectionStringParser.parseProperties(props < 0 ? "" : tail.substring(props + 1)));
    }
}
