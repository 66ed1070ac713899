package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.jdbc.mixin.FRConnectionMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Runs the database's explain for a tracked execution on the same connection and stores the plan
 * on the execution.
 */
public class QueryPlanExecutor {
    private final FRConnectionMetaData metaData;
    private final JDBCMetricHolder metric;

    public QueryPlanExecutor(FRConnectionMetaData metaData, JDBCMetricHolder metric) {
        this.metaData = metaData;
        this.metric = metric;
    }

    /**
     * A failing explain is logged and leaves the execution without a plan; batches are not
     * explained.
     */
    public void executeQueryPlan() {
        String sql = metric.getStatementForQueryPlanner();
        // The planner statement is null when it was never set or was cleared; a batch holds
        // several statements, not one.
        if (sql == null || metric.isBatch()) {
            return;
        }
        // The plan is asked for the application's own SQL text, which cannot be a parameter.
        try (Statement statement = metaData.getConnection().createStatement();
             ResultSet rs = statement.executeQuery("EXPLAIN " + sql)) {
            ResultSetMetaData md = rs.getMetaData();
            List<List<Object>> table = new ArrayList<List<Object>>();
            List<Object> header = new ArrayList<Object>();
            // JDBC columns are numbered from 1, so the loop runs to the column count inclusive.
            for (int i = 1; i <= md.getColumnCount(); i++) {
                header.add(md.getColumnLabel(i));
            }
            // The header row goes first, so entry 0 holds names; a plan with no rows leaves only
            // the header.
            table.add(header);
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                table.add(row);
            }
            Map<Object, Object> explanation = new HashMap<Object, Object>();
            explanation.put("table0", table);
            // Set only after the whole result is read, so an exception part-way leaves no partial
            // plan.
            metric.setExplanation(explanation);
        } catch (SQLException e) {
            FusionLoggerServiceHook.getLogger().log(Level.FINE, "Could not explain a JDBC statement", e);
        }
    }
}
