package com.valbevan.apm.transit.txn;

/**
 * A transaction's flavour together with its sub-flavour.
 */
public class CompleteTransactionFlavor {

	private final String flavor;

	/**
	 * Volatile because the sub-flavour can change after construction and be read on another
	 * thread.
	 */
	private volatile String subFlavor;

	public CompleteTransactionFlavor(String flavor, String subFlavor) {
		this.flavor = flavor;
		this.subFlavor = subFlavor;
	}

	public String getFlavor() {
		return flavor;
	}

	public String getSubFlavor() {
		return subFlavor;
	}

	public void setSubFlavor(String subFlavor) {
		this.subFlavor = subFlavor;
	}
}
