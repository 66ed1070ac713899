package com.valbevan.fusionreactor.capi.license;

/**
 * The state of the licence.
 */
public enum LicenseState {
    /** The licence was not accepted. */
    INVALID
}
