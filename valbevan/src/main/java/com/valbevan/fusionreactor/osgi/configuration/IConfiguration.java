package com.valbevan.fusionreactor.osgi.configuration;

import java.util.Map;

public interface IConfiguration {

  public boolean getBooleanValueOrDefault(String key, boolean v);

  /**
   * Returns def when the key has no value.
   */
  public String getStringValueOrDefault(String key, String def);

  /*
   * Gets the raw encoded value of the String.
   */
  public String getEncodedValue(String key);

  public long getLongValueOrDefault(String key, long defaultValue);

  public int getIntValueOrDefault(String key, int defaultValue);

  public float getFloatValueOrDefault(String key, float defaultValue);

  /*
   * If the key has a value it will be overridden with the passed value. Returns false if the setting was not successful.
   */
  public boolean setValue(String key, String value);

  /**
   * Applies runtime configuration changes. Not supported by default.
   * 
   * @param changes
   *          a map of key value string pairs representing configuration elements to change.
   * @return true if the apply was a success; false otherwise
   */
  public default boolean applyChanges(Map<String, String> changes) {
    return false;
  }
}
