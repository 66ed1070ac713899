package com.valbevan.apm.transit.factory;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;

/**
 * Takes the heap snapshots at the start and end of a transaction.
 */
public final class MemorySnapshotFactory {

	private MemorySnapshotFactory() {
	}

	/**
	 * @return the heap as it is now; never null
	 */
	public static MemorySnapshot createMemorySnapshot(BaseTransaction txn) {
		// The transaction is not used; each call takes a new snapshot of the heap.
		return new MemorySnapshot();
	}
}
