package com.valbevan.apm.transit.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A named bag of data that a plug-in attaches to a transaction (for example a profiler's ids). The
 * transaction keys it by {@link #getId()} and freezes it when it closes, after which the payload can
 * only be read.
 */
public class Context {

	private final String id;

	/**
	 * Volatile, so a thread that reads the payload after freeze gets the read-only view.
	 */
	private volatile Map<String, Object> payload = new HashMap<String, Object>();

	/**
	 * @param id
	 *            the key under which the transaction keeps this context, usually the class name
	 */
	public Context(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the payload; read-only once the context has been frozen
	 */
	public Map<String, Object> getPayload() {
		// Before freeze, callers write straight into the backing HashMap.
		return payload;
	}

	/**
	 * Makes the payload read-only; the transaction calls this when it closes.
	 */
	public void freeze() {
		// The view wraps the same map, so entries already written stay visible. A second freeze
		// wraps the view again.
		payload = Collections.unmodifiableMap(payload);
	}
}
