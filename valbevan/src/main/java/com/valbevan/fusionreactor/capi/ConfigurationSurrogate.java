package com.valbevan.fusionreactor.capi;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The running configuration as handed to applications; see {@code FRAPI#getRunningConfiguration()}:
 * a copy of the agent's properties as they are when it is made.
 */
public class ConfigurationSurrogate {

    private final Map<String, String> values = new HashMap<>();

    public ConfigurationSurrogate(Properties properties) {
        // stringPropertyNames includes defaults and skips entries whose key or value is not a
        // String.
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
    }

    /**
     * @return each setting's value by name
     */
    public Map<String, String> getValues() {
        // Returns the live map, so a caller's changes are seen by later calls.
        return values;
    }
}
