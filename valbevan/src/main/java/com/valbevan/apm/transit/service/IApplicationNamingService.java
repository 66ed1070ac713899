package com.valbevan.apm.transit.service;

import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Names the application that transactions belong to.
 */
public interface IApplicationNamingService {

	/**
	 * Names the application of the current transaction.
	 */
	void setApplicationName(String applicationName, ApplicationName.Source source) throws IllegalStateException;

	/**
	 * Names the given transaction instead of the current one. These overloads declare
	 * IllegalArgumentException where the current-transaction form declares IllegalStateException.
	 */
	void setApplicationName(BaseTransaction transaction, String applicationName, ApplicationName.Source source)
			throws IllegalArgumentException;

	void setApplicationName(BaseTransaction transaction, ApplicationName applicationName) throws IllegalArgumentException;

	/**
	 * Like setApplicationName, for a name that may already have been set.
	 */
	void updateApplicationName(String applicationName, ApplicationName.Source source) throws IllegalStateException;

	/**
	 * Explicit-transaction form of the update, with the same exception split as the set overloads.
	 */
	void updateApplicationName(BaseTransaction transaction, String applicationName, ApplicationName.Source source)
			throws IllegalArgumentException;

	void updateApplicationName(BaseTransaction transaction, ApplicationName applicationName)
			throws IllegalArgumentException;

	/**
	 * @return the name a new transaction starts with
	 */
	ApplicationName getDefaultApplicationName();

	boolean isAutoNamingEnabled();
}
