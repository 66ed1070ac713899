package com.valbevan.fusionreactor.osgi.pluginservice;

import com.valbevan.fusionreactor.plugin.IPlugin;

/**
 * The service through which a bundle offers its plug-in to the platform.
 */
public interface IPluginService {

    IPlugin getPlugin();
}
