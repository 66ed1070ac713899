/*
 * Fills a span with the attributes common to every transaction, then adds flavour-specific ones.
 * Master transactions also get per-flavour summary statistics and the detailed request, memory,
 * status and throwable data. addDefaultAttributes is the only public entry and fixes the order:
 * base attributes, then property attributes chosen by flavour, then the master-only steps. Two
 * system properties, read once at class load, control the optional parts: whether CF tag
 * properties are copied and how many throwables of a cause chain are serialized. Several values
 * are built by hand as JSON strings, with messages and names escaped through JSONValue.
 */
package com.valbevan.fusionreactor.sdk.attributes.datapack;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.trace.Span;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONValue;

public class DefaultAttributes {
    // CF tag properties are disabled by default
    private static final boolean ADD_CF_PROPS = Boolean.parseBoolean(System
            .getProperty("fr.observability.trace.attributes.cf.props.enabled", "false"));
    /**
     * Caps how many throwables of a cause chain addThrowableAttributes serializes. With the
     * default Integer.MAX_VALUE the whole chain is written, and a non-numeric value also falls
     * back to that default.
     */
    private static final int MAX_THROWABLES = Integer
            .getInteger("fr.observability.attributes.throwable.limit", Integer.MAX_VALUE);

    public static void addDefaultAttributes(final BaseTransaction txn, final Span span, final boolean obfuscate) {
        addBaseSpanAttributes(txn, span, obfuscate);
        addPropertyAttributes(txn, span, obfuscate);
        // Only master transactions carry the flavour summaries and detailed data; other
        // transactions get just the base and flavour-specific attributes.
        if (txn.isMasterTransaction()) {
            addFlvStatsAttribute(txn, span);
            addDetailedSpanAttributes(txn, span);
        }
    }

    private static void addBaseSpanAttributes(final BaseTransaction txn, final Span span, final boolean obfuscate) {
        span.setAttribute(AttributeConstants.FLAVOUR_KEY, txn.getFlavor());
        span.setAttribute(AttributeConstants.SUB_FLAVOUR_KEY, txn.getSubFlavour());

        // JDBC Request transactions do not get a description
        if (!"JDBCRequest".equals(txn.getFlavor())) {
            span.setAttribute(AttributeConstants.DESCRIPTION_KEY, obfuscate ? "?" : txn.getDescription());
        }
        span.setAttribute(AttributeConstants.APP_NAME_KEY, txn.getApplicationName().getName());
        span.setAttribute(AttributeConstants.TXN_NAME_KEY, txn.getTransactionName().getName());
        span.setAttribute(AttributeConstants.THREAD_ID_KEY, txn.getThreadId());
        span.setAttribute(AttributeConstants.THREAD_NAME_KEY, txn.getThreadName());
        span.setAttribute(AttributeConstants.TXN_ID_KEY, txn.getFullTransactionId());
        span.setAttribute(AttributeConstants.DURATION_KEY, txn.getDuration());

        // culled span count on the direct parent
        final Long parentCulledCount = (Long) txn.getInternalProperty("parent.culled.spancount");
        // Each culled count is recorded only when it is present and above zero, so a zero count
        // leaves no attribute.
        if (parentCulledCount != null && parentCulledCount > 0) {
            span.setAttribute(AttributeConstants.DIRECT_CULL_COUNT_KEY, parentCulledCount);
        }

        // culled span count on the master
        final Long masterCulledCount = (Long) txn.getInternalProperty("master.culled.spancount");
        if (masterCulledCount != null && masterCulledCount > 0) {
            span.setAttribute(AttributeConstants.TOTAL_CULL_COUNT_KEY, masterCulledCount);
        }

        // Each link ID is written only when that transaction reference is non-null.
        final BaseTransaction masterTransaction = txn.getMasterTransaction();
        if (masterTransaction != null) {
            span.setAttribute(AttributeConstants.MASTER_TXN_ID_KEY, masterTransaction.getFullTransactionId());
        }
        final BaseTransaction parent = txn.getParent();
        if (parent != null) {
            span.setAttribute(AttributeConstants.PARENT_TXN_ID_KEY, parent.getFullTransactionId());
        }
    }

    private static void addDetailedSpanAttributes(final BaseTransaction txn, final Span span) {
        // add throwable if it exists
        addThrowableAttributes(txn, span);

        // The reason list is added only when that internal property is set.
        if (txn.getInternalProperty("_REASON") != null) {
            span.setAttribute(AttributeConstants.ITT_REASON_KEY,
                    (List) txn.getInternalProperty("_REASON"));
        }

        span.setAttribute(AttributeConstants.PER_TXN_FLAVOR_ID_KEY, txn.getPerFlavorTransactionId());

        final ThreadMemorySnapshot threadMemory = txn.getThreadMemorySnapshotDelta();
        // A negative allocated-byte count is not recorded; zero is.
        if (threadMemory != null && threadMemory.getAllocatedBytes() >= 0) {
            span.setAttribute(AttributeConstants.THREAD_ALLOCATED_BYTES_KEY, threadMemory.getAllocatedBytes());
        }

        final MemorySnapshot start = txn.getGlobalHeapStart();
        final MemorySnapshot end = txn.getGlobalHeapEnd();
        // Start and end heap snapshots are checked separately, so a span may carry only one of the
        // two sets of five heap values.
        if (start != null) {
            span.setAttribute(AttributeConstants.GHS_FREE_KEY, start.getFree());
            span.setAttribute(AttributeConstants.GHS_MAX_KEY, start.getMax());
            span.setAttribute(AttributeConstants.GHS_USED_KEY, start.getUsed());
            span.setAttribute(AttributeConstants.GHS_USED_PERCENT_KEY, start.getUsedPercent());
            span.setAttribute(AttributeConstants.GHS_TOTAL_KEY, start.getTotal());
        }
        if (end != null) {
            span.setAttribute(AttributeConstants.GHE_FREE_KEY, end.getFree());
            span.setAttribute(AttributeConstants.GHE_MAX_KEY, end.getMax());
            span.setAttribute(AttributeConstants.GHE_USED_KEY, end.getUsed());
            span.setAttribute(AttributeConstants.GHE_USED_PERCENT_KEY, end.getUsedPercent());
            span.setAttribute(AttributeConstants.GHE_TOTAL_KEY, end.getTotal());
        }

        // String.valueOf turns a null source into the text "null" instead of failing.
        span.setAttribute(AttributeConstants.APP_NAME_SOURCE_KEY, String.valueOf(txn.getApplicationName().getSource()));
        span.setAttribute(AttributeConstants.TXN_NAME_SOURCE_KEY,
                String.valueOf(txn.getTransactionName().getSource()));

        final ETransactionStatus guardStatus = txn.getStatus();
        // Each flag compares the status with a single enum constant, so at most one of the three
        // is true, and all three are false for any other status.
        span.setAttribute(AttributeConstants.REJECTED_KEY, guardStatus.equals(ETransactionStatus.REJECTED));
        span.setAttribute(AttributeConstants.STOPPED_KEY, guardStatus.equals(ETransactionStatus.KILLED));
        span.setAttribute(AttributeConstants.SOFT_KILLED_KEY, guardStatus.equals(ETransactionStatus.SOFT_KILLED));

        span.setAttribute(AttributeConstants.METRICS_INHIBITED_KEY, txn._getInhibitExtendedMetrics());

        // Profile and snapshot IDs are looked up by context class name and added only when that
        // context is attached; their payload values are cast to a String list and a String.
        final Context profile = txn.getContext("com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext");
        if (profile != null) {
            span.setAttribute(AttributeConstants.PROFILE_ID_KEY, (List<String>) profile.getPayload().get("pid"));
        }

        final Context eventSnapshot = txn.getContext("com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.ThreadSnapshotContext");
        if (eventSnapshot != null) {
            span.setAttribute(AttributeConstants.EVENT_SNAPSHOT_ID_KEY, (String) eventSnapshot.getPayload().get("event_snapshot_id"));
        }

        // request/response properties are not added for JDBC Request transactions
        if (!"JDBCRequest".equals(txn.getFlavor())) {
            // Each request/response property is cast to the type its key expects, so a value of
            // another type stored under one of these names raises ClassCastException.
            span.setAttribute(AttributeConstants.COMPRESSED_KEY, (Boolean) txn.getPropertyUnsafe("WasCompressed"));
            span.setAttribute(AttributeConstants.CONTENT_TYPE_KEY, (String) txn.getPropertyUnsafe("ContentType"));
            span.setAttribute(AttributeConstants.CONTEXT_PATH_KEY, (String) txn.getPropertyUnsafe("Request/ContextPath"));
            span.setAttribute(AttributeConstants.PROTOCOL_KEY, (String) txn.getPropertyUnsafe("Request/Protocol"));
            span.setAttribute(AttributeConstants.SESSION_ID_KEY, (String) txn.getPropertyUnsafe("Request/RequestedSessionId"));
            span.setAttribute(AttributeConstants.SECURE_KEY, (Boolean) txn.getPropertyUnsafe("Request/Secure"));
            AttributesUtils.addAttribute(span, AttributeConstants.BUFFER_SIZE_KEY, (Integer) txn.getPropertyUnsafe("Response/BufferSize"));
            span.setAttribute(AttributeConstants.ENCODING_KEY, (String) txn.getPropertyUnsafe("Response/CharacterEncoding"));
            span.setAttribute(AttributeConstants.COMMITTED_KEY, (Boolean) txn.getPropertyUnsafe("Response/Committed"));
        }

        // add the crash protection id if it's found on the transaction
        String cpId = (String) txn.getInternalProperty("CrashProtection.id");
        // The crash protection ID is added only when that internal property is set.
        if (cpId != null) {
            span.setAttribute(AttributeConstants.CRASH_PROTECTION_ID, cpId);
        }
    }

    /**
     * Builds one JSON string per aggregate whose name starts with "frsummary2", shaped
     * {"id":"A/B","aggregate":{"sum":..,"count":..,"sos":0,"min":..,"max":..}}, and sets the list
     * only if at least one aggregate matched.
     */
    private static void addFlvStatsAttribute(final BaseTransaction txn, final Span span) {
        List<String> flvStatsJson = new ArrayList<>();
        final List<Aggregate> aggregates = txn.getAggregates();
        for (final Aggregate aggregate : aggregates) {
            if (aggregate.getName().startsWith("frsummary2")) {
                // The first 11 characters of the ID are dropped and the rest is split on "/". A
                // remainder "A/B/C" gives the name "A/B", and "A" alone gives "A/__NONE".
                final String[] splits = aggregate.getId().substring(11).split("/");
                // id is <flavour>/<subflavour>
                String name = String.format("%s/%s", splits[0], splits.length > 1 ? splits[1] : "__NONE");

                StringBuilder sb = new StringBuilder(200);
                sb.append("{\"id\":\"").append(JSONValue.escape(name)).append("\",\"aggregate\":{");
                sb.append("\"sum\":").append(aggregate.getSum());
                sb.append(",\"count\":").append(aggregate.getCount());
                sb.append(",\"sos\":0");  // sos field is actually a constant of zero
                sb.append(",\"min\":").append(aggregate.getMin());
                sb.append(",\"max\":").append(aggregate.getMax());
                sb.append("}}");

                flvStatsJson.add(sb.toString());
            }
        }

        if (!flvStatsJson.isEmpty()) {
            span.setAttribute(AttributeConstants.FLAVOUR_STATS_KEY, flvStatsJson);
        }
    }

    private static void addPropertyAttributes(final BaseTransaction txn, final Span span, final boolean obfuscate) {
        // Flavours not listed here add no extra attributes. The six CF tag flavours share one
        // handler, which runs only when ADD_CF_PROPS is on.
        switch (txn.getFlavor()) {
            case "WebRequest":
                WebRequestAttributes.addSpanAttributes(txn, span, obfuscate);
                break;
            case "JDBCRequest":
                JDBCRequestAttributes.addSpanAttributes(txn, span);
                break;
            case "CFLDAP":
            case "CFFTP":
            case "CFHTTP":
            case "CFIMAP":
            case "CFPOP":
            case "CFMAIL":
                if (ADD_CF_PROPS) {
                    CFTagRequestAttributes.addSpanAttributes(txn, span);
                }
                break;
        }
    }

    /**
     * Writes the simple class name of the trapped throwable. It then writes a JSON object for that
     * throwable and each of its causes in turn, outermost first, stopping after MAX_THROWABLES
     * entries or at the end of the chain.
     */
    private static void addThrowableAttributes(final BaseTransaction txn, final Span span) {
        if (txn.getTrappedThrowable() == null) {
            return;
        }

        Throwable currentThrowable = txn.getTrappedThrowable();

        int processed = 0;
        List<String> throwablesJson = new ArrayList<>();

        String throwableType = currentThrowable.getClass().getName();
        // Only the text after the last dot is kept, so java.io.IOException becomes IOException; a
        // name with no dot stays whole, because lastIndexOf returns -1.
        span.setAttribute(AttributeConstants.THROWABLE_TYPE_KEY, throwableType.substring(throwableType.lastIndexOf('.') + 1));

        // With a limit of 2 and a chain where A is caused by B, which is caused by C, only A and B
        // are written.
        while (currentThrowable != null && processed < DefaultAttributes.MAX_THROWABLES) {
            StackTraceElement[] stack = currentThrowable.getStackTrace();
            // Approximate size: message + type + each stack element (~120 chars)
            StringBuilder sb = new StringBuilder(100 + stack.length * 120);
            sb.append("{\"message\":");
            String message = currentThrowable.getMessage();
            // A null message becomes JSON null rather than an empty string; other messages are
            // escaped so that quotes and control characters keep the JSON valid.
            if (message != null) {
                sb.append("\"").append(JSONValue.escape(message)).append("\"");
            } else {
                sb.append("null");
            }
            sb.append(",\"type\":\"").append(currentThrowable.getClass().getName()).append("\"");
            sb.append(",\"stack\":[");
            // Each frame becomes {"mn":method,"cn":class,"sf":file,"ln":line,"n":native}, with a
            // comma before every frame but the first; a missing file name becomes an empty string.
            for (int i = 0; i < stack.length; i++) {
                if (i > 0) sb.append(",");
                final StackTraceElement el = stack[i];
                sb.append("{\"mn\":\"").append(el.getMethodName());
                sb.append("\",\"cn\":\"").append(el.getClassName());
                sb.append("\",\"sf\":\"").append(el.getFileName() != null ? el.getFileName() : "");
                sb.append("\",\"ln\":").append(el.getLineNumber());
                sb.append(",\"n\":").append(el.isNativeMethod());
                sb.append("}");
            }
            sb.append("]}");

            throwablesJson.add(sb.toString());
            processed++;
            currentThrowable = currentThrowable.getCause();
        }
        // The list is set even when MAX_THROWABLES is zero or below, and is then empty.
        span.setAttribute(AttributeConstants.THROWABLE_KEY, throwablesJson);
    }
}
