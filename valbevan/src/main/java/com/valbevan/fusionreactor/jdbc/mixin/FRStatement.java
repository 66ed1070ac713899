/*
 * Records each JDBC execution on this statement as a JDBCMetricHolder held in the metric field.
 * commonExecuteStart builds a new metric from the connection metadata, any thread-local query tag
 * and the SQL. That SQL is the accumulated batch text or the single statement, with bound values
 * substituted for prepared statements. commonExecuteEnd may run a query plan, then records the end
 * and either closes the metric or leaves it open. Starting again finishes any unfinished previous
 * metric first. close hands the metric to the metadata, closes the registered result sets and then
 * closes the metric. Every entry point returns early when JDBCUtils tracking is off.
 */
package com.valbevan.fusionreactor.jdbc.mixin;

import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.jdbc.JDBCUtils;
import com.valbevan.fusionreactor.jdbc.PreparedStatementBinderStateMachine;
import com.valbevan.fusionreactor.jdbc.QueryPlanExecutor;
import com.valbevan.fusionreactor.jdbc.Wrapper;
import com.valbevan.fusionreactor.osgi.QueryTagThreadLocal;
import com.valbevan.fusionreactor.toolkit.StringUtils;
import com.valbevan.fusionreactor.toolkit.db.ParseResult;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParseResult;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParser;

import java.mixins.fusionreactor.api.jdbc.IFRPreparedStatement;
import java.mixins.fusionreactor.api.jdbc.IFRResultSet;
import java.mixins.fusionreactor.api.jdbc.IFRStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class FRStatement implements IFRStatement {

  /**
   * Markers wrap every recorded statement, and batch text is a run of wrapped statements. The SQL
   * limit later assumes exactly two marker characters at each end.
   */
  public static final String QUERY_BATCH_STMT_START = "[["; //$NON-NLS-1$
  public static final String QUERY_BATCH_STMT_END = "]]"; //$NON-NLS-1$

  protected final FRConnectionMetaData metaData;
  private JDBCMetricHolder metric;

  /**
   * Accumulated batch text, where an empty string means no batch. Only clearBatch resets it, so
   * executions keep being recorded as a batch until then.
   */
  private String batchSql = ""; //$NON-NLS-1$

  private boolean isClosed = false;

  private final String preparedSql;

  /**
   * Parameter index to bound value, read when the prepared statement text is rebuilt; this class
   * never removes entries, so they carry over between executions.
   */
  protected final Map<Integer, Object> bindArgumentValues = new HashMap<Integer, Object>();

  public FRStatement(String sql, FRConnectionMetaData metaData) {
    preparedSql = sql;
    this.metaData = metaData;
  }

  public void commonExecuteStart(String sql) throws Throwable {

    if (!JDBCUtils.isTracking()) {
      return;
    }

    // A prepared statement's previous metric that was never handed to the metadata is handed over
    // now, before the field is replaced.
    if (this instanceof IFRPreparedStatement) {
      checkAndLogMetric();
    }

    // An unfinished previous metric never had its end recorded, so its end is signalled and it is
    // closed here; any failure is swallowed so the application's query still runs.
    try {
      JDBCMetricHolder currentMetric = getMetric();
      if (currentMetric != null && !currentMetric.isFinished()) {
        commonExecuteEnd();
        currentMetric.close();
      }
    } catch (Throwable t) {
      if (FusionLoggerServiceHook.FR_DEBUG) {
        t.printStackTrace();
      }
    }

    try {
      metric = new JDBCMetricHolder(metaData.getName());
    } catch (TransitException e) {
      return;
    }

    if (!FRConnectionMetaData.SKIP_CONNECTION_PROPS) {
      metric.setInternalProperty("__txn_host", metaData.getHostName()); //$NON-NLS-1$
      metric.setInternalProperty("__txn_db", metaData.getDatabase()); //$NON-NLS-1$
      metric.setInternalProperty("__txn_protocol", metaData.getSubProtocol()); //$NON-NLS-1$
      ParseResult.Host host = metaData.getHost();
      if (host != null) {
        metric.setInternalProperty("__txn_host_name", host.getHostname()); //$NON-NLS-1$
        if (host.getPort() != -1) {
          metric.setInternalProperty("__txn_host_port", host.getPort()); //$NON-NLS-1$
        }
      }
      if (!metaData.getName().isEmpty()) {
        metric.setInternalProperty("__txn_dsn", metaData.getName()); //$NON-NLS-1$
      }

      // The tag is removed from the thread before use, so it labels only this execution and not
      // later ones on the same thread.
      QueryTagThreadLocal queryTagThreadLocal = QueryTagThreadLocal.QUERY_TAG_DATA.get();
      QueryTagThreadLocal.QUERY_TAG_DATA.remove();

      if (queryTagThreadLocal != null) {
        String dsn = queryTagThreadLocal.getDsn();
        String name = queryTagThreadLocal.getName();
        metric.setInternalProperty("__txn_cf_dsn", dsn); //$NON-NLS-1$
        metric.setInternalProperty("__txn_cf_query_name", name); //$NON-NLS-1$
      }
    }

    if (batchSql != null && !batchSql.equals("")) { //$NON-NLS-1$
      metric.setBatch(true);
      metricSignalExecutionStart(batchSql, true);
    } else {
      metricSignalExecutionStart(sql, false);
    }

    // For CF Derby connections or metadata not in auto-commit, auto-commit is turned off at most
    // once per metadata. If the connection already has it off, the flag is just marked. A failing
    // getAutoCommit falls through to the setAutoCommit attempt.
    if (metaData.isCFDerbyConnection() || !metaData.isAutoCommit()) {
      if (metaData.isAutoCommitBeingSet()) { // return if autocommit is already being set
        return;
      } else {
        try {
          boolean autoCommit = metaData.getConnection().getAutoCommit();
          if (!autoCommit) {
            metaData.settingAutoCommit();
            return;
          }
        } catch (SQLException e1) {}

        if (!metaData.isAutoCommitBeingSet()) { // redundant check, guards against a race if multiple threads use this
          metaData.settingAutoCommit();
          try {
            metaData.getConnection().setAutoCommit(false);
          } catch (SQLException e) {
            e.printStackTrace(); // Should be printed to Error Log
          }
        }
      }
    }
  }

  private void metricSignalExecutionStart(String sql, boolean isBatch) {
    metric.setStatementForQueryPlanner(sql);
    if (!isBatch) {
      // Single statements are wrapped here, while batch text was already wrapped statement by
      // statement in addBatchStatement.
      metric.setStatement(QUERY_BATCH_STMT_START + sql + QUERY_BATCH_STMT_END);
    } else {
      metric.setStatement(sql);
    }

    if (isBatch) {
      metric.setPropertyUnsafe("/jdbc/batch", true); //$NON-NLS-1$
    }
    try {
      if (this instanceof IFRPreparedStatement) {
        metric.setPreparedStatement(true);
        // Calculate this first, because we may truncate it to save memory in the transaction
        metric.setUnboundStatement(preparedSql);
        // The query planner gets the statement with the full bound values, while the displayed
        // statement uses a copy where long strings are cut. For example, with a limit of 5,
        // "abcdefgh" shows as "abcde...". Non-string values are never cut.
        boolean bindLimit = metric.getConfiguration().isQueryParamLimitingEnabled();
        int bindLimitValue = metric.getConfiguration().getSQLPsLimit();
        String replacedStatement = replaceBindParams(metric.getUnboundStatement(), bindArgumentValues);
        metric.setStatementForQueryPlanner(replacedStatement);

        // Limits a copy, so the statement's own bindings stay whole for its next execution.
        Map<Integer, Object> shownValues = new HashMap<Integer, Object>(bindArgumentValues);
        if (bindLimit) {
          Integer[] keys = new Integer[shownValues.size()];
          shownValues.keySet().toArray(keys);
          for (Integer i : keys) {
            // Only limit text values that are longer than the limit
            Object value = shownValues.get(i);
            if (value instanceof String && ((String) value).length() > bindLimitValue) {
              shownValues.put(i, StringUtils.substringSafe((String) value, 0, bindLimitValue) + "..."); //$NON-NLS-1$
            }
          }
        }
        replacedStatement = replaceBindParams(metric.getUnboundStatement(), shownValues);
        // With query logging off, the displayed statement keeps the placeholders, so no bound
        // values are recorded.
        if (metric.getConfiguration().isQueryLoggingEnabled()) {
          metric.setStatement(QUERY_BATCH_STMT_START + replacedStatement + QUERY_BATCH_STMT_END);
        } else {
          metric.setStatement(QUERY_BATCH_STMT_START + preparedSql + QUERY_BATCH_STMT_END);
        }
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }

    String statementForQueryPlanner = metric.getStatementForQueryPlanner();
    // A full parse, using the metadata's parse result, runs only when SQL properties are not
    // skipped and there is a planner statement; otherwise only the command word is detected.
    if (!FRConnectionMetaData.SKIP_SQL_PROPS && statementForQueryPlanner != null) {
      // Simple SQL command detection
      SQLParseResult sqlParseResult = SQLParser.parseSql(statementForQueryPlanner, metaData.getResult());
      metric.setSQLParseResult(sqlParseResult);
      String command = sqlParseResult.getCommand();
      metric.setSqlCommand(command);
      metric.setSubFlavour(command);

    } else {
      // Simple SQL command detection
      String sqlCommand = SQLParser.detectSqlCommand(metric.getStatementForQueryPlanner());
      metric.setSqlCommand(sqlCommand);
      metric.setSubFlavour(sqlCommand);
    }
    // If we have limiting enabled. Strip the Statement and Unbound statement to the limit. Make sure we always strip from the Unbound statement
    // this is in case the SQL is long for multiple reasons, we don't want that holding onto memory longer than it needs to
    if (metric.getConfiguration().isSQLLimitEnabled()) {
      // minus 4 for the square brackets
      if (metric.getStatement().length() - 4 > metric.getConfiguration().getSQLLimit()) {
        metric.setStatement(Wrapper.substringSafe(metric.getStatement(), 2, metric.getConfiguration().getSQLLimit() + 2) + "..."); //$NON-NLS-1$
      }

      String fullUnboundStatement = metric.getUnboundStatement();
      // The unbound statement has no markers, so it is cut from index 0 to the limit.
      if (fullUnboundStatement != null && fullUnboundStatement.length() > metric.getConfiguration().getSQLLimit()) {
        metric.setUnboundStatement(Wrapper.substringSafe(fullUnboundStatement, 0, metric.getConfiguration().getSQLLimit()) + "..."); //$NON-NLS-1$
      }
    }

    metric.setStartTime(System.currentTimeMillis());
    // Preemptively set reformat. this is to allow intercepting plugins to decide what they want
    metric.setOkToReformat(!metaData.isInhibitReformat());
  }

  /**
   * Substitution is done by the binder state machine over the given map, which lets callers pass
   * either the real bindings or a limited copy.
   */
  private String replaceBindParams(String unboundStatement, Map<Integer, Object> bindArgumentValues) {
    PreparedStatementBinderStateMachine sm = new PreparedStatementBinderStateMachine(unboundStatement, bindArgumentValues);
    return sm.process();
  }

  public void commonExecuteEnd() throws Throwable {
    // guard against NPE's; an execution whose start was not tracked has no end to record
    if (this.metric == null || !JDBCUtils.isTracking()) {
      return;
    }

    // Run the query plan if explain is enabled.

    // prevent explain plan/queryplan statement tracking
    boolean tracking = JDBCUtils.isTracking();
    try {
      if (metric.getConfiguration().isExplainEnabled() && metaData.isExplainEnabled() && isExplainable() && !metaData.isCursorMode()) {
        if (tracking) {
          JDBCUtils.trackingOff();
        }
        QueryPlanExecutor qpe = new QueryPlanExecutor(metaData, metric);
        qpe.executeQueryPlan();
      }
    } finally {
      // The finally block clears the planner statement and signals the end even when the plan
      // fails.
      metric.clearStatementForQueryPlanner();
      if (tracking) {
        JDBCUtils.trackingOn();
      }
      metricSignalExecutionEnd();
    }
  }

  /**
   * Commands for which no plan is run, matched exactly against the metric's command string.
   */
  private static Set<String> UN_EXPLAINABLES;

  static {
    UN_EXPLAINABLES = new HashSet<String>(Arrays.asList(new String[] { "create", "drop", "other" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  private boolean isExplainable() {
    String sqlCommand = metric.getSqlCommand();
    return !UN_EXPLAINABLES.contains(sqlCommand);
  }

  /**
   * Elapsed query time comes from the JDBC start and end times. If the metric asks to delay its
   * close and nothing was trapped, it stays open and is aggregated at the JDBC end time. Otherwise
   * it is closed and aggregated at its own end time.
   */
  private void metricSignalExecutionEnd() {

    metric.setEndTime(System.currentTimeMillis());
    metric.setQueryExecutionElapsedTime(metric.getJdbcEndTime() - metric.getJdbcStartTime());
    if (metric.delayTransactionClose() && metric.getTrappedThrowable() == null) {
      metric.updateExecutionAggragateValues(metric.getJdbcEndTime());
    } else {
      metric.close();
      metric.updateExecutionAggragateValues(metric.getEndTime());
    }
  }

  /**
   * Ignored when there is no metric or tracking is off, so a throwable is only attached to a
   * metric that is being recorded.
   */
  public void setTrappedThrowable(Throwable t) {
    if (metric != null && JDBCUtils.isTracking()) {
      metric.setTrappedThrowable(t);
    }
  }

  /**
   * Copy-on-write iteration works on a snapshot, so close can remove entries while looping over
   * them.
   */
  private final List<ResultSet> associatedResultSets = new CopyOnWriteArrayList<ResultSet>();

  public void registerResultSet(Object resultSet) {
    if (resultSet != null) {
      associatedResultSets.add((ResultSet) resultSet);
    }
  }

  @Override
  public void deregisterResultSet(Object resultSet) {
    if (resultSet != null) {
      associatedResultSets.remove((ResultSet) resultSet);
    }
  }

  /**
   * Repeated calls return at once. The order is: hand the metric to the metadata, close the result
   * sets, then close the metric, with the list cleared in every path.
   */
  public void close() {
    if (isClosed) {
      return;
    }

    if (this instanceof IFRPreparedStatement) {
      checkAndLogMetric();
    }

    metricSignalCanBeHandled();
    // The flag is set before the result sets are closed, so a later call returns even if cleanup
    // throws.
    isClosed = true;
    try {
      // clean up the result sets.
      for (ResultSet rss : associatedResultSets) {
        try {
          rss.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        associatedResultSets.remove(rss);
      }
    } catch (Throwable e) {
      try {
        JDBCMetricHolder currentMetric = this.metric;
        if (currentMetric != null) {
          currentMetric.close();
        }
      } catch (Throwable t) {
        if (FusionLoggerServiceHook.FR_DEBUG) {
          t.printStackTrace();
        }
      } finally {
        associatedResultSets.clear();
      }
      throw e;
    }

    try {
      JDBCMetricHolder currentMetric = this.metric;
      if (currentMetric != null) {
        currentMetric.close();
      }
    } catch (Throwable t) {
      if (FusionLoggerServiceHook.FR_DEBUG) {
        t.printStackTrace();
      }
    } finally {
      associatedResultSets.clear();
    }
  }

  private void metricSignalCanBeHandled() {
    metaData.handle(metric);
  }

  /**
   * Skips a metric that has already logged, so the same metric is not handed to the metadata
   * twice.
   */
  private void checkAndLogMetric() {
    if (metric != null && !metric.hasLogged()) {
      metricSignalCanBeHandled();
    }
  }

  /**
   * Returns null when tracking is off or no execution has started a metric; otherwise the result
   * set shares this statement's current metric.
   */
  public IFRResultSet createResultSet(Object resultSet) {
    if (JDBCUtils.isTracking() && this.metric != null) {
      return new FRResultSet(metaData, metric, this, (ResultSet) resultSet);
    } else {
      return null;
    }
  }

  /**
   * For example, adding "a" then "b" gives "[[a]][[b]]", which is recorded as one batch statement.
   */
  public void addBatchStatement(String sql) {
    batchSql += QUERY_BATCH_STMT_START + sql + QUERY_BATCH_STMT_END;
  }

  public void clearBatch() {
    batchSql = ""; //$NON-NLS-1$
  }

  public JDBCMetricHolder getMetric() {
    return metric;
  }

  /**
   * These toggle the JDBCUtils tracking switch that every method here checks; it is not a flag
   * held by this statement.
   */
  public void enable() {
    JDBCUtils.trackingOn();
  }

  public void disable() {
    JDBCUtils.trackingOff();
  }

  public boolean isEnabled() {
    return JDBCUtils.isTracking();
  }

}
