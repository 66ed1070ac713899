package com.valbevan.apm.transit.txn;

/**
 * A transaction that tracks itself ({@link #isTracked()} is true).
 */
public class TrackedTransaction extends BaseTransaction {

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
