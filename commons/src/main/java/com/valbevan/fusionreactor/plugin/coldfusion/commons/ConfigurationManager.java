/*
 * Keeps the plugin configuration as a Dictionary, merges incoming key/value maps into it, reports
 * which keys changed, and then passes the whole dictionary to an IConfigurationUpdater. putAll
 * copies one dictionary into another, and JVM system properties override the four
 * monitoring-enabled keys. configure needs both a configuration and an updater, but each
 * constructor sets only one of them, so the other must be supplied before configure runs.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ConfigurationManager {
    public static final String KEY_COLDFUSION_LOGS_LOGGING = "log.coldfusionlogs";
    public static final String KEY_COLDFUSION_SERVERMONITOR_LOGGING = "log.coldfusionservermontior";
    public static final String KEY_COLDFUSION_SERVERMONITOR_METRIC_GRAPHS = "metric.activesessioncount";
    public static final String KEY_COLDFUSION_LINE_PERFORMANCE_TRACKING = "performance.linetracking";
    public static final String KEY_COLDFUSION_REQUEST_MONITORING_ENABLED = "monitor.request.enabled";
    public static final String KEY_COLDFUSION_MEMORY_MONITORING_ENABLED = "monitor.memory.enabled";
    public static final String KEY_COLDFUSION_QUERY_MONITORING_ENABLED = "monitor.query.enabled";
    public static final String KEY_COLDFUSION_QUERY_APP_MONITORING_ENABLED = "monitor.query.app.enabled";

    public static final String DEFAULT_COLDFUSION_LOGS_LOGGING = "true";
    public static final String DEFAULT_COLDFUSION_SERVERMONITOR_LOGGING = "true";
    public static final String DEFAULT_COLDFUSION_SERVERMONITOR_METRIC_ACTIVESESSIONCOUNT = "true";
    public static final String DEFAULT_COLDFUSION_LINE_PERFORMANCE_TRACKING = "false";

    private IConfigurationUpdater configUpdater;
    /**
     * Shared by the getter, the setter and configure; configure changes this object in place
     * rather than replacing it.
     */
    private Dictionary           configuration;

    /**
     * The configuration stays null here, so setConfiguration must be called before configure,
     * which writes into it.
     */
    public ConfigurationManager(IConfigurationUpdater updater) {
        this.configUpdater = updater;

    }

    /**
     * No updater is set here, and configure ends by calling the updater.
     */
    public ConfigurationManager(Dictionary dictionary) {
        setConfiguration(dictionary);
    }

    /**
     * Set the current configuration object
     *
     * @param dictionary - The configuration elements.
     */
    public void setConfiguration(Dictionary dictionary) {
        this.configuration = dictionary;
    }

    /**
     * Get the current configuration
     *
     * @return The current configuration elements.
     */
    public Dictionary getConfiguration() {
        return configuration;
    }

    /**
     * Update this configuration with the values in the given map
     *
     * @param incomingValues The values to use to update the configuration
     */
    public Map<String, String> configure(Map incomingValues) {
        // Stays null when every incoming value equals the stored one, including for an empty input
        // map, so callers get null rather than an empty map when nothing changed.
        Map<String, String> changes = null;
        // copy elements to our config
        for (Iterator iterator = incomingValues.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // add to the configation, returns the old object
            String oldValue = (String) configuration.put(key, value);
            // if not the same as old, add it to a map for change events.
            if (value.equals(oldValue) == false) {
                if (changes == null) changes = new HashMap<>();
                changes.put(key, value);
            }
        }
        // Runs even when nothing changed and passes the full dictionary, not only the changes; an
        // IOException is printed and swallowed, so changes is still returned.
        updateConfiguration();
        return changes;
    }

    /**
     * Collects every key into a String array; any key that is not a String fails the cast.
     */
    private String[] getKeys(Dictionary dict) {
        Vector v = new Vector();
        for (Enumeration e = dict.keys(); e.hasMoreElements(); ) {
            v.add((String) e.nextElement());
        }
        return (String[]) v.toArray(new String[v.size()]);
    }

    /**
     * Update the configuration using the {@link #configUpdater}
     */
    private void updateConfiguration() {
        try {
            configUpdater.update(configuration);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null sink becomes a new Hashtable, and a null source returns the sink untouched. Keys in
     * the sink that also appear in the source are overwritten.
     */
    public java.util.Dictionary<String,Object> putAll(java.util.Dictionary<String,Object> source, java.util.Dictionary<String,Object> sink)
    {
        if (sink == null)
            sink = new java.util.Hashtable<String,Object>();
        if (source != null)
        {
            final java.util.Enumeration<String> keys = source.keys();
            while (keys.hasMoreElements())
            {
                final String key = keys.nextElement();
                switch(key)
                {
                    // When the JVM is started with -Dfr.coldfusion.monitor.request.enabled=true,
                    // the sink gets "true" even if the source holds "false"; the source value must
                    // be a String for the cast.
                    case KEY_COLDFUSION_REQUEST_MONITORING_ENABLED:{
                        sink.put(key,System.getProperty("fr.coldfusion.monitor.request.enabled",(String)source.get(key)));
                        break;
                    }
                    case KEY_COLDFUSION_MEMORY_MONITORING_ENABLED:
                    {
                        sink.put(key,System.getProperty("fr.coldfusion.monitor.memory.enabled",(String)source.get(key)));
                        break;
                    }
                    case KEY_COLDFUSION_QUERY_MONITORING_ENABLED:{
                        sink.put(key,System.getProperty("fr.coldfusion.monitor.query.enabled",(String)source.get(key)));
                        break;
                    }
                    case KEY_COLDFUSION_QUERY_APP_MONITORING_ENABLED: {
                        sink.put(key,System.getProperty("fr.coldfusion.monitor.query.app.enabled",(String)source.get(key)));
                        break;
                    }
                    default:
                        // Keys other than the four monitoring ones are copied unchanged, with no
                        // system-property override.
                        sink.put(key,source.get(key));
                }
            }
        }
        return sink;
    }
}
