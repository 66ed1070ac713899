package com.valbevan.apm.transit.txn;

/**
 * A transaction that a span is made from: it can be kept inactive, so that transactions opened
 * after it do not nest under it, and it always starts without the gate.
 */
public class TracingTransaction extends BaseTransaction {

	/**
	 * Creates and starts the transaction.
	 *
	 * @param tracked
	 *            true when the transaction tracks itself
	 * @param setActive
	 *            false to keep later transactions from nesting under it
	 */
	public TracingTransaction(String flavour, String subFlavour, boolean tracked, boolean setActive) {
		this(flavour, subFlavour, true, tracked, setActive);
	}

	/**
	 * @param autostart
	 *            false to leave the transaction unstarted, as for a synthetic one whose times are set
	 *            afterwards
	 */
	public TracingTransaction(String flavour, String subFlavour, boolean autostart, boolean tracked,
			boolean setActive) {
		// Autostart is false for the base; the start, if any, is left to this constructor.
		super(flavour, false, true, tracked ? ETxnType.TRACKED : ETxnType.UNTRACKED, setActive);
		// The sub-flavour is set before the start, so the transit sees it when the transaction opens.
		setSubFlavour(subFlavour);
		if (autostart) {
			// This start needs no gate, so it throws no GateException and neither constructor
			// declares one.
			startBypassGate();
		}
	}
}
