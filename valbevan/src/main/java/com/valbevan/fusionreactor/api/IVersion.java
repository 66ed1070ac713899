package com.valbevan.fusionreactor.api;

/**
 * The version of the running agent.
 */
public interface IVersion {

    /**
     * Implementation version of the agent.
     */
    String getVersion();

    /**
     * Build identifier, kept separate from the version.
     */
    String getBuildString();
}
