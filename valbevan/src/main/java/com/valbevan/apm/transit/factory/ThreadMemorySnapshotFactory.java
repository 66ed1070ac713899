package com.valbevan.apm.transit.factory;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;

/**
 * Takes the snapshots of the bytes a thread has allocated at the start and end of a transaction.
 */
public final class ThreadMemorySnapshotFactory {

	private ThreadMemorySnapshotFactory() {
	}

	/**
	 * @return the snapshot, or null when this JVM does not count allocations per thread (then for
	 *         every call, so the end snapshot exists whenever the start one does)
	 */
	public static ThreadMemorySnapshot createThreadMemorySnapshot(BaseTransaction txn, Thread thread) {
		// Support is checked on each call. The transaction is not used, so only the thread passed
		// in decides what is measured.
		return ThreadMemorySnapshot.isSupported() ? new ThreadMemorySnapshot(thread) : null;
	}
}
