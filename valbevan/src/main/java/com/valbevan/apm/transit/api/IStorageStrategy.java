package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Decides whether a finished child or linked transaction is kept on its master or leading link.
 */
public interface IStorageStrategy {

	/**
	 * @return the id under which the transit finds this strategy again
	 */
	String getId();

	/**
	 * @param isLink
	 *            true when the transaction is a link rather than a child
	 * @return true to keep the transaction
	 */
	boolean shouldStore(BaseTransaction txn, boolean isLink);
}
