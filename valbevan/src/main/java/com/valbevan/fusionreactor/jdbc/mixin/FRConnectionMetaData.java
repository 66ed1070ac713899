package com.valbevan.fusionreactor.jdbc.mixin;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser;
import com.valbevan.fusionreactor.toolkit.db.ParseResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * What the tracking knows about one JDBC connection: its data source name, its URL parsed by
 * {@link ConnectionStringParser}, and the connection itself. Finished executions are handed here
 * to be logged.
 */
public class FRConnectionMetaData {

  /** {@code -Dfr.jdbc.skip_connection_props=true} leaves host, database and data source off the executions. */
  public static boolean SKIP_CONNECTION_PROPS = Boolean.getBoolean("fr.jdbc.skip_connection_props"); //$NON-NLS-1$
  /** {@code -Dfr.jdbc.skip_sql_props=true} detects only the command, without parsing the SQL. */
  public static boolean SKIP_SQL_PROPS = Boolean.getBoolean("fr.jdbc.skip_sql_props"); //$NON-NLS-1$

  /** Databases whose {@code EXPLAIN <sql>} returns the plan as rows. */
  private static final Set<String> EXPLAINABLE = new HashSet<String>(Arrays.asList("mysql", "mariadb", "postgresql", "h2")); //$NON-NLS-1$

  private final String name;
  private final Connection connection;
  private final ParseResult result;
  /**
   * Fixed at construction; the autocommit handling reads it on each call.
   */
  private final boolean cfDerby;
  /**
   * Only ever goes from false to true.
   */
  private volatile boolean autoCommitBeingSet;

  /**
   * @param name the data source's name, or "" when it has none
   * @param url the connection's JDBC URL
   * @param info the driver properties it was opened with; may be null
   */
  public FRConnectionMetaData(String name, String url, Properties info, Connection connection) {
    // Made non-null so getName and the log line never see null.
    this.name = name == null ? "" : name; //$NON-NLS-1$
    this.connection = connection;
    // Parsed once; the getters below all allow for a null result.
    this.result = ConnectionStringParser.parseConnectionString(url, info);
    // The && skips the class lookup for every URL that is not Derby.
    this.cfDerby = "derby".equalsIgnoreCase(getSubProtocol()) && isColdFusion(connection); //$NON-NLS-1$
  }

  private static boolean isColdFusion(Connection connection) {
    try {
      // False loads the class without running its static initialiser; the driver's loader is
      // searched because ColdFusion's classes sit beside its driver.
      Class.forName("coldfusion.server.ServiceFactory", false, connection.getClass().getClassLoader()); //$NON-NLS-1$
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  public String getName() {
    return name;
  }

  public Connection getConnection() {
    return connection;
  }

  /**
   * The parsed URL, or null when it could not be parsed.
   */
  public ParseResult getResult() {
    return result;
  }

  /**
   * The hosts as "host[:port]", comma separated; null when the URL names none.
   */
  public String getHostName() {
    if (result == null || result.getHosts().isEmpty()) {
      return null;
    }
    // Hosts db1 on port 3306 and db2 with no port give "db1:3306,db2".
    return result.getHosts().stream()
        .map(h -> h.getPort() == -1 ? h.getHostname() : h.getHostname() + ":" + h.getPort()) //$NON-NLS-1$
        .collect(Collectors.joining(",")); //$NON-NLS-1$
  }

  /**
   * The first host, or null.
   */
  public ParseResult.Host getHost() {
    return result == null || result.getHosts().isEmpty() ? null : result.getHosts().get(0);
  }

  public String getDatabase() {
    return result == null ? null : result.getDatabaseName();
  }

  public String getSubProtocol() {
    return result == null ? null : result.getSubprotocol();
  }

  /**
   * A Derby database of ColdFusion's own: a Derby URL whose driver sits beside ColdFusion's
   * classes. Other Derby users keep their autocommit mode.
   */
  public boolean isCFDerbyConnection() {
    return cfDerby;
  }

  /**
   * The connection's autocommit mode; true when the driver cannot say.
   */
  public boolean isAutoCommit() {
    try {
      return connection.getAutoCommit();
    } catch (SQLException e) {
      // For example a closed connection, whose driver throws here.
      return true;
    }
  }

  public boolean isAutoCommitBeingSet() {
    return autoCommitBeingSet;
  }

  public void settingAutoCommit() {
    autoCommitBeingSet = true;
  }

  /**
   * Nothing asks the tracking to keep the SQL's own layout.
   */
  public boolean isInhibitReformat() {
    return false;
  }

  public boolean isExplainEnabled() {
    String subProtocol = getSubProtocol();
    // Lowercased so "MySQL" or "PostgreSQL" in the URL still match the set.
    return subProtocol != null && EXPLAINABLE.contains(subProtocol.toLowerCase());
  }

  /**
   * SQL Server drivers with {@code selectMethod=cursor} read results through server cursors, which
   * an explain in between would disturb.
   */
  public boolean isCursorMode() {
    if (result == null) {
      return false;
    }
    // Keys are matched ignoring case, which a plain map lookup would not do; the first match
    // decides.
    for (Map.Entry<String, String> e : result.getProperties().entrySet()) {
      if (e.getKey().equalsIgnoreCase("selectMethod")) { //$NON-NLS-1$
        return "cursor".equalsIgnoreCase(e.getValue()); //$NON-NLS-1$
      }
    }
    return false;
  }

  /**
   * Logs a finished execution to the JDBC log once; null and already logged executions are
   * ignored, as a statement may hand the same one over more than once. The line's fields are, in
   * order: id, thread, database address, SQL command, description, database type, start, end and
   * result-set close times, execution time, time from start to result-set close, rows read,
   * prepared, row limiter, data source name, statement, stack trace, unbound statement and error;
   * "-" or -1 where there is none. The logger's time and level go before them, and no thread
   * prefix, as the line has its own thread field.
   */
  public void handle(JDBCMetricHolder metric) {
    if (metric == null || metric.hasLogged()) {
      return;
    }
    // Marked before logging, so a second handover of the same holder returns above.
    metric.setLogged();
    IFusionLoggerService logger = FusionLoggerServiceHook.getLogger();
    // Read once so the logged close time and the interval use the same value.
    long closed = metric.getResultSetCloseTime();
    Throwable error = metric.getTrappedThrowable();
    // The interval is close minus start, so a start of 1000 and a close of 1300 give 300, and -1
    // when no result set was closed; the stack trace field is always "-".
    logger.log(IFusionLoggerService.LOG_JDBC, false, Level.INFO, String.format("%d %s %s %s %s %s %d %d %d %d %d %d %b %b %s %s - %s %s", //$NON-NLS-1$
        metric.getTransactionId(), logger.toLogQuotedString(metric.getThreadName()), logger.toLogQuotedString(getHostName()),
        logger.toLogString(metric.getSqlCommand()), logger.toLogQuotedString(metric.getDescription()), logger.toLogString(getSubProtocol()),
        metric.getJdbcStartTime(), metric.getJdbcEndTime(), closed, metric.getExecutionElapsedTime(),
        closed == -1 ? -1 : closed - metric.getJdbcStartTime(), metric.getRowHighWatermark(), metric.isPreparedStatement(),
        metric.isRowLimiterActivated(), logger.toLogQuotedString(name), logger.toLogQuotedString(metric.getPrintableStatement()),
        logger.toLogQuotedString(metric.getUnboundStatement()), logger.toLogQuotedString(error == null ? null : error.toString())), null, null, null);
  }
}
