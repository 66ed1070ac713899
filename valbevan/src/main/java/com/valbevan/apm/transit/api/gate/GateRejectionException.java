package com.valbevan.apm.transit.api.gate;

/**
 * A gate refused the transaction.
 */
public class GateRejectionException extends GateException {

	/**
	 * A subclass of GateException, so catching GateException also catches a refusal.
	 */
	public GateRejectionException(String message) {
		super(message);
	}
}
