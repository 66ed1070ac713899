/*
 * Exposes a license's key, type, state, last check and lease expiry times, and flags for cloud,
 * hosting, licensed and manual activation.
 */
package com.valbevan.fusionreactor.capi.license;

public interface ILicense {

    String getLicenseKey();

    LicenseType getType();

    LicenseState getState();

    long getLastChecked();

    boolean isCloud();

    boolean isShippingOtelData();

    boolean isManualActivation();

    String getLicenseName();

    boolean isLicensed();

    long getLeaseExpiry();

    boolean isHosting();
}
