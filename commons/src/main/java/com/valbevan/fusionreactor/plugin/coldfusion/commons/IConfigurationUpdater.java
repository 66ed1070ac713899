package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import java.io.IOException;
import java.util.Dictionary;

/**
 * Thie interface is used to defined the standard API for a configuration updating mechanism. Implentations should provide their own logic
 * for store just the values in the configuration object.
 *
 */
public interface IConfigurationUpdater {

    /**
     * Update this configuration with the values in the given map
     *
     * @param configurationElements - The values to use to update the configuration
     */
    public void update(Dictionary configurationElements) throws IOException;

}
