package java.management.fusionreactor;

import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.util.Properties;

/**
 * Creates and finds transactions for instrumented code; set on Management by the agent.
 */
public interface ITransactionFactory {
	/**
	 * Management.startSpan calls this with "SpanAnnotation", "WithSpan", tracked false and
	 * setActive true.
	 */
	public ITransaction createTracingTransaction(String flavour, String subFlavour, boolean tracked, boolean setActive);

	/**
	 * The times are given, not measured; closeAndRespectSyntheticTimings keeps them when the
	 * transaction closes.
	 */
	public ITransaction createSyntheticTracingTransaction(String flavour, String subFlavour, boolean setActive, long startTime, long endTime);

	/**
	 * Same as above, with start and end nanos added for finer timing.
	 */
	public ITransaction createSyntheticTracingTransaction(String flavour, String subFlavour, boolean setActive, long startTime, long endTime, long startNanos, long endNanos);

	/**
	 * @return the active transaction, or null when none is active.
	 */
	public ITransaction currentTransaction();

	/**
	 * @return the agent transaction wrapped, or null when it is not one.
	 */
	public ITransaction wrapTransaction(Object transaction);

	/**
	 * @return the tracking side of a connection a JDBC driver opened for url, or null when it cannot be built.
	 */
	public IFRDriver createJdbcDriverProxy(String url, Properties properties, Object connection);
}
