package java.mixins.fusionreactor.api.jdbc;

/**
 * The agent's tracking side of a JDBC statement, seen from instrumented driver code on the boot
 * class path.
 */
public interface IFRStatement {
	/**
	 * Forgets a result set that was closed on its own, so closing the statement does not close it
	 * again.
	 */
	public abstract void deregisterResultSet(Object resultSet);
}
