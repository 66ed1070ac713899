/*
 * Adds web request attributes to a span: URL, status, query string, CPU time and content length
 * from the transaction's properties. It also adds JDBC totals and, when child transactions exist,
 * JDBC min, max and mean, all drawn from three named aggregates. The three aggregates are fetched
 * once and shared by the totals and the per-statistic attributes; a missing aggregate gives a zero
 * total and no statistics. Stream data, when present, is reached by reflection and written as a
 * compact JSON string.
 */
package com.valbevan.fusionreactor.sdk.attributes.datapack;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.trace.Span;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Add attributes that are specific to web transactions
 */
public class WebRequestAttributes {

    /**
     * Add the attributes specific to the Web transaction
     *
     * @param txn the current transaction
     * @param span the current span we are adding attributes to
     * @param obfuscate whether to obfuscate the query string
     */
    public static void addSpanAttributes(BaseTransaction txn, Span span, Boolean obfuscate) {
        final Aggregate rowCount = txn.getAggregate("jdbc.row.count");
        final Aggregate execTime = txn.getAggregate("jdbc.exec.time");
        final Aggregate totalTime = txn.getAggregate("jdbc.total.time");
        span.setAttribute(AttributeConstants.URL_KEY, AttributesUtils.getTxnPropString(txn, "Url"));
        span.setAttribute(AttributeConstants.STATUS_KEY, AttributesUtils.getTxnPropString(txn, "Status"));
        span.setAttribute(AttributeConstants.QUERY_STRING_KEY, AttributesUtils.getTxnPropString(txn, "QueryString", obfuscate.booleanValue()));
        span.setAttribute(AttributeConstants.THREAD_CPU_KEY, txn.getTransactionCPUTime());
        AttributesUtils.addAttribute(span, AttributeConstants.CONTENT_LENGTH_KEY, AttributesUtils.getTxnPropInt(txn, "Request/ContentLength"));

        // Counts sub-transactions of the JDBCRequest flavour, the same flavour that
        // DefaultAttributes routes to JDBCRequestAttributes.
        span.setAttribute(AttributeConstants.JDBC_QUERIES_RUN_KEY, txn._getSubTransactionFlavourCount("JDBCRequest"));

        span.setAttribute(AttributeConstants.JDBC_TOTAL_TIME_KEY, getSumFromAggregate(totalTime));
        span.setAttribute(AttributeConstants.JDBC_TOTAL_EXECUTION_TIME_KEY, getSumFromAggregate(execTime));
        span.setAttribute(AttributeConstants.JDBC_TOTAL_ROW_COUNT_KEY, getSumFromAggregate(rowCount));

        String amfMethods = AttributesUtils.getTxnPropString(txn, "AMFMethods");
        // A missing AMF value is written as an empty string, so the key is always present.
        span.setAttribute(AttributeConstants.AMF_KEY, amfMethods == null ? "" : amfMethods);
        // Min, max and mean are added only when the transaction has children and the matching
        // aggregate exists; the totals above are set in every case.
        if (txn.hasChildren()) {
            if (execTime != null) {
                span.setAttribute(AttributeConstants.JET_MIN_KEY, execTime.getMin());
                span.setAttribute(AttributeConstants.JET_MAX_KEY, execTime.getMax());
                span.setAttribute(AttributeConstants.JET_AVG_KEY, execTime.getMean());
            }
            if (totalTime != null) {
                span.setAttribute(AttributeConstants.JTT_MIN_KEY, totalTime.getMin());
                span.setAttribute(AttributeConstants.JTT_MAX_KEY, totalTime.getMax());
                span.setAttribute(AttributeConstants.JTT_AVG_KEY, totalTime.getMean());
            }
            if (rowCount != null) {
                span.setAttribute(AttributeConstants.JRC_MIN_KEY, rowCount.getMin());
                span.setAttribute(AttributeConstants.JRC_MAX_KEY, rowCount.getMax());
                span.setAttribute(AttributeConstants.JRC_AVG_KEY, rowCount.getMean());
            }
        }

        final Object streamData = txn.getPropertyUnsafe("StreamData");
        if (streamData != null) {
            try {
                // stream data is only reachable through its toJsonMap method
                Method m = streamData.getClass().getMethod("toJsonMap", (Class<?>[]) null);
                Map<String, Object> sdMap = (Map<String, Object>) m.invoke(streamData, (Object[]) null);
                span.setAttribute(AttributeConstants.STREAM_DATA_KEY, buildStreamDataJson(sdMap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a JSON string representation of the stream data map.
     * Uses StringBuilder for efficient JSON construction.
     *
     * @param streamMap the map containing stream data values
     * @return compact JSON string with all stream data fields
     */
    private static String buildStreamDataJson(final Map<String, Object> streamMap) {
        // Each of the eight fields is written as String.valueOf of its map value, without quotes,
        // so a missing key shows as JSON null, as in {"open":5,"ttfb":null,...}.
        StringBuilder sb = new StringBuilder(150);
        sb.append("{");
        sb.append("\"open\":").append(String.valueOf(streamMap.get("open")));
        sb.append(",\"ttfb\":").append(String.valueOf(streamMap.get("ttfb")));
        sb.append(",\"ttlb\":").append(String.valueOf(streamMap.get("ttlb")));
        sb.append(",\"close\":").append(String.valueOf(streamMap.get("close")));
        sb.append(",\"bytes\":").append(String.valueOf(streamMap.get("bytes")));
        sb.append(",\"rate\":").append(String.valueOf(streamMap.get("rate")));
        sb.append(",\"buf\":").append(String.valueOf(streamMap.get("buf")));
        sb.append(",\"flush\":").append(String.valueOf(streamMap.get("flush")));
        sb.append("}");
        return sb.toString();
    }

    private static long getSumFromAggregate(final Aggregate aggregate) {
        // A null aggregate counts as zero, and the cast drops any fractional part of the sum, so
        // 12.7 becomes 12.
        return aggregate == null ? 0 : (long) aggregate.getSum();
    }
}
