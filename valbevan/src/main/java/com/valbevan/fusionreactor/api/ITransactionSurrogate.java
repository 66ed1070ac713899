/*
 * Accessors for one transaction: names and flavor, several ids, and start, end and duration as
 * plain longs and as Nanos variants. It also exposes a property map, thread, status, error state
 * and throwable, and trace and span ids with sampling. The master, parent, deepest-active-child
 * and direct-children links let a caller walk the transaction tree from any node. FRAPI returns
 * arrays of this type for running and recent transactions.
 */
package com.valbevan.fusionreactor.api;

import java.util.Map;

public interface ITransactionSurrogate {
	public abstract String getDescription();

	public abstract String getSecureDescription();

	public abstract String getApplicationName();

	public abstract String getTransactionName();

	public abstract String getFlavor();

	public abstract String getSubFlavor();

	public abstract String getFullTransactionId();

	public abstract long getTransactionId();

	public abstract long getPerFlavorTransactionId();

	public abstract long getStartTime();

	public abstract long getStartTimeNanos();

	public abstract long getEndTime();

	public abstract long getEndTimeNanos();

	public abstract long getDuration();

	public abstract long getDurationNanos();

	public abstract Map<String, Object> getProperties();

	public abstract ITransactionSurrogate getMasterTransaction();

	public abstract ITransactionSurrogate getParentTransaction();

	public abstract ITransactionSurrogate getDeepestActiveChild();

	public abstract ITransactionSurrogate[] getDirectChildren();

	public abstract boolean hasChildren();

	public abstract boolean isMasterTransaction();

	public abstract String getStatus();

	public abstract long getThreadId();

	public abstract String getThreadName();

	public abstract boolean isFinished();

	public abstract boolean isInError();

	public abstract Throwable getTrappedThrowable();

	public abstract String getTraceId();

	public abstract String getSpanId();

	public abstract String getSampledState();

	public abstract boolean isSampled();
}
