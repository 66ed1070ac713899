package com.valbevan.fusionreactor.capi.license;

/**
 * Told when the cloud sign-in gives a new session.
 */
public interface ISessionListener {

    /**
     * Both ids come from the same new session.
     */
    void newSessionReceived(String newSessionId, String newClientId);
}
