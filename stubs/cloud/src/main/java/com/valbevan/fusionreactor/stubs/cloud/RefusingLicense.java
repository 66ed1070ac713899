package com.valbevan.fusionreactor.stubs.cloud;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.capi.license.LicenseType;

/**
 * STAND-IN for the vendor's licence server, which cannot be had here: it always refuses. There is
 * no key, the licence is invalid, and nothing may be shipped under it.
 */
public class RefusingLicense implements ILicense {

    @Override
    public String getLicenseKey() {
        return "";
    }

    @Override
    public LicenseType getType() {
        return LicenseType.NONE;
    }

    @Override
    public LicenseState getState() {
        return LicenseState.INVALID;
    }

    @Override
    public long getLastChecked() {
        return 0;
    }

    @Override
    public boolean isCloud() {
        return false;
    }

    @Override
    public boolean isShippingOtelData() {
        return false;
    }

    @Override
    public boolean isManualActivation() {
        return false;
    }

    @Override
    public String getLicenseName() {
        return null;
    }

    @Override
    public boolean isLicensed() {
        return false;
    }

    @Override
    public long getLeaseExpiry() {
        return 0;
    }

    @Override
    public boolean isHosting() {
        return false;
    }
}
