package com.valbevan.apm.transit.api;

/**
 * The configuration a transaction runs under, taken from the transit when the transaction is created.
 */
public interface ITxnConfiguration {
}
