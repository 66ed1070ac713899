package com.valbevan.fusionreactor.plugin;

import java.util.List;
import java.util.Map;

/**
 * A plug-in hosted by the agent's plug-in platform.
 */
public interface IPlugin {

    void init(IPluginPlatform pluginPlatform);

    boolean isConfigurable();

    /**
     * The elements of the plug-in's configuration page, or null when it has none.
     */
    List getUxPluginConfigurationElements();

    /**
     * Applies the given settings; returns the problems found, or null.
     */
    List configure(Map settings);
}
