package com.valbevan.fusionreactor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs demo.FrapiApp in a JVM started with the packaged agent jar, its plug-in platform beside it
 * (EventAdmin among the bundles), and reads what the application saw through FRAPI.
 */
class FRAPIImplIT {

    @TempDir
    Path dir;

    @Test
    void applicationWorksThroughTheApiOfTheRunningAgent() throws Exception {
        // The agent.dir property names where the packaged agent jar lies.
        File agentJar = new File(System.getProperty("agent.dir"), "fusionreactor-agent.jar");
        String appClasses = new File(demo.FrapiApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process process = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + agentJar, "-Dfr.log.dir=" + dir.resolve("log"), "-Dfr.cloud.endpoint=" + System.getProperty("fr.cloud.endpoint"),
                "-cp", appClasses, "demo.FrapiApp")).redirectError(dir.resolve("stderr").toFile()).start();
        // All output is read before waiting, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output + Files.readString(dir.resolve("stderr")));
        Map<String, String> seen = new HashMap<>();
        // Each key=value line counts; lines without '=' are skipped, and a repeated key keeps its
        // last value.
        for (String line : output.split("\\R")) {
            String[] parts = line.split("=", 2);
            if (parts.length == 2) {
                seen.put(parts[0], parts[1]);
            }
        }
        assertEquals("true placeOrder 42", seen.get("transaction"), output);
        assertTrue(Files.readString(dir.resolve("log/frapi-demo.log")).contains("order placed"));
        assertEquals("true demo/orders/placed 42", seen.get("event"), output);
        // the licence stand-in refuses
        assertEquals("false", seen.get("licensed"));
        // The deep size check prints only whether it passed.
        assertEquals("true", seen.get("deepSize"));
        // Closing is expected to be refused under the refusing licence.
        assertEquals("refused", seen.get("closed"));
    }
}
