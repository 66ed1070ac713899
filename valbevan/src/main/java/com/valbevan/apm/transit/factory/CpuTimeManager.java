package com.valbevan.apm.transit.factory;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Says whether the CPU time of a transaction's thread can be read.
 */
public final class CpuTimeManager {

	/**
	 * Fetched once, because the platform thread bean is the same object for the life of the JVM.
	 */
	private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

	private CpuTimeManager() {
	}

	/**
	 * @return true when the JVM measures the CPU time of any thread and the measurement is switched on
	 */
	public static boolean canTrackTime(BaseTransaction txn) {
		// The transaction is not consulted, so every transaction gets the same answer until CPU
		// time measurement is switched on or off.
		return THREADS.isThreadCpuTimeSupported() && THREADS.isThreadCpuTimeEnabled();
	}
}
