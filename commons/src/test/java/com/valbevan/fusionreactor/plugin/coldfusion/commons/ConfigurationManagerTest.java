package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigurationManagerTest {
    /**
     * Every dictionary handed to the updater, in call order, so tests can count stores and read
     * what was written.
     */
    private final List<Dictionary> stored = new ArrayList<>();

    private ConfigurationManager manager(IConfigurationUpdater updater) {
        ConfigurationManager manager = new ConfigurationManager(updater);
        // Starts from the plug-in defaults so changes are measured against a known baseline.
        manager.setConfiguration(new FusionReactorColdFusionPluginHelper().getDefaultPluginConfiguration());
        return manager;
    }

    @Test
    void configureReportsOnlyChangedKeysAndStoresEveryTime() {
        ConfigurationManager manager = manager(stored::add);

        // The logs key is passed at the value the defaults already hold, so only the memory key
        // comes back as changed.
        Map<String, String> changes = manager.configure(Map.of(
                ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED, "true",
                ConfigurationManager.KEY_COLDFUSION_LOGS_LOGGING, "true"));

        assertEquals(Map.of(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED, "true"), changes);
        assertEquals("true", manager.getConfiguration().get(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED));
        // A call that changes nothing returns null rather than an empty map.
        assertNull(manager.configure(Map.of(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED, "true")));
        // Two stores for two calls: the configuration is stored even when nothing changed.
        assertEquals(2, stored.size());
        assertEquals("true", stored.get(1).get(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED));
    }

    @Test
    void failedStoreKeepsTheChanges() {
        // An updater whose store always fails.
        ConfigurationManager manager = manager(dictionary -> {
            throw new IOException("disk full");
        });

        // The IOException from the store does not escape configure, and the change is still
        // reported and kept in memory.
        Map<String, String> changes = manager.configure(Map.of(ConfigurationManager.KEY_COLDFUSION_QUERY_MONITORING_ENABLED, "true"));

        assertEquals(Map.of(ConfigurationManager.KEY_COLDFUSION_QUERY_MONITORING_ENABLED, "true"), changes);
        assertEquals("true", manager.getConfiguration().get(ConfigurationManager.KEY_COLDFUSION_QUERY_MONITORING_ENABLED));
    }

    @Test
    void systemPropertiesOverrideTheMonitorKeysOnly() {
        ConfigurationManager manager = manager(stored::add);
        Dictionary<String, Object> source = new FusionReactorColdFusionPluginHelper().getDefaultPluginConfiguration();
        source.put(ConfigurationManager.KEY_COLDFUSION_QUERY_APP_MONITORING_ENABLED, "true");
        // The fr.coldfusion.monitor.* properties win over the source in both directions: request
        // is turned on, and query.app is turned off although the source says "true".
        System.setProperty("fr.coldfusion.monitor.request.enabled", "true");
        System.setProperty("fr.coldfusion.monitor.query.app.enabled", "false");
        try {
            // With null as the second argument, putAll still returns a dictionary holding the
            // result.
            Dictionary<String, Object> sink = manager.putAll(source, null);

            assertEquals("true", sink.get(ConfigurationManager.KEY_COLDFUSION_REQUEST_MONITORING_ENABLED));
            assertEquals("false", sink.get(ConfigurationManager.KEY_COLDFUSION_QUERY_APP_MONITORING_ENABLED));
            // Keys with no property set keep the source's value.
            assertEquals("false", sink.get(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED));
            assertEquals("false", sink.get(ConfigurationManager.KEY_COLDFUSION_LINE_PERFORMANCE_TRACKING));
            // Overrides replace values but never add or drop keys.
            assertEquals(source.size(), sink.size());
        } finally {
            // System properties are JVM-wide, so they are cleared even when an assertion fails.
            System.clearProperty("fr.coldfusion.monitor.request.enabled");
            System.clearProperty("fr.coldfusion.monitor.query.app.enabled");
        }
    }
}
