package com.valbevan.apm.transit.api;

public interface IGlobalPropertyKeys
{
	/**
	 * Key for associating a flavour name with a specific transaction.
	 */
	String PK_TXN_FLAVOR = "__transit_txn_flavor";

	/** The prefix used for components of the GuardRule summary path */
	String METRO_AUTOTXN_TRACKER_PREFIX = "/transit/txntracker/";

	/** The prefix used for components of the GuardRule summary path */
	String METRO_GLOBAL_TRACKER_PREFIX = "/transit/global/";
	/** The topic we publish flavors on */
	String TOPIC = "newFlavour";
	/** The topic value we send as the TOPIC property */
	String FLAVOUR = "flavour";

	/** The key used on the Lucee stack trace structure for the error context */
	String LUCEE_ERROR_CTX_KEY = "LuceeStackTraceContext";

	/** Key for the service filter */
	String PK_SVC_FILTER = "__transit_service_filter";
}
