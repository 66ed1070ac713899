/*
 * Reads JDBC timing, row and statement figures from a transaction and writes them to a span, along
 * with the query explanation flattened into one text string. The transaction must also be a
 * JDBCMetricHolder, because addSpanAttributes casts it directly. getMappedJDBCExplanation keeps a
 * running byte total against a limit; once the limit is reached, it marks the transaction with an
 * internal property instead of mapping. map does the flattening of the numbered tables into
 * brace-wrapped row lists.
 */
package com.valbevan.fusionreactor.sdk.attributes.datapack;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.trace.Span;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Add attributes that are specific to JDBC Request transactions
 */
public class JDBCRequestAttributes {

    /**
     * Internal property name set to "true" on the transaction when an explanation is skipped
     * because the size limit was reached.
     */
    private static final String TXN_KEY_EXPLANATION_OMITTED = "explanation_removed";

    /**
     * Add the attributes specific to the JDBC transaction
     *
     * @param txn the current transaction
     * @param span the current span we are adding attributes to
     */
    public static void addSpanAttributes(BaseTransaction txn, Span span) {
        // Throws ClassCastException if the transaction does not implement JDBCMetricHolder;
        // DefaultAttributes calls this only for the JDBCRequest flavour.
        JDBCMetricHolder jdbcTxn = (JDBCMetricHolder) txn;
        span.setAttribute(AttributeConstants.EXECUTION_ELAPSED_TIME_KEY, jdbcTxn.getExecutionElapsedTime());
        span.setAttribute(AttributeConstants.ROW_HIGH_WATERMARK_KEY, jdbcTxn.getRowHighWatermark());
        span.setAttribute(AttributeConstants.PREPARED_STATEMENT_KEY, jdbcTxn.isPreparedStatement());
        span.setAttribute(AttributeConstants.ROW_LIMITER_ACTIVATED_KEY, jdbcTxn.isRowLimiterActivated());
        span.setAttribute(AttributeConstants.JDBC_DURATION_KEY, jdbcTxn.getDuration());
        span.setAttribute(AttributeConstants.SOURCE_KEY, jdbcTxn.getSourceName());

        final Map<Object, Object> explanation = jdbcTxn.getExplanation();
        if (explanation != null && explanation.size() > 0) {
            // A fresh counter at zero and a limit of Long.MAX_VALUE mean the limit check cannot
            // trip from this call, so a non-empty explanation is always mapped.
            String mapped = getMappedJDBCExplanation(txn, Long.MAX_VALUE, new AtomicLong(0), explanation);
            if (mapped != null) {
                span.setAttribute(AttributeConstants.EXPLANATION_KEY, mapped);
            }
        }
    }

    private static String getMappedJDBCExplanation(final BaseTransaction txn, final long limit, final AtomicLong explanationSize, final Map<Object, Object> explanation) {
        // The check comes before mapping, so the entry that crosses the limit is still returned
        // and only later calls are skipped. The total grows by the UTF-8 byte length, not by the
        // character count.
        if (explanationSize.get() >= limit) {
            txn.setInternalProperty(TXN_KEY_EXPLANATION_OMITTED, "true");
            return null;
        }
        String expln = map(explanation);
        explanationSize.set(explanationSize.get() + expln.getBytes(StandardCharsets.UTF_8).length);
        return expln;
    }

    private static String map(Map<Object, Object> explanation) {
        final StringBuffer buf = new StringBuffer();
        if (explanation != null) {
            for (int i = 0; ; i++) {
                // Tables are read as table0, table1 and so on, stopping at the first missing
                // index, so a gap after table0 hides table2 and every later table.
                final List<List<Object>> table = (List<List<Object>>) explanation.get("table" + i);
                if (table == null) {
                    break;
                }
                // An empty table writes nothing, not even braces.
                if (table.size() > 0) {
                    buf.append("{");

                    final List<Object> possibleHeaderRow = table.get(0);

                    // A first row with a single cell marks a headerless table, so rows [[x],[y]]
                    // map to {[[x]],[[y]]}.
                    if (possibleHeaderRow.size() == 1) {
                        // this is a headerless table.  Just map the table as is
                        for (List<Object> row : table) {
                            buf.append("[");
                            for (Object cell : row) {
                                buf.append("[" + cell.toString() + "],");
                            }
                            buf.deleteCharAt(buf.length() - 1); // strip trailing comma
                            buf.append("],");
                        }
                        buf.deleteCharAt(buf.length() - 1);  // strip trailing comma
                    } else {
                        // Header cells must be Strings for this array copy. Each later row becomes
                        // [h='v',...]; for example, headers id,type and row 1,ALL give
                        // [id='1',type='ALL'], and a header-only table gives {}.
                        final String[] headers = possibleHeaderRow.toArray(new String[possibleHeaderRow.size()]);
                        // first row in row set is header
                        for (int dataRowIndex = 1; dataRowIndex < table.size(); dataRowIndex++) {
                            List<Object> row = table.get(dataRowIndex);
                            // rows are separated by commas, as in the headerless branch
                            buf.append(dataRowIndex > 1 ? ",[" : "[");
                            for (int columnIndex = 0; columnIndex < headers.length; columnIndex++) {
                                buf.append(String.format("%s='%s',", headers[columnIndex], row.get(columnIndex)));
                            }
                            buf.deleteCharAt(buf.length() - 1); // strip trailing comma
                            buf.append("]");
                        }
                    }
                    buf.append("}");
                }
            }
        }
        // Several tables are joined with no separator, as {...}{...}, and a null map returns an
        // empty string.
        return buf.toString();
    }
}
