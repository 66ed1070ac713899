package com.valbevan.fusionreactor.capi.license;

/**
 * The kind of licence.
 */
public enum LicenseType {
    /** No licence is held. */
    NONE
}
