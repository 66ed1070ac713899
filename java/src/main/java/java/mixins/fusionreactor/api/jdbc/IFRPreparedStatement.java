package java.mixins.fusionreactor.api.jdbc;

/**
 * Marks the tracking side of a prepared statement, whose SQL carries bind values.
 */
public interface IFRPreparedStatement extends IFRStatement {
}
