/*
 * Holds the ILogFormat constants that LogFmt tries in its own list order, matching each pattern()
 * with find() against the entry filename; the first match wins. Because find() is used, an
 * unanchored pattern matches anywhere in the name, so "request" matches any filename containing
 * it. Most formats are FrapiLogFormat, which splits on spaces and prepends captureTime plus two
 * unnamed columns to the given names. Values are mapped to names by position, and a null name
 * drops its column. The anonymous formats either pass the text through or pull key=value pairs out
 * with their own regexes.
 */
package com.valbevan.fusionreactor.sdk.log.converter.format;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This contains all the different objects that handle different types of log file.
 */
public interface LogFormats {

    /**
     * Shared by REQUEST and by CRASH_PROTECTION. It must stay declared before CRASH_PROTECTION,
     * because interface fields are initialised in textual order and mergeFields would otherwise
     * receive null. Reordering the names changes which column each name labels.
     */
    String[] REQUEST_FIELDS = {"requestID", "txnStatus", "crashProtection", "threadName", "clientAddress", "method", "url", "executionTime", "usedMemoryPercent", "maxMemory", "usedMemory", "totalMemory", "freeMemory", "queryString", "statusCode", "cpuTime", "amfMethods", "jSessionID", "cfID", "cfToken", "jdbcQueriesRun", "jdbcTotalTime", "jdbcTotalExecutionTime", "jdbcTotalRowCount", "bytes", "timeToFirstByte", "timeToLastByte", "timeToStreamOpen", "timeToStreamClose", "userAgent", "traceID", "databaseTime", "apiTime"};

    /**
     * Seven names plus the three Frapi prefix columns need at least 10 values. A line that splits
     * into fewer is written as a single message= field instead.
     */
    ILogFormat CLOUD_STATE = new FrapiLogFormat("cloud-state", new String[]{"channel", "changeType", "old",
            "new", "licenseKey", "msg", "exceptionChain"
    }, " ");

    /**
     * A plain DelimitedLogFormat with no captureTime prefix, so the first column maps straight to
     * startTs.
     */
    ILogFormat DATAPACK_TRANSPORT = new DelimitedLogFormat("datapack-transport", new String[]{"startTs",
            "logVersion", "type", "irmID", "datapackTime", "datapackDate", "transportName", "transportPriority",
            "comment"
    }, " ");

    ILogFormat DBPOOLSTATS = new FrapiLogFormat("dbpoolstats", new String[]{"avg_open_connection_count",
            "avg_total_connection_count", "dsn", "max_connection_count", "open_connection_count",
            "total_connection_count"
    }, " ");

    ILogFormat HITCOUNTSTATS = new FrapiLogFormat("hitcountstats", new String[]{"templateHitCount", "gatewayHitCount",
            "flashHitCount", "rcfcHitCount", "wsHitCount", "totalHitCount", "deltaTotalHitCount", "deltaCaptureTime"
    }, " ");

    ILogFormat REALTIMESTATS = new FrapiLogFormat("realtimestats", new String[]{"activeSessionCount",
            "applicationScopeSize", "avgResponseTime", "cachedQueryCount", "cfcReqQueued", "cfcReqRunning",
            "cfcReqTimedOut", "cfThreadQueued", "cfThreadRunning", "concurrentUserCount", "flashRemotingReqQueued",
            "flashRemotingReqRunning", "flashRemotingReqTimedOut", "jvmFreeMemory", "jvmUsedMemory",
            "queryCacheHitRatio", "queryCacheSize", "reqQueued", "reqRunning", "reqTimedOut", "requestLoad",
            "serverScopeSize", "sessionScopeSize", "templateCacheCount", "templateCacheHitRatio", "templateCacheSize",
            "templateReqQueued", "templateReqRunning", "templateReqTimedOut", "throttleQueueSize",
            "totalThrottleMemoryUsed", "webServiceReqQueued", "webServiceReqRunning", "webServiceReqTimedOut",
            "memoryMonitorEnabled", "profilingEnabled"
    }, " ");

    ILogFormat CLASSES = new FrapiLogFormat("classes", new String[]{"total", "loaded", "unloaded"}, " ");

    /**
     * Anchored so that only the exact name "crashprotection" matches; otherwise find() would also
     * claim "crashprotection-json". The merged list holds 13 + 33 = 46 names, plus 3 prefix
     * columns, giving 49.
     */
    ILogFormat CRASH_PROTECTION = new FrapiLogFormat("^crashprotection$", mergeFields(new String[]{"protection",
            "actionType", "memCurrent", "memThreshold", "reqCurrent", "reqThreshold", "timeoutCurrent",
            "timeoutThreshold", "serverId", "script", "reqLogCaptureTime", "logfileversion", "serverStartTime"
    }, REQUEST_FIELDS), " ");

    /**
     * Returns the JSON unchanged, with no level prefix and no traceID/threadID extras appended, so
     * the body stays JSON.
     */
    ILogFormat CRASH_PROTECTION_JSON = new ALogFormat("crashprotection-json") {
        @Override
        public String process(String text) {
            return text;
        }

        @Override
        public boolean includeLevel() {
            return false;
        }

        @Override
        public boolean addExtras() {
            return false;
        }
    };

    ILogFormat HEARTBEAT = new FrapiLogFormat("heartbeat",
            new String[]{"beat", "up", "down", "frapiCleanShutdown", "date"},
            " ");

    ILogFormat HTTP = new ALogFormat("HTTP") {

        // Keys come out in HashMap iteration order, not in insertion order. A key appears only if
        // its pattern matched.
        private final Map<String, Pattern> patterns = new HashMap<>();

        {
            // Captures bracketed digits, so "[42]" gives id=42.
            Pattern id = Pattern.compile("\\[([0-9]*)]");
            // This matches a space-delimited three-digit number from 100 to 599, as a status code
            // is written.
            Pattern statusCode = Pattern.compile(" ([1-5][0-9][0-9]) ");
            Pattern contentLength = Pattern.compile("content-length '([0-9]*)?'");
            Pattern url = Pattern.compile("(https?[^ ]*)");
            Pattern method = Pattern.compile("(GET|POST|PUT|PATCH|DELETE|HEAD|OPTIONS)");
            // The greedy .* runs the capture to the last quote on the line, so "duration '12ms' x
            // 'y'" captures everything from 12ms to the final y.
            Pattern duration = Pattern.compile("duration '(.*)'");
            patterns.put("id", id);
            patterns.put("status", statusCode);
            patterns.put("contentLength", contentLength);
            patterns.put("url", url);
            patterns.put("method", method);
            patterns.put("duration", duration);
        }

        @Override
        public String process(String text) {
            StringBuilder message = new StringBuilder();

            for (String key : patterns.keySet()) {
                Pattern pattern = patterns.get(key);
                Matcher matcher = pattern.matcher(text);

                // Only the first match of each pattern is used, taken from group 1.
                if (matcher.find()) {
                    if (message.length() > 0) {
                        message.append(" ");
                    }
                    message.append(key);
                    message.append("=");
                    message.append(matcher.group(1));
                }
            }
            return message.toString();
        }

        @Override
        public boolean includeLevel() {
            return true;
        }
    };

    ILogFormat JDBC = new FrapiLogFormat("jdbc", new String[]{"id", "threadName", "address", "method",
            "description", "type", "startTime", "endTime", "resultSetCloseTime", "executionElapsedTime",
            "totalResultSetElapsedTime", "rowHighWatermark", "isPreparedStatement", "rowLimiterActivated", "metricName",
            "statement", "stackTrace", "query", "eventText"
    }, " ");

    ILogFormat NOTIFICATION = new FrapiLogFormat("notification",
            new String[]{"action", "severity", "source", "title", "message", "id"},
            " ");

    ILogFormat REQUEST = new FrapiLogFormat("request", REQUEST_FIELDS, " ");

    /**
     * Null names consume a column without writing it, which keeps the following names aligned with
     * their positions.
     */
    ILogFormat RESOURCE = new FrapiLogFormat("resource", new String[]{null, "memUsedPercent",
            "memMax", "memUsed", "memAlloc", "memFree", null, "cpuProcess", "cpuSystem", null,
            "requestTotalRequestCount", "requestLastHistoryCount", "requestCount", "requestRequestQueueSize",
            "historyCountDelta", "requestPerSecond", "historyRuntimeDelta", null, "jdbcTotalRequestCount",
            "jdbcLastHistoryCount", "jdbcCount", "jdbcRequestQueueSize", "jdbcHistoryCountDelta",
            "jdbcRequestPerSecond", "jdbcHistoryRuntimeDelta", null, "avgReqRuntime", "avgJDBCRuntime", null,
            "lastErrCount", "errCountDelta", "errDurationDelta", "errPerSecond"
    }, " ");

    ILogFormat THREAD_STATE = new FrapiLogFormat("thread-state", new String[]{"new", "blocked",
            "runnable", "waiting", "timedWaiting", "terminated", "total"
    }, " ");

    /**
     * Matches any filename containing "memory-". The same holds for GC with "gc-".
     */
    ILogFormat POOL = new FrapiLogFormat("memory-.*", new String[]{"name", "type", "collectionUsedPercent",
            "collectionUsed", "collectionCommitted", "collectionInit", "collectionMax", "collectionThresholdCount",
            "collectionThreshold", "isCollectionThresholdExceeded", "usageUsedPercent", "usageUsed", "usageCommitted",
            "usageInit", "usageMax", "usageThresholdCount", "usageThreshold", "isUsageThresholdExceeded",
            "peakUsedPercent", "peakUsed", "peakCommitted", "peakInit", "peakMax"
    }, " ");

    ILogFormat GC = new FrapiLogFormat("gc-.*", new String[]{"name", "countDelta", "collectionTimeDelta"}, " ");

    ILogFormat MEMORYSUMMARY = new FrapiLogFormat("memorysummary", new String[]{"heapUsedPercent", "heapUsed",
            "heapCommitted", "heapInit", "heapMax", "nonHeapUsedPercent", "nonHeapUsed", "nonHeapCommitted",
            "nonHeapInit", "nonHeapMax", "objectPendingFinalizationCount"
    }, " ");

    /**
     * Passes the text through without a level prefix. Extras are still appended, because the
     * default addExtras returns true.
     */
    ILogFormat RAW = new ALogFormat("fr-probi|odl|plugin-*|osgi|std[out|err]|fr-coldfusion-log|juli-.*") {
        @Override
        public String process(String text) {
            return text;
        }

        @Override
        public boolean includeLevel() {
            return false;
        }
    };

    // --------------------------  HELPER
    // ---------------------------------------------------------------------------------------

    static String[] mergeFields(String[] a, String[] b) {
        // Concatenates a then b, so in CRASH_PROTECTION the crash columns come before the request
        // columns.
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
