/*
 * Builds an HTTP Basic authorization header from a session id and a license key, and caches it so
 * exporters only read a ready string. The constructor and both update methods rebuild the header
 * when an input changes, and getAuthHeader returns the cached value. The header field is volatile,
 * so other threads see the latest header.
 */
package com.valbevan.fusionreactor.sdk;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.toolkit.Base64Coder;

import java.util.Objects;

/**
 * Manages auth header computation and format. Minimizes required computation of auth header by exporters.
 */
public class AuthManager {

    private String sessionId;
    private String licenseKey;
    private volatile String authHeader;

    public AuthManager(ILicense license, ISessionProvider session) {
        // Null inputs become empty strings here, so the first header never holds the text "null"
        // from string concatenation.
        this.sessionId = session.getSessionId() == null ? "" : session.getSessionId();
        this.licenseKey = license.getLicenseKey() == null ? "" : license.getLicenseKey();
        authHeader = createAuthHeader(sessionId, licenseKey);
    }

    public void updateSessionId(String newSessionId) {
        // Equal values return early and skip re-encoding; Objects.equals also handles a null
        // argument.
        if (Objects.equals(newSessionId, sessionId)) {
            return;
        }
        sessionId = newSessionId;
        authHeader = createAuthHeader(sessionId, licenseKey);
    }

    public void updateLicenseKey(String newLicenseKey) {
        if (Objects.equals(newLicenseKey, licenseKey)) {
            return;
        }
        licenseKey = newLicenseKey;
        authHeader = createAuthHeader(sessionId, licenseKey);
    }

    private static String createAuthHeader(String sessionId, String licenseKey) {
        // For session "abc" and key "k1", the text "abc:k1" is Base64-encoded and then prefixed
        // with "Basic ".
        return "Basic " + Base64Coder.encodeString(sessionId + ":" + licenseKey);
    }

    public String getAuthHeader() {
        return authHeader;
    }
}
