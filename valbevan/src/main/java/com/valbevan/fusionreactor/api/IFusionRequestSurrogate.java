/*
 * Extends the transaction view with reads specific to a request: its URL, query string, method, IP
 * address and status code, plus timings and thread CPU time. It also exposes JDBC totals and the
 * running statement, session identifiers, kill and crash-protection state, and byte counts such as
 * getTtfb and getTtlb. FRAPI's request arrays return this type, so the same objects can also be
 * read through ITransactionSurrogate. Every member is a read that takes no arguments.
 */
package com.valbevan.fusionreactor.api;

import java.net.URL;

public interface IFusionRequestSurrogate extends ITransactionSurrogate {
	/**
	 * getFusionRequestId and getRequestId are separate long members, and the interface does not
	 * tie them together.
	 */
	public abstract long getFusionRequestId();

	public abstract URL getRequestUrl();

	public abstract long getStartTimeMillis();

	public abstract long getRuntime();

	public abstract String getThread();

	public abstract String getIpAddress();

	public abstract String getMethod();

	public abstract String jdbcGetRunningStatement();

	public abstract String jdbcGetRunningStatementDatasource();

	public abstract long jdbcGetRunningStatementStartTimeMillis();

	public abstract boolean getOutputCompressorState();

	public abstract String getCfid();

	public abstract String getCftoken();

	public abstract String getJavaSessionId();

	public abstract boolean wasQueued();

	public abstract long getTimeOfDeath();

	public abstract boolean isImmortal();

	public abstract long getRequestId();

	public abstract String getRequestStatus();

	public abstract String getCrashProtection();

	public abstract int getCrashProtectionStatus();

	public abstract long getExecutionTime();

	public abstract String getQueryString();

	public abstract int getStatusCode();

	public abstract long getThreadCpuTime();

	public abstract long jdbcTotalQueryCount();

	public abstract long jdbcTotalTime();

	public abstract long jdbcTotalExecutionTime();

	public abstract long jdbcTotalRows();

	public abstract long getBytes();

	public abstract long getTtfb();

	public abstract long getTtlb();

	public abstract long getTimeOpened();

	public abstract long getTimeClosed();
}
