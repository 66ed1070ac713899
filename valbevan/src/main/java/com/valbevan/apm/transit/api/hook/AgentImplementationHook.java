package com.valbevan.apm.transit.api.hook;

import com.valbevan.apm.transit.api.ITransit;

/**
 * Where transactions find the running transit. The agent installs it at start; until then
 * {@link #getTransit()} returns null and transactions run without one.
 */
public final class AgentImplementationHook {

	/**
	 * Volatile, so a transit set by setTransit is seen by every thread that calls getTransit
	 * afterwards; it starts as null.
	 */
	private static volatile ITransit transit;

	private AgentImplementationHook() {
	}

	public static ITransit getTransit() {
		return transit;
	}

	/**
	 * @param newTransit
	 *            the transit to hand to new transactions, or null to remove it
	 */
	public static void setTransit(ITransit newTransit) {
		transit = newTransit;
	}
}
