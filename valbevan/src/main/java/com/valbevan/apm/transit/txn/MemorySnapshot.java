package com.valbevan.apm.transit.txn;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * The heap at one moment, in bytes, or the difference between two such moments.
 */
public class MemorySnapshot {

	private final long free;

	private final long max;

	private final long used;

	private final long total;

	private final long usedPercent;

	/**
	 * Reads the heap now from the JVM's memory bean. Total is the committed heap; the used percentage
	 * is of the maximum, or of the total when the heap has no maximum.
	 */
	public MemorySnapshot() {
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		this.used = heap.getUsed();
		this.total = heap.getCommitted();
		this.max = heap.getMax();
		this.free = total - used;
		// The bean gives -1 as the maximum when the heap has none, so the committed size stands
		// in.
		long limit = max > 0 ? max : total;
		// Whole percent, rounded down: 300 MB used of 1024 MB gives 29. A zero limit gives 0
		// instead of dividing by zero.
		this.usedPercent = limit > 0 ? used * 100 / limit : 0;
	}

	private MemorySnapshot(long free, long max, long used, long total, long usedPercent) {
		this.free = free;
		this.max = max;
		this.used = used;
		this.total = total;
		this.usedPercent = usedPercent;
	}

	/**
	 * @param start
	 *            the earlier snapshot, or null when none was taken
	 * @return this snapshot less the start, field by field; all zero when there is no start
	 */
	public MemorySnapshot delta(MemorySnapshot start) {
		if (start == null) {
			return new MemorySnapshot(0, 0, 0, 0, 0);
		}
		// Differences may be negative, as when the heap shrank between the two snapshots.
		return new MemorySnapshot(free - start.free, max - start.max, used - start.used, total - start.total,
				usedPercent - start.usedPercent);
	}

	public long getFree() {
		return free;
	}

	public long getMax() {
		return max;
	}

	public long getUsed() {
		return used;
	}

	public long getTotal() {
		return total;
	}

	public long getUsedPercent() {
		return usedPercent;
	}
}
