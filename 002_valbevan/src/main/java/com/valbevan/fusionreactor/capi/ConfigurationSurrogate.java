package com.valbevan.fusionreactor.capi;

/**
 * The running configuration as handed to applications; see {@code FRAPI#getRunningConfiguration()}.
 */
public class ConfigurationSurrogate {
}
