package com.valbevan.fusionreactor.plugin;

/**
 * The platform that hosts plug-ins and hands itself to {@link IPlugin#init}.
 */
public interface IPluginPlatform {
}
