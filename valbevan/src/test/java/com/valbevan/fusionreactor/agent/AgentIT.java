package com.valbevan.fusionreactor.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs demo.AgentApp in a JVM started with the packaged agent jar (the boot jar beside it), and
 * reads what each step saw: the current transaction's description inside the method and after.
 */
class AgentIT {

    @TempDir
    Path dir;

    @Test
    void transactionPointCutsGiveTheMethodATransaction() throws Exception {
        // Each \\\\ in the Java literal writes \\ into the file. Form as used: class
        // regex@methods@flavor, with '|' between method names.
        Map<String, String> seen = run("transactionpointcuts=demo\\\\.AgentApp@alpha|fails@Work\ntrackedtransactionpointcuts=demo\\\\.AgentApp@middle@Tracked",
                null, "alpha", "beta", "middle", "traced", "fails");
        // Each value is "inside/after": the transaction description in the method, then after it
        // returns; none means no transaction.
        assertEquals("demo.AgentApp.alpha/none", seen.get("alpha"));
        assertEquals("none/none", seen.get("beta"));
        assertEquals("demo.AgentApp.middle/none", seen.get("middle"));
        // without annotations=true
        assertEquals("none/none", seen.get("traced"));
        // a method that throws still has its transaction closed
        assertEquals("demo.AgentApp.fails/none", seen.get("fails"));
    }

    @Test
    void enterExitFormKeepsTheTransactionOpenBetweenTheTwoMethods() throws Exception {
        // Enter/exit form class@open@close@flavor: the transaction opens in open, remains through
        // middle and is gone after close.
        Map<String, String> seen = run("transactionpointcuts=demo\\\\.AgentApp@open@close@Flow", null, "open", "middle", "close", "beta");
        assertEquals("demo.AgentApp.open/demo.AgentApp.open", seen.get("open"));
        assertEquals("demo.AgentApp.open/demo.AgentApp.open", seen.get("middle"));
        assertEquals("demo.AgentApp.open/none", seen.get("close"));
        assertEquals("none/none", seen.get("beta"));
    }

    @Test
    void userPointCutsFileGivesTheMethodATransaction() throws Exception {
        // Only the JSON file defines a pointcut here; the properties are empty.
        Map<String, String> seen = run("", "[{\"name\": \"mine\", \"class\": \"demo\\\\.AgentApp\", \"method\": \"beta\", \"flavor\": \"Json\", \"tracked\": true}]",
                "alpha", "beta");
        assertEquals("none/none", seen.get("alpha"));
        assertEquals("demo.AgentApp.beta/none", seen.get("beta"));
    }

    @Test
    void withSpanMethodRunsInASpanWhenAnnotationsAreOn() throws Exception {
        // Upper-case TRUE also turns annotations on.
        Map<String, String> seen = run("annotations=TRUE", null, "traced", "alpha");
        assertEquals("tracedSpan/none", seen.get("traced"));
        assertEquals("none/none", seen.get("alpha"));
    }

    @Test
    void excludedClassIsLeftUntouched() throws Exception {
        // The inner class matches demo\\..* but is excluded, so its method runs without a
        // transaction.
        Map<String, String> seen = run("transactionpointcuts=demo\\\\..*@alpha@Work\nexcludeclasses=demo\\\\.AgentApp\\\\$Skipped", null, "alpha", "skipped");
        assertEquals("demo.AgentApp.alpha/none", seen.get("alpha"));
        assertEquals("none/none", seen.get("skipped"));
    }

    @Test
    void mixinTemplateIsWovenIntoTheClassItMatches() throws Exception {
        assertEquals("woven GET /x 404/none", run("", null, "mixin").get("mixin"));
    }

    @Test
    void httpClientCallWithAContextRecordsItsResponse() throws Exception {
        assertEquals("HttpClient 418/none", run("transactionpointcuts=demo\\\\.AgentApp@fetch@Work", null, "fetch").get("fetch"));
    }

    /**
     * A malformed definition drops itself and the rest of its property, or of the JSON file;
     * the definitions before it stay.
     */
    @Test
    void malformedDefinitionsAreDroppedWithTheRestOfTheirList() throws Exception {
        // '::' separates definitions. "no-separators" drops beta after it; "(" is no valid regex,
        // dropping open. In the JSON, the entry without a class drops the close entry after it.
        Map<String, String> seen = run("transactionpointcuts=demo\\\\.AgentApp@alpha@W::no-separators::demo\\\\.AgentApp@beta@W\n"
                        + "trackedtransactionpointcuts=demo\\\\.AgentApp@(@W::demo\\\\.AgentApp@open@W",
                "[{\"class\": \"demo\\\\.AgentApp\", \"method\": \"middle\", \"flavor\": \"J\"}, {\"method\": \"close\"},"
                        + " {\"class\": \"demo\\\\.AgentApp\", \"method\": \"close\", \"flavor\": \"J\"}]",
                "alpha", "beta", "open", "middle", "close");
        assertEquals("demo.AgentApp.alpha/none", seen.get("alpha"));
        assertEquals("none/none", seen.get("beta"));
        assertEquals("none/none", seen.get("open"));
        assertEquals("demo.AgentApp.middle/none", seen.get("middle"));
        assertEquals("none/none", seen.get("close"));
    }

    /**
     * Plain, batch, prepared and failing statements on H2 are children of the current transaction,
     * a batch is not recorded again for the next execution, and each closed statement has its
     * jdbc.log line (time, level, then the 19 fields of the SDK's JDBC layout).
     */
    @Test
    void jdbcStatementsAreTrackedUnderTheCurrentTransaction() throws Exception {
        assertEquals("JDBCRequest [[create table t(a int, b varchar(9))]] 0;"
                + "JDBCRequest [[insert into t values (1, 'x')]][[insert into t values (2, 'y')]][[insert into t values (3, 'z')]] 0;"
                + "JDBCRequest [[select b from t]] 3;JDBCRequest [[select a from t where a > 0 and b <> 'y']] 2;"
                + "JDBCRequest [[select nope from t]] 0 caught;/none", run("transactionpointcuts=demo\\\\.AgentApp@jdbc@Work", null, "jdbc").get("jdbc"));
        // The agent writes jdbc.log under the directory given by -Dfr.log.dir.
        String log = Files.readString(dir.resolve("log/jdbc.log"));
        // The statement is logged with its literals and again with each literal replaced by '?'.
        assertTrue(Pattern.compile("^\\S+ \\S+ INFO \\d+ \"main\" - select - h2( \\d+){5} 2 true false \"\" \"select a from t where a > 0 and b <> 'y'\" - "
                + "\"select a from t where a > \\? and b <> \\?\" -$", Pattern.MULTILINE).matcher(log).find(), log);
        // The failing statement is logged with the exception's class name after its text.
        assertTrue(log.contains(" 0 false false \"\" \"select nope from t\" - - \"org.h2.jdbc.JdbcSQLSyntaxErrorException: "), log);
    }

    private static String location(Class<?> clazz) throws Exception {
        // Works whether the class comes from a jar or from a class directory.
        return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * @param properties the agent properties file's content
     * @param json       userpointcuts.json's content, or null for none
     * @return each step's "inside/after"
     */
    private Map<String, String> run(String properties, String json, String... steps) throws Exception {
        Path propertiesFile = Files.writeString(dir.resolve("agent.properties"), properties);
        Path jsonFile = dir.resolve("userpointcuts.json");
        // With null no file is written, though -Dfr.user.pointcuts.file still names the path.
        if (json != null) {
            Files.writeString(jsonFile, json);
        }
        // The agent.jar system property overrides the default path.
        String agentJar = System.getProperty("agent.jar", "target/fusionreactor-agent.jar");
        // The child JVM's classpath: the demo app and the jars holding the HTTP client, its core,
        // commons-logging and H2.
        String appClasses = location(demo.AgentApp.class) + File.pathSeparator + location(org.apache.http.protocol.HttpContext.class)
                + File.pathSeparator + location(org.apache.http.client.HttpClient.class) + File.pathSeparator + location(org.apache.commons.logging.Log.class)
                + File.pathSeparator + location(org.h2.Driver.class);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + agentJar + "=" + propertiesFile, "-Dfr.log.dir=" + dir.resolve("log"),
                "-Dfr.user.pointcuts.file=" + jsonFile, "-cp", appClasses, "demo.AgentApp"));
        command.addAll(List.of(steps));
        // stderr goes to a file so a full pipe cannot block the child while stdout is read to the
        // end.
        Process process = new ProcessBuilder(command).redirectError(dir.resolve("stderr").toFile()).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Expects exit code 0; on failure the message shows stdout and stderr.
        assertEquals(0, process.waitFor(), output + Files.readString(dir.resolve("stderr")));
        Map<String, String> seen = new HashMap<>();
        for (String line : output.split("\\R")) {
            // Limit 2 keeps any '=' inside the value; lines without '=' are ignored.
            String[] parts = line.split("=", 2);
            if (parts.length == 2) {
                seen.put(parts[0], parts[1]);
            }
        }
        return seen;
    }
}
