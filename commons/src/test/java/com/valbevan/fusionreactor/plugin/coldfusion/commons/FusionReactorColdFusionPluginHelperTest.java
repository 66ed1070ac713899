package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin;
import java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import coldfusion.server.ServiceFactory;

class FusionReactorColdFusionPluginHelperTest {
    /** ColdFusion's monitoring service as it looks once the mixin is merged into it. */
    static class MemoryMonitoring implements InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin {
        /**
         * Boxed so null shows that neither switch was ever called.
         */
        Boolean enabled;

        public void enableMemoryMonitoring() {
            enabled = true;
        }

        public void disableMemoryMonitoring() {
            enabled = false;
        }
    }

    private final MemoryMonitoring service = new MemoryMonitoring();
    private final FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();
    private final ClassLoader cfClassLoader = getClass().getClassLoader();

    @BeforeEach
    void setUp() {
        // ServiceFactory and MonitoringStateHolder are static and outlive a test, so both are
        // reset before and after each one.
        ServiceFactory.setInMemoryMonitoringService(service);
        MonitoringStateHolder.setRequestMonitoringConfigEnabled(false);
        // Stores are ignored; these tests only check what the change maps switch on.
        ConfigurationManager manager = new ConfigurationManager(dictionary -> { });
        manager.setConfiguration(helper.getDefaultPluginConfiguration());
        helper.setConfigurationManager(manager);
    }

    @AfterEach
    void tearDown() {
        ServiceFactory.setInMemoryMonitoringService(null);
        MonitoringStateHolder.setRequestMonitoringConfigEnabled(false);
    }

    private Map<String, String> configure(String memory, String request) {
        return helper.getConfigurationManager().configure(Map.of(
                ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED, memory,
                ConfigurationManager.KEY_COLDFUSION_REQUEST_MONITORING_ENABLED, request));
    }

    @Test
    void configChangesSwitchMemoryAndRequestMonitoring() {
        // With the defaults, triggering calls neither memory switch.
        helper.setCF2021MonitoringTriggered(service);
        assertNull(service.enabled);

        // configure returns the changed keys, which is the map processConfigChanges acts on.
        helper.processConfigChanges(configure("true", "true"), cfClassLoader);
        assertEquals(Boolean.TRUE, service.enabled);
        assertTrue(MonitoringStateHolder.requestMonitoringConfigEnabled);

        helper.processConfigChanges(configure("false", "false"), cfClassLoader);
        assertEquals(Boolean.FALSE, service.enabled);
        assertFalse(MonitoringStateHolder.requestMonitoringConfigEnabled);
    }

    @Test
    void triggeringAppliesTheCurrentConfiguration() {
        // Written straight into the configuration without configure, so no change map exists and
        // triggering alone has to apply these values.
        helper.getConfigurationManager().getConfiguration().put(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED, "true");
        helper.getConfigurationManager().getConfiguration().put(ConfigurationManager.KEY_COLDFUSION_REQUEST_MONITORING_ENABLED, "true");

        helper.setCF2021MonitoringTriggered(service);

        assertEquals(Boolean.TRUE, service.enabled);
        assertTrue(MonitoringStateHolder.requestMonitoringConfigEnabled);
    }

    @Test
    void changesBeforeTriggeringOrWithoutClassLoaderAreIgnored() {
        Map<String, String> on = Map.of(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED, "true",
                ConfigurationManager.KEY_COLDFUSION_REQUEST_MONITORING_ENABLED, "true");
        // Ignored: the service has not been triggered yet.
        helper.processConfigChanges(on, cfClassLoader);
        helper.setCF2021MonitoringTriggered(service);
        // Ignored: no class loader is given.
        helper.processConfigChanges(on, null);

        // Neither ignored call touched the switches, and triggering with the defaults left them
        // alone too.
        assertNull(service.enabled);
        assertFalse(MonitoringStateHolder.requestMonitoringConfigEnabled);
    }
}
