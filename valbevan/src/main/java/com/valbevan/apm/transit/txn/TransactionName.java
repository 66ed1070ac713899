package com.valbevan.apm.transit.txn;

/**
 * The name of a transaction (for example the route that served a request), and where it came from.
 */
public class TransactionName {

	/**
	 * Where a name came from. The agent's bridge passes these as strings, so the constant names
	 * are part of the contract.
	 */
	public enum Source {
		/** The naming service's default. */
		DEFAULT,
		/** A web framework's route. */
		FRAMEWORK,
		/** A method annotated with OpenTelemetry's WithSpan. */
		WITHSPANANNOTATION,
		/** An application, through the application API. */
		API
	}

	private final String name;

	/**
	 * Never null from the no-argument constructor; the two-argument one keeps whatever it is
	 * given.
	 */
	private final Source source;

	/**
	 * A default name with no text.
	 */
	public TransactionName() {
		// The name is then null, and so is toString(); callers printing or joining names must
		// allow for it.
		this(null, Source.DEFAULT);
	}

	public TransactionName(String name, Source source) {
		this.name = name;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public Source getSource() {
		return source;
	}

	@Override
	public String toString() {
		return name;
	}
}
