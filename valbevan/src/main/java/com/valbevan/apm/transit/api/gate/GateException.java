package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.api.ex.TransitException;

/**
 * The gate chain did not admit a transaction.
 */
public class GateException extends TransitException {

	/**
	 * Catching this type covers both gate rejection and gate timeout.
	 */
	public GateException(String message) {
		super(message);
	}
}
