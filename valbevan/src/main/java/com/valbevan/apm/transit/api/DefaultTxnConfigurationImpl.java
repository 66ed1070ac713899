package com.valbevan.apm.transit.api;

/**
 * The configuration used when the transit offers none of its own.
 */
public class DefaultTxnConfigurationImpl implements ITxnConfiguration {
}
