package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin;
import java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

/**
 * Class that provides some useful methods and properties for the FusionReactor-ColdFusion plugin.
 * 
 */
public class FusionReactorColdFusionPluginHelper {
    /**
     * The log-file version of this plugin build.
     */
    static final int logFileVersion = 1;

	/**
     * If true then the ColdFusion MonitoringService has been detected.
     */
    boolean coldfusionMonitorMonitoringService = false;
    
    /**
     * If true then the ColdFusion CFLogger has been detected.
     */
    boolean coldfusionLogCFLogger = false;

    /*
     * The patterns for event topics used by the plugin.
     */
    public static final String EVENT_TOPIC_PATTERN_SERVLET = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/*";
    public static final String EVENT_TOPIC_PATTERN_PLUGIN = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/*";
    /**
     * The servlet event-topics.
     */
    public static final String EVENT_SERVLET_REGISTER_PLUGIN = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/RegisterPlugin";
    public static final String EVENT_SERVLET_GET_CONFIGURATION = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/GetConfiguration";
    public static final String EVENT_SERVLET_COLDFUSION_LOGGER = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionLogger";
    public static final String EVENT_SERVLET_MONITORING_SERVICE = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionMonitoringService";
    /**
     * The plugin event topics.
     */
    public static final String EVENT_PLUGIN_SET_CONFIGURATION = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/SetConfiguration";
    public static final String EVENT_PLUGIN_PROCESS_CONFIG_CHANGES = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/ProcessConfigChanges";
    public static final String EVENT_PLUGIN_POLL = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Poll";
    public static final String EVENT_PLUGIN_DEACTIVATE = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Deactivate";
    public static final String EVENT_PLUGIN_ACTIVATE = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Activate";

    
    public static final String EVENT_SERVLET_TEST = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/Test";


    /**
     * The base filename of the ColdFusion-log file.
     */
    public final static String COLDFUSION_LOG_FILENAME = "fr-coldfusion-log";
    
    /*
     * Standard metric names.
     */
    public static final String APP_QUERY_CACHE_METRIC_NAME = "APPCACHEDQUERYCOUNT/";
    public static final String SERVER_QUERY_CACHE_METRIC_NAME = "SERVERCACHEDQUERYCOUNT/";

    /**
     * Get the log-file version of this plugin build.
     */
    public static int getLogFileVersion() {
    	return logFileVersion;
    }
    
    /**
     * Is the ColdFusion MonitoringService class present.
     * 
     * @return True if it is, false otherwise.
     */
    public boolean isColdfusionMonitorMonitoringService() {
        return coldfusionMonitorMonitoringService;
    }
    
    /**
     * Is the ColdFusion CFLogger class present.
     * 
     * @return True if it is, false otherwise.
     */
    public boolean isColdfusionLogCFLogger() {
        return coldfusionLogCFLogger;
    }
    
	public void setColdFusionMonitorMonitoringService(
			boolean coldfusionMonitorMonitoringService) {
		this.coldfusionMonitorMonitoringService = coldfusionMonitorMonitoringService;
	}
	
	public void setColdFusionLogCFLogger(
			boolean coldfusionLogCFLogger) {
		this.coldfusionLogCFLogger = coldfusionLogCFLogger;
	}

    /**
     * Returns a new Hashtable on each call. The four monitor-mixin switches default to "false", so
     * each must be turned on explicitly or by system property through putAll.
     */
    public Dictionary<String, Object> getDefaultPluginConfiguration() {
        final Dictionary<String, Object> config = new java.util.Hashtable<String, Object>();
        config.put(ConfigurationManager.KEY_COLDFUSION_LOGS_LOGGING, ConfigurationManager.DEFAULT_COLDFUSION_LOGS_LOGGING);
        config.put(ConfigurationManager.KEY_COLDFUSION_SERVERMONITOR_LOGGING, ConfigurationManager.DEFAULT_COLDFUSION_SERVERMONITOR_LOGGING);
        // monitor mixin options start out disabled by default
        config.put(ConfigurationManager.KEY_COLDFUSION_REQUEST_MONITORING_ENABLED, "false");
        config.put(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED, "false");
        config.put(ConfigurationManager.KEY_COLDFUSION_QUERY_MONITORING_ENABLED, "false");
        config.put(ConfigurationManager.KEY_COLDFUSION_QUERY_APP_MONITORING_ENABLED, "false");

        config.put(ConfigurationManager.KEY_COLDFUSION_SERVERMONITOR_METRIC_GRAPHS, ConfigurationManager.DEFAULT_COLDFUSION_SERVERMONITOR_METRIC_ACTIVESESSIONCOUNT);
        config.put(ConfigurationManager.KEY_COLDFUSION_LINE_PERFORMANCE_TRACKING, ConfigurationManager.DEFAULT_COLDFUSION_LINE_PERFORMANCE_TRACKING);

        return config;
    }

    private ConfigurationManager configurationManager;

    /**
     * Sets the manager for the configuration.
     *
     * @param configurationManager The passed in configuration manager, who could be a more specific implementation.
     */
    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    /**
     * Gives back the configuration management for the extension.
     *
     * @return The configuration manager for the plugin.
     */
    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    /**
	 * Convenience method for checking if metric graphing is enabled in the plugin configuration
	 *
	 * @return The true or false if graphing is enabled
	 */
	public boolean isGraphingEnabled()
    {
    	final Object pluginConfigurationValue = getPluginConfigurationValue(ConfigurationManager.KEY_COLDFUSION_SERVERMONITOR_METRIC_GRAPHS);
    	// A missing key or an unavailable configuration gives String.valueOf(null) = "null", which
    	// parses as false. Non-String values are accepted because of the String.valueOf
    	// conversion.
    	return Boolean.valueOf(String.valueOf(pluginConfigurationValue));
    }

    public boolean isPerAppQueryMonitoringEnabled() {
        // Both the query and the per-app query switch must be "true" (case-insensitive). A missing
        // key parses as false. A non-String value throws ClassCastException.
        return Boolean.parseBoolean((String) getPluginConfigurationValue(ConfigurationManager.KEY_COLDFUSION_QUERY_MONITORING_ENABLED)) && Boolean.parseBoolean((String) getPluginConfigurationValue(ConfigurationManager.KEY_COLDFUSION_QUERY_APP_MONITORING_ENABLED));
    }

	 /**
	  * Returns null when either the manager or its configuration is not set yet, because the
	  * NullPointerException from the lookup chain is caught.
	  */
	 public Object getPluginConfigurationValue(Object key)
	    {
	    	try
			{
	    		return getConfigurationManager().getConfiguration().get(key);
			}
			catch(NullPointerException npe)
			{
				// No configuration available yet, so treat the value as unset.
				return null;
			}
	    }


    /**
     * Only memory and request monitoring react to changes at runtime. Other keys in configChanges
     * are ignored here.
     */
    public void processConfigChanges(Map<String,String> configChanges, ClassLoader cfClassLoader)
    {
        // Changes are dropped until setCF2021MonitoringTriggered has run. Before that, the current
        // configuration is applied when triggering happens instead.
        if (!cf2021MonitoringTriggered || cfClassLoader == null)
            return;

        // A key absent from configChanges means no change, so the current state is left as is.
        String newValue = configChanges.get(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED);
        if (newValue != null)
            setCF2021MemoryMonitoringState(Boolean.parseBoolean(newValue), cfClassLoader);

        newValue = configChanges.get(ConfigurationManager.KEY_COLDFUSION_REQUEST_MONITORING_ENABLED);
        if (newValue != null)
            MonitoringStateHolder.setRequestMonitoringConfigEnabled(Boolean.parseBoolean(newValue));
    }

    private boolean cf2021MonitoringTriggered = false;
    /**
     * Sets the flag first, so later processConfigChanges calls take effect. It requires
     * configurationManager and its configuration to be set, or it throws NullPointerException. A
     * missing or non-"true" value leaves memory monitoring unchanged here and sets request
     * monitoring to false.
     */
    public void setCF2021MonitoringTriggered(InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin inMemoryMonitoringService) {
        cf2021MonitoringTriggered = true;
        if (Boolean.parseBoolean((String) configurationManager.getConfiguration().get(ConfigurationManager.KEY_COLDFUSION_MEMORY_MONITORING_ENABLED)))
            inMemoryMonitoringService.enableMemoryMonitoring();
        MonitoringStateHolder.setRequestMonitoringConfigEnabled(Boolean.parseBoolean((String) configurationManager.getConfiguration().get(ConfigurationManager.KEY_COLDFUSION_REQUEST_MONITORING_ENABLED)));
    }

    private static void setCF2021MemoryMonitoringState(boolean enabled, ClassLoader cfClassLoader) {
        try {
            // Loads ServiceFactory through the ColdFusion class loader, initialising it, and calls
            // the static getter with a null target.
            Object monitoringService = Class.forName("coldfusion.server.ServiceFactory", true, cfClassLoader).getMethod("getInMemoryMonitoringService").invoke(null);
            // A service that does not implement the mixin interface is left untouched, and nothing
            // is reported.
            if (!(monitoringService instanceof InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin))
                return;

            if (enabled)
                ((InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin) monitoringService).enableMemoryMonitoring();
            else
                ((InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin) monitoringService).disableMemoryMonitoring();
        } catch (Throwable t) {
            if (System.getProperty("frcoldfusionplugindebug") != null)
                t.printStackTrace();
        }
    }
}
