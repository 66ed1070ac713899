package java.mixins.fusionreactor.api.jdbc;

/**
 * The agent's tracking side of a JDBC result set, handed back to instrumented driver code.
 */
public interface IFRResultSet {
}
