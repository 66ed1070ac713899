package com.valbevan.apm.transit.api;

/**
 * The life cycle of a transaction: created, running, then one of the final states.
 */
public enum ETransactionStatus {
	/** Created, not yet admitted by the gate. */
	NASCENT(false),
	/** Running. */
	OPEN(false),
	/** Closed normally. */
	FINISHED(true),
	/** Closed because its parent closed while it was still active. */
	CASCADE_FORCED_FINISHED(true),
	/** Refused by the gate. */
	REJECTED(true),
	/** Stopped on request. */
	KILLED(true),
	/** Asked to stop, without being interrupted. */
	SOFT_KILLED(true);

	/**
	 * Only NASCENT and OPEN carry false; every other status reports itself finished.
	 */
	private final boolean finished;

	ETransactionStatus(boolean finished) {
		this.finished = finished;
	}

	/**
	 * @return true for the final states; close() keeps such a status instead of replacing it with
	 *         FINISHED
	 */
	public boolean isFinished() {
		return finished;
	}
}
