package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Told of each status change of a transaction before it happens.
 */
public interface ITransactionLifecycleListener {

	/**
	 * @return true to be removed from the listeners
	 */
	boolean lifecycleStateWillChange(BaseTransaction txn, ETransactionStatus oldStatus, ETransactionStatus newStatus);
}
