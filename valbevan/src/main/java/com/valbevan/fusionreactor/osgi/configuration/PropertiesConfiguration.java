package com.valbevan.fusionreactor.osgi.configuration;

import java.util.Map;
import java.util.Properties;

/**
 * The agent's configuration, backed by the properties it was started with. A value that is
 * missing or does not parse gives the caller's default.
 */
public class PropertiesConfiguration implements IConfiguration {

    private final Properties properties;

    public PropertiesConfiguration(Properties properties) {
        this.properties = properties;
    }

    @Override
    public boolean getBooleanValueOrDefault(String key, boolean v) {
        String value = properties.getProperty(key);
        return value == null ? v : Boolean.parseBoolean(value.trim());
    }

    @Override
    public String getStringValueOrDefault(String key, String def) {
        return properties.getProperty(key, def);
    }

    @Override
    public String getEncodedValue(String key) {
        return properties.getProperty(key);
    }

    @Override
    public long getLongValueOrDefault(String key, long defaultValue) {
        try {
            return Long.parseLong(properties.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public int getIntValueOrDefault(String key, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public float getFloatValueOrDefault(String key, float defaultValue) {
        try {
            return Float.parseFloat(properties.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean setValue(String key, String value) {
        if (key == null || value == null) {
            return false;
        }
        properties.setProperty(key, value);
        return true;
    }

    @Override
    public boolean applyChanges(Map<String, String> changes) {
        changes.forEach(this::setValue);
        return true;
    }
}
