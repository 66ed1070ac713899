package com.valbevan.apm.transit.api;

/**
 * Whether a transaction was picked for tracing.
 */
public enum ETransactionSampledState {
	/**
	 * UNSAMPLED is declared first, so its ordinal is 0 and SAMPLED has ordinal 1.
	 */
	UNSAMPLED, SAMPLED
}
