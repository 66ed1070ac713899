package com.valbevan.apm.transit.api.gate;

/**
 * A gate did not admit the transaction in time.
 */
public class GateTimeoutException extends GateException {

	/**
	 * A subclass of GateException, so catching GateException also catches a timeout.
	 */
	public GateTimeoutException(String message) {
		super(message);
	}
}
