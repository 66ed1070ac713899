package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.gate.GateException;

/**
 * A transaction that tracks itself ({@link #isTracked()} is true).
 */
public class TrackedTransaction extends BaseTransaction {

	/**
	 * Starts the transaction through the transit's gate.
	 */
	public TrackedTransaction(String flavour) throws GateException {
		// Starts at once through the gate, which may refuse with a GateException, so a refused
		// start yields no object.
		super(flavour, ETxnType.TRACKED);
	}

	/**
	 * @param autostart
	 *            false to leave the transaction unstarted
	 * @param dummy
	 *            only selects this overload, whose start bypasses the gate
	 */
	public TrackedTransaction(String flavour, boolean autostart, boolean dummy) {
		super(flavour, autostart, dummy, ETxnType.TRACKED);
	}
}
