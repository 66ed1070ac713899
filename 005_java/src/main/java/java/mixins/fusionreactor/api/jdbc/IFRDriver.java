package java.mixins.fusionreactor.api.jdbc;

/**
 * The agent's JDBC driver proxy as seen from the boot class path.
 */
public interface IFRDriver {
}
