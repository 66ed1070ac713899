package com.valbevan.fusionreactor.stubs.cloud;

import com.valbevan.fusionreactor.capi.license.ISessionProvider;

/**
 * STAND-IN for the vendor's cloud sign-in, which cannot be had here: there is never a session, so
 * the session and client ids are null.
 */
public class NoSessionProvider implements ISessionProvider {

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public String getClientId() {
        return null;
    }
}
