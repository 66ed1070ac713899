package com.valbevan.apm.guard.api.shared;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This allows at most one acquire per inhibitPeriod milliseconds, measured from the last acquire.
 * A period of -1 means always inhibited.
 */
public class TimePeriodExecutionInhibitor
{
	/**
	 * Starts with no recorded execution.
	 */
	public TimePeriodExecutionInhibitor(final long inhibitPeriod)
	{
		// A last execution of 0 means the first acquire succeeds whenever the clock is past
		// inhibitPeriod after the epoch.
		this(inhibitPeriod, new AtomicLong(0));
	}


	/**
	 * Use this to load in an existing execution time
	 * from prior executions.
	 */
	public TimePeriodExecutionInhibitor(final long inhibitPeriod, final AtomicLong lastExecutionRecorder)
	{
		this.inhibitPeriod = inhibitPeriod;
    	this.lastExecution = lastExecutionRecorder;
	}


	/**
	 * Get whether the execution is inhibited or not.
	 *
	 * @return true if inhibited.
	 */
	public boolean isInhibited()
	{
		if (this.inhibitPeriod == -1) { return true; } // always inhibited

		return System.currentTimeMillis() < this.nextAllowedExecutionMillis();
	}


	/**
	 * Try to acquire an execute. If the current system time is beyond the last time executed
	 * plus the inhibit period we mark as this time executed and return true. Otherwise false.
	 */
	public boolean tryAcquire()
	{
		if (this.inhibitPeriod == -1) { return false; } // always inhibited

		final long now = System.currentTimeMillis();
		final long lastAcquiredTime = this.lastExecution.get();
		if (now < lastAcquiredTime + this.inhibitPeriod) { return false; }
		// Only one of the callers racing on the same last time wins the compare-and-set; the
		// others get false instead of retrying.
		return this.lastExecution.compareAndSet(lastAcquiredTime, now);
	}


	/**
	 * Get the date when the reporter will become uninhibited.
	 */
	public Date inhibitUntil()
	{
		// For example, a last execution of 1000 with a period of 500 gives 1500. With period -1
		// this returns one millisecond before the last execution.
		return new Date(nextAllowedExecutionMillis());
	}


	private long nextAllowedExecutionMillis()
	{
		return this.lastExecution.get() + this.inhibitPeriod;
	}


	// ------------------------------------------------------------------------------------------------------------------
	// PRIVATE Members.
	// ------------------------------------------------------------------------------------------------------------------

	private final long inhibitPeriod;

	/**
	 * The time of last execution
	 */
	private final AtomicLong lastExecution;
}
