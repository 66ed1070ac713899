package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParseResult;

import java.util.Map;

/**
 * One tracked JDBC execution: a "JDBCRequest" transaction, a child of the transaction that ran it,
 * carrying the SQL, its command and table, the JDBC timings and an optional explain plan.
 * Statements are stored as "[[sql]]", one such entry per statement of a batch.
 */
public class JDBCMetricHolder extends BaseTransaction {
    /**
     * The flavour this transaction is opened with.
     */
    public static final String FLAVOR = "JDBCRequest";

    /**
     * One instance is shared, as it holds no state and each getter reads the system properties
     * again.
     */
    private static final Configuration CONFIGURATION = new Configuration();

    private final String dsnName;
    private volatile String statement;
    private volatile String unboundStatement;
    private volatile String statementForQueryPlanner;
    private volatile boolean batch;
    private volatile boolean preparedStatement;
    private volatile boolean okToReformat;
    private volatile boolean logged;
    private volatile String sqlCommand;
    private volatile SQLParseResult sqlParseResult;
    /**
     * Stays -1 until setStartTime runs; jdbc.total.time and the logged close interval both
     * subtract it.
     */
    private volatile long jdbcStartTime = -1;
    private volatile long jdbcEndTime = -1;
    private volatile long executionElapsedTime;
    /**
     * Only grows, so across several result sets it keeps the largest count.
     */
    private volatile long rowHighWatermark;
    private volatile long resultSetCloseTime = -1;
    /**
     * Null until an explain succeeds; replaced whole, never changed in place here.
     */
    private volatile Map<Object, Object> explanation;

    /**
     * Opens the transaction under the active one.
     *
     * @param dsnName the data source's name, or "" when the connection has none
     */
    public JDBCMetricHolder(String dsnName) throws TransitException {
        super(FLAVOR);
        this.dsnName = dsnName;
    }

    public Configuration getConfiguration() {
        return CONFIGURATION;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    /**
     * The statement without the "[[" "]]" brackets; batch entries are put on lines of their own.
     */
    public String getPrintableStatement() {
        // Read once into a local, as the volatile field may change between the checks below.
        String s = statement;
        if (s == null) {
            return null;
        }
        if (s.startsWith("[[")) {
            s = s.substring(2);
        }
        if (s.endsWith("]]")) {
            s = s.substring(0, s.length() - 2);
        }
        // For example "[[a]][[b]]" becomes "a\nb", and "[[select 1]]" becomes "select 1".
        return s.replace("]][[", "\n");
    }

    public String getUnboundStatement() {
        return unboundStatement;
    }

    public void setUnboundStatement(String unboundStatement) {
        this.unboundStatement = unboundStatement;
    }

    /**
     * The SQL an explain plan runs for: the statement with its bind values in place.
     */
    public String getStatementForQueryPlanner() {
        return statementForQueryPlanner;
    }

    public void setStatementForQueryPlanner(String statementForQueryPlanner) {
        this.statementForQueryPlanner = statementForQueryPlanner;
    }

    public void clearStatementForQueryPlanner() {
        this.statementForQueryPlanner = null;
    }

    public boolean isPreparedStatement() {
        return preparedStatement;
    }

    public void setPreparedStatement(boolean preparedStatement) {
        this.preparedStatement = preparedStatement;
    }

    public String getSqlCommand() {
        return sqlCommand;
    }

    public void setSqlCommand(String sqlCommand) {
        this.sqlCommand = sqlCommand;
    }

    public void setSQLParseResult(SQLParseResult sqlParseResult) {
        this.sqlParseResult = sqlParseResult;
    }

    /**
     * The table the statement works on, or null when unknown.
     */
    public String getTableName() {
        // Read once so a concurrent setSQLParseResult cannot turn it null between the check and
        // the call.
        SQLParseResult result = sqlParseResult;
        return result == null ? null : result.getTableName();
    }

    /**
     * When the driver call starts; this transaction's own start also covers preparing the SQL.
     */
    public void setStartTime(long time) {
        this.jdbcStartTime = time;
    }

    public long getJdbcStartTime() {
        return jdbcStartTime;
    }

    /**
     * When the driver call returned.
     */
    public void setEndTime(long time) {
        this.jdbcEndTime = time;
    }

    public long getJdbcEndTime() {
        return jdbcEndTime;
    }

    public void setQueryExecutionElapsedTime(long time) {
        this.executionElapsedTime = time;
    }

    public long getExecutionElapsedTime() {
        return executionElapsedTime;
    }

    /**
     * The most rows read from one of this execution's result sets.
     */
    public long getRowHighWatermark() {
        return rowHighWatermark;
    }

    public void setRowHighWatermark(long rows) {
        // A smaller or equal count changes nothing: 10 and then 4 leaves 10.
        if (rows > rowHighWatermark) {
            rowHighWatermark = rows;
        }
    }

    /**
     * When a result set of this execution was last closed, or -1.
     */
    public long getResultSetCloseTime() {
        return resultSetCloseTime;
    }

    public void setResultSetCloseTime(long time) {
        this.resultSetCloseTime = time;
    }

    /**
     * No row limit is applied to tracked statements.
     */
    public boolean isRowLimiterActivated() {
        return false;
    }

    public void setOkToReformat(boolean okToReformat) {
        this.okToReformat = okToReformat;
    }

    /**
     * The holder is closed as soon as its execution ends, so its aggregates end at its close.
     */
    public boolean delayTransactionClose() {
        return false;
    }

    /**
     * Adds this execution's driver time ("jdbc.exec.time") and its time from the driver call to
     * endTime ("jdbc.total.time") to its own and, through them, its ancestors' aggregates.
     */
    public void updateExecutionAggragateValues(long endTime) {
        addAggregate("jdbc.exec.time", executionElapsedTime);
        // setStartTime must have run first; a driver call started at 1000 with endTime 1250 adds
        // 250.
        addAggregate("jdbc.total.time", endTime - jdbcStartTime);
    }

    public String getSourceName() {
        return dsnName;
    }

    public String getDatabaseSourceName() {
        return dsnName;
    }

    /**
     * The explain plan: "table0" holds a header row of column names and then the plan's rows.
     */
    public Map<Object, Object> getExplanation() {
        return explanation;
    }

    public void setExplanation(Map<Object, Object> explanation) {
        this.explanation = explanation;
    }

    /**
     * Whether the connection has already logged this execution.
     */
    public boolean hasLogged() {
        return logged;
    }

    /**
     * Nothing clears it, so handle logs each holder at most once.
     */
    public void setLogged() {
        this.logged = true;
    }

    /**
     * The JDBC tracking settings, read from system properties each time so they can change while
     * the agent runs: {@code fr.jdbc.query_logging} (record bind values, default true),
     * {@code fr.jdbc.sql_limit} and {@code fr.jdbc.ps_limit} (characters kept of the SQL and of each
     * bind value, off when negative, the default) and {@code fr.jdbc.explain} (default false).
     */
    public static class Configuration {
        public boolean isQueryLoggingEnabled() {
            // Unset means on; any value other than "true", in any case, turns it off.
            return Boolean.parseBoolean(System.getProperty("fr.jdbc.query_logging", "true"));
        }

        public boolean isSQLLimitEnabled() {
            // A limit of 0 still counts as enabled and keeps no characters.
            return getSQLLimit() >= 0;
        }

        public int getSQLLimit() {
            // Integer.getInteger gives -1 when the property is unset or cannot be parsed as a
            // number.
            return Integer.getInteger("fr.jdbc.sql_limit", -1);
        }

        public boolean isQueryParamLimitingEnabled() {
            return getSQLPsLimit() >= 0;
        }

        public int getSQLPsLimit() {
            return Integer.getInteger("fr.jdbc.ps_limit", -1);
        }

        public boolean isExplainEnabled() {
            // Boolean.getBoolean is true only for the text "true", ignoring case; unset means off.
            return Boolean.getBoolean("fr.jdbc.explain");
        }
    }
}
