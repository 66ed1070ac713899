package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses Oracle URLs: {@code jdbc:oracle:thin:@host:port:SID}, {@code @[//]host[:port]/service},
 * a TNS alias, a TNS description {@code @(DESCRIPTION=(ADDRESS=(HOST=h)(PORT=p))(CONNECT_DATA=(SERVICE_NAME=s)))},
 * and the DataDirect form {@code jdbc:datadirect:oracle://host:port;SID=x}.
 */
public class oracle implements IConnectionParser {
    private static final int DEFAULT_PORT = 1521;

    @Override
    public ParseResult parse(String connectionString, String subProtocol, Set<String> protocols, ReadForwardResult forward) {
        int at = connectionString.indexOf('@');
        // Without '@' the URL is the DataDirect form, parsed like MySQL with 1521 as default; the
        // database falls back to a SID or serviceName property.
        if (at < 0) {
            ParseResult result = new mysql(DEFAULT_PORT).parse(connectionString, subProtocol, protocols, forward);
            String database = result.getDatabaseName() != null ? result.getDatabaseName()
                    : mysql.firstProperty(result.getProperties(), "SID", "serviceName");
            return new ParseResult(database, result.getHosts(), subProtocol, result.getSubprotocols(), result.getProperties());
        }
        // Anything before the first '@', such as a user/password pair, is ignored.
        String rest = connectionString.substring(at + 1).trim();
        List<ParseResult.Host> hosts = new ArrayList<ParseResult.Host>();
        Map<String, String> properties = new LinkedHashMap<String, String>();
        String database;
        // A leading '(' marks a TNS description; every ADDRESS node anywhere in it becomes a host.
        if (rest.startsWith("(")) {
            TNSMapEntry description = new TNSMapEntry("", null);
            description.parseChildren(rest);
            List<TNSMapEntry> addresses = ConnectionStringParser.findAll(description, "address");
            if (addresses != null) {
                for (TNSMapEntry address : addresses) {
                    hosts.add(ConnectionStringParser.parseHost(address, DEFAULT_PORT));
                }
            }
            List<TNSMapEntry> names = ConnectionStringParser.findAll(description, "service_name", "sid");
            // The first SERVICE_NAME or SID in document order.
            database = names == null ? null : names.get(0).value;
        } else {
            int query = rest.indexOf('?');
            // Properties follow a '?' and are cut off before the address is read.
            if (query >= 0) {
                properties = ConnectionStringParser.parseProperties(rest.substring(query + 1));
                rest = rest.substring(0, query);
            }
            if (rest.startsWith("//")) {
                rest = rest.substring(2);
            }
            int slash = rest.indexOf('/');
            database = slash < 0 ? null : rest.substring(slash + 1);
            // "h:1521:ORCL" gives host h, port 1521 and database ORCL; "//h/svc" gives host h,
            // port 1521 and database svc.
            String[] parts = (slash < 0 ? rest : rest.substring(0, slash)).split(":");
            if (parts.length == 1 && database == null) {
                // a bare name is a TNS alias, resolved by the driver
                database = parts[0];
            } else {
                hosts.add(new ParseResult.Host(parts[0], parts.length > 1 ? ConnectionStringParser.tryParse(parts[1], DEFAULT_PORT) : DEFAULT_PORT));
                if (parts.length > 2 && database == null) {
                    database = parts[2];
                }
            }
        }
        return new ParseResult(database, hosts, subProtocol, mysql.subprotocols(subProtocol, protocols), properties);
    }
}
