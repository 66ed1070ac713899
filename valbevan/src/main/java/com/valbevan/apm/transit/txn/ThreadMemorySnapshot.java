package com.valbevan.apm.transit.txn;

import java.lang.management.ManagementFactory;

/**
 * The bytes one thread has allocated up to one moment, or the difference between two such moments.
 * -1 means unknown.
 */
public class ThreadMemorySnapshot {

	/**
	 * Null where the thread bean lacks the com.sun.management extension; isSupported is then false
	 * and every snapshot holds -1.
	 */
	private static final com.sun.management.ThreadMXBean THREADS = ManagementFactory
			.getThreadMXBean() instanceof com.sun.management.ThreadMXBean
					? (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean()
					: null;

	private final long allocatedBytes;

	/**
	 * Reads the thread's allocated bytes from the JVM's thread bean; -1 when it does not count them
	 * or the thread has ended.
	 */
	public ThreadMemorySnapshot(Thread thread) {
		// The count runs from the thread's start, so only the delta of two snapshots of one thread
		// measures a span.
		this(isSupported() ? THREADS.getThreadAllocatedBytes(thread.getId()) : -1L);
	}

	private ThreadMemorySnapshot(long allocatedBytes) {
		this.allocatedBytes = allocatedBytes;
	}

	/**
	 * @return true when this JVM counts the bytes each thread allocates
	 */
	public static boolean isSupported() {
		return THREADS != null && THREADS.isThreadAllocatedMemorySupported() && THREADS.isThreadAllocatedMemoryEnabled();
	}

	/**
	 * @return the bytes allocated since the start snapshot; -1 when either value is unknown
	 */
	public ThreadMemorySnapshot delta(ThreadMemorySnapshot start) {
		// One unknown side makes the difference meaningless, so -1 carries through rather than,
		// say, 500 - (-1) = 501.
		if (start == null || start.allocatedBytes < 0 || allocatedBytes < 0) {
			return new ThreadMemorySnapshot(-1L);
		}
		return new ThreadMemorySnapshot(allocatedBytes - start.allocatedBytes);
	}

	public long getAllocatedBytes() {
		return allocatedBytes;
	}
}
