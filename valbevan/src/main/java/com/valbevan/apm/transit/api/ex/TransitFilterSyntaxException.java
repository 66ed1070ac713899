package com.valbevan.apm.transit.api.ex;

/**
 * A property filter given to the transit could not be parsed.
 */
public class TransitFilterSyntaxException extends TransitException {

	/**
	 * Checked, so a handler that catches TransitException catches this too.
	 */
	public TransitFilterSyntaxException(String message) {
		super(message);
	}
}
