package com.valbevan.apm.transit.api.ex;

/**
 * A failure reported by the transit.
 */
public class TransitException extends Exception {

	/**
	 * Carries only a message; there is no constructor that takes a cause.
	 */
	public TransitException(String message) {
		super(message);
	}
}
