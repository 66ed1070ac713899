package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.IOException;

public interface ITransactionClosedListener
{
	/**
	 * Invoked when the transaction has closed
	 */
	void hasClosed(BaseTransaction baseTransaction) throws IOException;


	/**
	 * Determine the priority of this listener. By default all listeners will have a priority 0.
	 */
	default int priority() { return 0; }
}
