package java.mixins.fusionreactor.api.jdbc;

/**
 * The agent's JDBC driver proxy as seen from the boot class path.
 */
public interface IFRDriver {
	/**
	 * The connection handed to the application in place of the driver's own: it behaves as the
	 * driver's connection, and the statements made from it are tracked.
	 */
	public abstract Object getConnection();
}
