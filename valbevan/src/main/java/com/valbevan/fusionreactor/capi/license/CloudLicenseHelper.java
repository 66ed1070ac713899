/*
 * Holds a Basic authorization header built from a session id and a license key, and rebuilds it
 * whenever either value changes. The constructor turns a null session id or key into an empty
 * string. Each update returns early when the new value equals the current one. The client id is
 * kept alongside but plays no part in the header.
 */
package com.valbevan.fusionreactor.capi.license;

import com.valbevan.fusionreactor.toolkit.Base64Coder;

import java.util.Objects;

public class CloudLicenseHelper {

    private String sessionId;
    private String licenseKey;
    private volatile String clientId;
    /**
     * Volatile, so getAuthHeader on another thread sees the most recently rebuilt header.
     */
    private volatile String authHeader;

    public CloudLicenseHelper(ILicense license, ISessionProvider sessionProvider) {
        this.sessionId = sessionProvider.getSessionId() == null ? "" : sessionProvider.getSessionId();
        this.licenseKey = license.getLicenseKey() == null ? "" : license.getLicenseKey();

        this.clientId = sessionProvider.getClientId();
        this.authHeader = createAuthHeader(this.sessionId, this.licenseKey);
    }

    public void updateSessionId(final String sessionId) {
        if(Objects.equals(sessionId, this.sessionId))
            return;
        this.sessionId = sessionId;
        authHeader = createAuthHeader(sessionId, this.licenseKey);
    }

    public void updateLicenseKey(final String licenseKey) {
        if(Objects.equals(licenseKey, this.licenseKey))
            return;
        this.licenseKey = licenseKey;
        authHeader = createAuthHeader(this.sessionId, licenseKey);
    }

    /**
     * Returns true only when the stored client id actually changed, so callers can react just to
     * real changes.
     */
    public boolean updateClientId(final String clientId) {
        if(Objects.equals(clientId, this.clientId))
            return false;
        this.clientId = clientId;
        return true;
    }

    private static String createAuthHeader(String sessionId, String licenseKey) {
        // Example: session "s1" and key "k1" give "Basic " followed by the encoded form of
        // "s1:k1"; string concatenation turns a null part into the text "null".
        return "Basic " + Base64Coder.encodeString(sessionId + ":" + licenseKey);
    }

    public String getAuthHeader() {
        return this.authHeader;
    }

}
