package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.capi.license.LicenseType;

/**
 * An object for sharing information about a license
 */
public class License {

    private final LicenseType type;
    private final boolean isCloud;
    private final boolean isShippingData;
    private final String licenseKey;
    private final LicenseState state;

    /**
     * Construct a new license object
     *
     * @param state the state type
     * @param type the license type
     * @param isCloud is it a cloud license
     * @param isShippingData is it shipping data
     * @param licenseKey the key
     */
    public License(LicenseState state, LicenseType type, boolean isCloud, boolean isShippingData, String licenseKey) {
        if (type == null)
            throw new NullPointerException("type is null");

        if (licenseKey == null)
            throw new NullPointerException("licenseKey is null");

        if (state == null)
            throw new NullPointerException("state is null");

        // All three checks run before any field is set, so a License either holds non-null type,
        // key and state or is never built.
        this.state = state;
        this.type = type;
        this.isCloud = isCloud;
        this.isShippingData = isShippingData;
        this.licenseKey = licenseKey;
    }

    /**
     * Get the key for this license
     * 
     * @return the key
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Get the type of this license
     * 
     * @return the type
     */
    public LicenseType getType() {
        return type;
    }

    /**
     * Is this a cloud license
     * 
     * @return true if this is a cloud license
     */
    public boolean isCloud() {
        return isCloud;
    }

    /**
     * Is the server transmitting data
     * 
     * @return true if the server is shipping data
     */
    public boolean isShippingData() {
        return isShippingData;
    }

    /**
     * Get the state for this license
     * 
     * @return the current state
     */
    public LicenseState getState() {
        return state;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof License) {
            License o = (License) obj;
            // Fields are dereferenced without null checks because the constructor rejects null for
            // each of them.
            return state.equals(o.state) && type.equals(o.type) && licenseKey.equals(o.licenseKey)
                    && isCloud == o.isCloud && isShippingData == o.isShippingData;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Folds the same five fields that equals compares, so equal licenses always hash alike;
        // the null guards never trigger given the constructor checks.
        int hash = 3;
        hash = 23 * hash + (type != null ? type.hashCode() : 0);
        hash = 23 * hash + (isCloud ? 1 : 0);
        hash = 23 * hash + (isShippingData ? 1 : 0);
        hash = 23 * hash + (licenseKey != null ? licenseKey.hashCode() : 0);
        hash = 23 * hash + (state != null ? state.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Fields are joined with ':' in a fixed order, e.g. "License:KEY:type:true:false:state"; a
        // key containing ':' makes the text ambiguous.
        return "License:" + licenseKey + ":" + type + ":" + isCloud + ":" + isShippingData + ":" + state;
    }

}
