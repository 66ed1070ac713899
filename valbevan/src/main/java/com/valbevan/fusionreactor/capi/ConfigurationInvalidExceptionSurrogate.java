package com.valbevan.fusionreactor.capi;

/**
 * A configuration change was refused as invalid.
 */
public class ConfigurationInvalidExceptionSurrogate extends Exception {

    /**
     * Checked, so callers that change the configuration must handle a refusal.
     */
    public ConfigurationInvalidExceptionSurrogate(String message) {
        super(message);
    }
}
