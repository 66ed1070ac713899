package com.valbevan.fusionreactor.osgi.fwh;

/**
 * Told when the agent's license changes; either argument may be null.
 */
public interface IFrameworkLicenseCallback {

    void licenseChanged(License oldLicense, License newLicense);
}
