package com.valbevan.fusionreactor.toolkit.db;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ConnectionStringParserTest {

    /** database, hosts, sub-protocols and properties, one route a row. */
    @ParameterizedTest
    @CsvSource(delimiterString = " => ", value = {
            "jdbc:mysql://h:3307/db?ssl=true => db [h:3307] [mysql] {ssl=true}",
            "jdbc:mariadb://a,b:3307/x => x [a:3306, b:3307] [mariadb] {}",
            "jdbc:postgresql://pg/app?ssl=true&user=u => app [pg:5432] [postgresql] {ssl=true, user=u}",
            "jdbc:jtds:sqlserver://ms/db;user=a => db [ms:1433] [jtds, sqlserver] {user=a}",
            "jdbc:oracle:thin:@o:1522:ORCL => ORCL [o:1522] [oracle, thin] {}",
            "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=a)(PORT=1522))(ADDRESS=(HOST=b)))(CONNECT_DATA=(SERVICE_NAME=svc))) => svc [a:1522, b:1521] [oracle, thin] {}",
            "jdbc:informix-sqli://ifx:9088/stores:INFORMIXSERVER=srv;user=u => stores [ifx:9088] [informix-sqli] {INFORMIXSERVER=srv, user=u}",
            "jdbc:datadirect:oracle://o:1521;SID=orcl => orcl [o:1521] [datadirect, oracle] {SID=orcl}",
            "jdbc:macromedia:sqlserver://ms;databaseName=cf => cf [ms:-1] [macromedia, sqlserver] {databaseName=cf}",
            "jdbc:h2:mem:t;DB_CLOSE_DELAY=-1 => t [] [h2, mem] {DB_CLOSE_DELAY=-1}",
            "jdbc:fusionreactor:wrapper:{jdbc:mysql://h/db?a=1};b=2 => db [h:3306] [fusionreactor, mysql, wrapper] {a=1, b=2}",
    })
    void parsesEachRoute(String url, String expected) {
        ParseResult r = ConnectionStringParser.parseConnectionString(url);
        // Missing ports get the driver's default (3306, 5432, 1433, 1521), or -1 when none is
        // known. In-memory H2 has no hosts.
        String hosts = r.getHosts().stream().map(h -> h.getHostname() + ":" + h.getPort()).collect(Collectors.joining(", ", "[", "]"));
        // Sub-protocols are sorted so the check doesn't depend on their order. A wrapper URL adds
        // the sub-protocols and properties of the URL inside braces.
        assertEquals(expected, r.getDatabaseName() + " " + hosts + " " + r.getSubprotocols().stream().sorted().collect(Collectors.toList()) + " " + r.getProperties());
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql://h/db", "jdbc:fusionreactor:wrapper:jdbc:mysql://h/db", "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(HOST=a)"})
    void rejectsWhatItCannotParse(String url) {
        // null means no "jdbc:" prefix, a wrapper without braces, or an Oracle descriptor whose
        // parentheses don't close.
        assertNull(ConnectionStringParser.parseConnectionString(url));
    }

    @Test
    void urlPropertiesWinOverDriverProperties() {
        Properties info = new Properties();
        info.setProperty("user", "u");
        info.setProperty("ssl", "false");
        // For the same key the URL value wins. Other driver properties are kept.
        Map<String, String> properties = ConnectionStringParser.parseConnectionString("jdbc:mysql://h/db?ssl=true", info).getProperties();
        assertEquals("u", properties.get("user"));
        assertEquals("true", properties.get("ssl"));
    }
}
