package com.valbevan.fusionreactor.capi.license;

/**
 * The session with the cloud service.
 */
public interface ISessionProvider {

    /**
     * @return the current session id, or null with no session
     */
    String getSessionId();

    /**
     * @return the client id the cloud gave this agent, or null
     */
    String getClientId();
}
