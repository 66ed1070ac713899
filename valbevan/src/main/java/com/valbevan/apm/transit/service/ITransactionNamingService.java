package com.valbevan.apm.transit.service;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;

/**
 * Names transactions, for example after the framework route that served them.
 */
public interface ITransactionNamingService {

	/**
	 * Names the current transaction.
	 */
	void setTransactionName(String transactionName, TransactionName.Source source) throws IllegalStateException;

	/**
	 * Names the given transaction instead of the current one, and declares
	 * IllegalArgumentException rather than IllegalStateException.
	 */
	void setTransactionName(BaseTransaction transaction, String transactionName, TransactionName.Source source)
			throws IllegalArgumentException;

	/**
	 * BaseTransaction calls getDefaultTransactionName with itself during start, before the gates
	 * run.
	 */
	void setTransactionName(BaseTransaction transaction, TransactionName transactionName)
			throws IllegalArgumentException;

	/**
	 * @return the name the transaction starts with
	 */
	TransactionName getDefaultTransactionName(BaseTransaction transaction);

	boolean isAutoNamingEnabled();
}
