package com.valbevan.apm.transit.txn;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The name of the application a transaction belongs to, and where the name came from.
 */
public class ApplicationName {

	/**
	 * Where a name came from.
	 */
	public enum Source {
		/** The naming service's default; a linked transaction may replace it. */
		DEFAULT,
		/** An application, through the application API. */
		API
	}

	/** Every application name seen on a closed transaction. */
	private static final Set<String> TRACKED = ConcurrentHashMap.newKeySet();

	private final String name;

	/**
	 * Package-private so BaseTransaction._addLink can read it. A DEFAULT source there lets a
	 * linked transaction take over the linking transaction's name.
	 */
	final Source source;

	/**
	 * A default name with no text.
	 */
	public ApplicationName() {
		// Every BaseTransaction starts with this null-named DEFAULT name, so toString may return
		// null.
		this(null, Source.DEFAULT);
	}

	public ApplicationName(String name, Source source) {
		this.name = name;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public Source getSource() {
		return source;
	}

	/**
	 * Records a name as one in use; transactions call this when they close. Null is ignored.
	 */
	public static void trackName(String name) {
		if (name != null) {
			TRACKED.add(name);
		}
	}

	/**
	 * @return the names recorded by {@link #trackName(String)}
	 */
	public static Set<String> getTrackedNames() {
		// A live view that only grows: names tracked later appear in it, and nothing here removes
		// any.
		return Collections.unmodifiableSet(TRACKED);
	}

	@Override
	public String toString() {
		return name;
	}
}
