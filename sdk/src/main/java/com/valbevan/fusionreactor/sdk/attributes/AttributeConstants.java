/*
 * Declares the fixed set of OpenTelemetry attribute keys the agent writes onto spans, metrics and
 * resources, each constant fixing both the wire name and the value type (string, boolean, long,
 * double or string list). Because an AttributeKey carries its type, setting a value of the wrong
 * type fails to compile instead of producing a mistyped attribute. Interface fields are implicitly
 * public static final, so every key is a shared constant created once when the interface is
 * initialised. Two entries are AttributeKeyTemplate rather than AttributeKey and yield one
 * concrete key per suffix supplied at the call site.
 */
package com.valbevan.fusionreactor.sdk.attributes;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.semconv.AttributeKeyTemplate;

import java.util.List;

/**
 * All the attributes used by APM to report additional data to users.
 */
@SuppressWarnings("unused")
public interface AttributeConstants {
    /**
     * Sampling keys: the sampler and its reason are free strings, while the two flags below are
     * booleans.
     */
    AttributeKey<String> SAMPLER_KEY = AttributeKey.stringKey("sampler");
    AttributeKey<String> SAMPLE_REASON_KEY = AttributeKey.stringKey("sample_reason");
    AttributeKey<Boolean> TOO_MANY_CHILDREN_KEY = AttributeKey.booleanKey("too_many_children");
    AttributeKey<Boolean> UNSAMPLED_ITT_KEY = AttributeKey.booleanKey("is_unsampled_ITT");

    /**
     * Uses a dotted "fr." name, unlike the plain names around it.
     */
    AttributeKey<Boolean> INTERNAL_SPAN_KEY = AttributeKey.booleanKey("fr.internal");

    /**
     * The wire name is "flv"; METRICS_FLAVOUR_KEY further down writes "flavor", so the two are
     * separate attributes and not interchangeable.
     */
    AttributeKey<String> FLAVOUR_KEY = AttributeKey.stringKey("flv");
    AttributeKey<String> SUB_FLAVOUR_KEY = AttributeKey.stringKey("subFlavour");
    AttributeKey<String> DESCRIPTION_KEY = AttributeKey.stringKey("description");
    /**
     * APP_NAME_SOURCE_KEY ("apps") and TXN_NAME_SOURCE_KEY ("tans") below are distinct keys from
     * these, not aliases.
     */
    AttributeKey<String> APP_NAME_KEY = AttributeKey.stringKey("app_name");
    /**
     * Distinct from METRICS_TXN_NAME_KEY ("txn_name"), which carries a transaction name under a
     * different wire name.
     */
    AttributeKey<String> TXN_NAME_KEY = AttributeKey.stringKey("tann");
    AttributeKey<String> TXN_ID_KEY = AttributeKey.stringKey("txnId");
    /**
     * Thread id is a long while the thread name is a string; both share the "thread." prefix.
     */
    AttributeKey<Long> THREAD_ID_KEY = AttributeKey.longKey("thread.id");
    AttributeKey<String> THREAD_NAME_KEY = AttributeKey.stringKey("thread.name");
    /**
     * Duration is stored as a long; the unit is set by whoever writes it.
     */
    AttributeKey<Long> DURATION_KEY = AttributeKey.longKey("dur");
    /**
     * The direct count and the total count are separate longs, so the total can be set without
     * recomputing the direct figure and vice versa.
     */
    AttributeKey<Long> DIRECT_CULL_COUNT_KEY =
            AttributeKey.longKey("direct_children.culled.count");
    AttributeKey<Long> TOTAL_CULL_COUNT_KEY = AttributeKey.longKey("total_children.culled.count");

    /**
     * Transaction identifiers are strings. CLIENT_ID_KEY writes "clientId", whereas
     * METRICS_CLIENT_ID_KEY writes "client_id".
     */
    AttributeKey<String> MASTER_TXN_ID_KEY = AttributeKey.stringKey("mstr");
    AttributeKey<String> PARENT_TXN_ID_KEY = AttributeKey.stringKey("parentTxnId");
    AttributeKey<String> CLIENT_ID_KEY = AttributeKey.stringKey("clientId");

    /**
     * The throwable is one string-array attribute, so a whole list of lines travels as a single
     * value; its type name goes separately as a plain string.
     */
    AttributeKey<List<String>> THROWABLE_KEY = AttributeKey.stringArrayKey("throwable");
    AttributeKey<String> THROWABLE_TYPE_KEY = AttributeKey.stringKey("throType");

    /**
     * String-array key: several reasons can be attached as one attribute.
     */
    AttributeKey<List<String>> ITT_REASON_KEY = AttributeKey.stringArrayKey("reason");

    AttributeKey<Long> PER_TXN_FLAVOR_ID_KEY = AttributeKey.longKey("fid");

    AttributeKey<Long> THREAD_ALLOCATED_BYTES_KEY = AttributeKey.longKey("tab");

    /**
     * Two parallel groups of five long keys, "ghs.*" and "ghe.*", each with free, max, used, usedp
     * and tot suffixes; keep both groups in step when adding a field.
     */
    AttributeKey<Long> GHS_FREE_KEY = AttributeKey.longKey("ghs.free");
    AttributeKey<Long> GHS_MAX_KEY = AttributeKey.longKey("ghs.max");
    AttributeKey<Long> GHS_USED_KEY = AttributeKey.longKey("ghs.used");
    AttributeKey<Long> GHS_USED_PERCENT_KEY = AttributeKey.longKey("ghs.usedp");
    AttributeKey<Long> GHS_TOTAL_KEY = AttributeKey.longKey("ghs.tot");
    AttributeKey<Long> GHE_FREE_KEY = AttributeKey.longKey("ghe.free");
    AttributeKey<Long> GHE_MAX_KEY = AttributeKey.longKey("ghe.max");
    AttributeKey<Long> GHE_USED_KEY = AttributeKey.longKey("ghe.used");
    AttributeKey<Long> GHE_USED_PERCENT_KEY = AttributeKey.longKey("ghe.usedp");
    AttributeKey<Long> GHE_TOTAL_KEY = AttributeKey.longKey("ghe.tot");

    /**
     * The four boolean flags after the two source keys are all stored as true or false, not as
     * strings.
     */
    AttributeKey<String> APP_NAME_SOURCE_KEY = AttributeKey.stringKey("apps");
    AttributeKey<String> TXN_NAME_SOURCE_KEY = AttributeKey.stringKey("tans");
    AttributeKey<Boolean> REJECTED_KEY = AttributeKey.booleanKey("rej");
    AttributeKey<Boolean> STOPPED_KEY = AttributeKey.booleanKey("stpd");
    AttributeKey<Boolean> SOFT_KILLED_KEY = AttributeKey.booleanKey("sk");
    AttributeKey<Boolean> METRICS_INHIBITED_KEY = AttributeKey.booleanKey("cpx");

    /**
     * String array, so several ids fit in a single attribute.
     */
    AttributeKey<List<String>> PROFILE_ID_KEY = AttributeKey.stringArrayKey("pid");

    /**
     * A string id followed by a mix of request and response details; note BUFFER_SIZE_KEY is the
     * only long in this group.
     */
    AttributeKey<String> EVENT_SNAPSHOT_ID_KEY = AttributeKey.stringKey("event_snapshot_id");
    AttributeKey<Boolean> COMPRESSED_KEY = AttributeKey.booleanKey("cmp");
    AttributeKey<String> CONTENT_TYPE_KEY = AttributeKey.stringKey("ct");
    AttributeKey<String> CONTEXT_PATH_KEY = AttributeKey.stringKey("cp");
    AttributeKey<String> PROTOCOL_KEY = AttributeKey.stringKey("prcl");
    AttributeKey<String> SESSION_ID_KEY = AttributeKey.stringKey("rsid");
    AttributeKey<Boolean> SECURE_KEY = AttributeKey.booleanKey("sec");
    AttributeKey<Long> BUFFER_SIZE_KEY = AttributeKey.longKey("bs");
    AttributeKey<String> ENCODING_KEY = AttributeKey.stringKey("ce");
    AttributeKey<Boolean> COMMITTED_KEY = AttributeKey.booleanKey("cmmt");

    /**
     * String-array key, one entry per list element.
     */
    AttributeKey<List<String>> FLAVOUR_STATS_KEY = AttributeKey.stringArrayKey("flv_stats");


    /**
     * Every key from here to SOURCE_KEY shares the "properties." prefix, so they group under one
     * namespace on the receiving side.
     */
    AttributeKey<String> URL_KEY = AttributeKey.stringKey("properties.url");
    AttributeKey<String> STATUS_KEY = AttributeKey.stringKey("properties.s");
    AttributeKey<String> QUERY_STRING_KEY = AttributeKey.stringKey("properties.q");
    AttributeKey<Long> THREAD_CPU_KEY = AttributeKey.longKey("properties.cpu");
    AttributeKey<Long> CONTENT_LENGTH_KEY = AttributeKey.longKey("properties.rcl");
    // JDBC metrics
    AttributeKey<Long> JDBC_QUERIES_RUN_KEY = AttributeKey.longKey("properties.jqr");
    /**
     * Totals for the JDBC figures are longs, while the min/max/avg keys below are doubles; writing
     * an averaged value into a long key would need a cast.
     */
    AttributeKey<Long> JDBC_TOTAL_TIME_KEY = AttributeKey.longKey("properties.jtt");
    AttributeKey<Long> JDBC_TOTAL_EXECUTION_TIME_KEY = AttributeKey.longKey("properties.jte");
    AttributeKey<Long> JDBC_TOTAL_ROW_COUNT_KEY = AttributeKey.longKey("properties.jtr");
    AttributeKey<String> AMF_KEY = AttributeKey.stringKey("properties.amf");
    /**
     * Three min/max/avg triples of doubles for the jtt, jet and jrc figures.
     */
    AttributeKey<Double> JTT_MIN_KEY = AttributeKey.doubleKey("properties.jttmin");
    AttributeKey<Double> JTT_MAX_KEY = AttributeKey.doubleKey("properties.jttmax");
    AttributeKey<Double> JTT_AVG_KEY = AttributeKey.doubleKey("properties.jttavg");
    AttributeKey<Double> JET_MIN_KEY = AttributeKey.doubleKey("properties.jetmin");
    AttributeKey<Double> JET_MAX_KEY = AttributeKey.doubleKey("properties.jetmax");
    AttributeKey<Double> JET_AVG_KEY = AttributeKey.doubleKey("properties.jetavg");
    AttributeKey<Double> JRC_MIN_KEY = AttributeKey.doubleKey("properties.jrcmin");
    AttributeKey<Double> JRC_MAX_KEY = AttributeKey.doubleKey("properties.jrcmax");
    AttributeKey<Double> JRC_AVG_KEY = AttributeKey.doubleKey("properties.jrcavg");
    AttributeKey<String> STREAM_DATA_KEY = AttributeKey.stringKey("properties.strm");
    AttributeKey<Long> EXECUTION_ELAPSED_TIME_KEY = AttributeKey.longKey("properties.exec");
    AttributeKey<Long> ROW_HIGH_WATERMARK_KEY = AttributeKey.longKey("properties.rc");
    /**
     * Booleans for the prepared-statement and row-limiter flags; the surrounding keys in this
     * block are strings or longs.
     */
    AttributeKey<Boolean> PREPARED_STATEMENT_KEY = AttributeKey.booleanKey("properties.p");
    AttributeKey<Boolean> ROW_LIMITER_ACTIVATED_KEY = AttributeKey.booleanKey("properties.rl");
    /**
     * The JDBC duration is written as "properties.total", not as "dur" like DURATION_KEY.
     */
    AttributeKey<Long> JDBC_DURATION_KEY = AttributeKey.longKey("properties.total");
    AttributeKey<String> SOURCE_KEY = AttributeKey.stringKey("properties.src");



    AttributeKey<String> EXPLANATION_KEY = AttributeKey.stringKey("expln");


    /**
     * Only this messaging key and the queue-time key below are fixed names; the header key after
     * them varies per header.
     */
    AttributeKey<String> MESSAGING_DESTINATION_KIND =
            AttributeKey.stringKey("messaging.destination_kind");
    /**
     * Queue time is a long, and the "_ms" suffix in the name marks it as milliseconds.
     */
    AttributeKey<Long> MESSAGING_QUEUE_TIME_KEY =
            AttributeKey.longKey("messaging.queue_time_ms");
    /**
     * A template, not a key: calling getAttributeKey with a header name yields a string-array key
     * named "messaging.header." plus that name, e.g. "content_type" gives
     * "messaging.header.content_type".
     */
    AttributeKeyTemplate<List<String>> MESSAGING_HEADERS_KEY =
            AttributeKeyTemplate.stringArrayKeyTemplate("messaging.header");


    /**
     * Template producing one string key per path parameter, e.g. suffix "id" gives
     * "http.request.route.path_parameter.id".
     */
    AttributeKeyTemplate<String> HTTP_PATH_PARAMS_KEY =
            AttributeKeyTemplate.stringKeyTemplate("http.request.route.path_parameter");


    /**
     * Crash-protection keys: the threshold is a long while the measured value is a double, so the
     * two cannot share a type when compared.
     */
    AttributeKey<String> CRASH_PROTECTION_ID = AttributeKey.stringKey("crash_protection.id");
    AttributeKey<String> CRASH_PROTECTION_TYPE = AttributeKey.stringKey("crash_protection.type");
    AttributeKey<Long> CRASH_PROTECTION_THRESHOLD =
            AttributeKey.longKey("crash_protection.threshold");
    AttributeKey<Double> CRASH_PROTECTION_VALUE = AttributeKey.doubleKey("crash_protection.value");
    AttributeKey<String> CRASH_PROTECTION_URL = AttributeKey.stringKey("crash_protection.url");
    AttributeKey<String> CRASH_PROTECTION_ACTION =
            AttributeKey.stringKey("crash_protection.action");

    AttributeKey<String> TXN_TRACE_ID_KEY = AttributeKey.stringKey("txnTraceId");

    AttributeKey<String> METRICS_TXN_NAME_KEY = AttributeKey.stringKey("txn_name");

    /**
     * Plain label names for metrics rather than span attributes; they carry no dotted prefix.
     */
    AttributeKey<String> DB_LABEL_KEY = AttributeKey.stringKey("database");
    AttributeKey<String> TABLE_LABEL_KEY = AttributeKey.stringKey("table");
    AttributeKey<String> ACTION_LABEL_KEY = AttributeKey.stringKey("action");

    AttributeKey<String> TYPE_KEY = AttributeKey.stringKey("type");
    AttributeKey<String> STATE_KEY = AttributeKey.stringKey("state");
    AttributeKey<String> CLOUD_KEY = AttributeKey.stringKey("cloud");
    AttributeKey<String> METRICS_STATUS_KEY = AttributeKey.stringKey("status");
    AttributeKey<String> GC_KEY = AttributeKey.stringKey("gc");
    AttributeKey<String> MODE_KEY = AttributeKey.stringKey("mode");
    AttributeKey<String> POOL_KEY = AttributeKey.stringKey("pool");
    AttributeKey<String> DEVICE_KEY = AttributeKey.stringKey("device");
    AttributeKey<String> AREA_KEY = AttributeKey.stringKey("area");
    /**
     * Writes "flavor", not the "flv" used by FLAVOUR_KEY.
     */
    AttributeKey<String> METRICS_FLAVOUR_KEY = AttributeKey.stringKey("flavor");


    /**
     * The start timestamp is stored as a string, not a number.
     */
    AttributeKey<String> SCOPE_KEY = AttributeKey.stringKey("scope");
    AttributeKey<String> START_TS_KEY = AttributeKey.stringKey("start_ts");
    AttributeKey<String> VERSION_KEY = AttributeKey.stringKey("version");
    AttributeKey<String> VENDOR_KEY = AttributeKey.stringKey("vendor");
    AttributeKey<String> RUNTIME_KEY = AttributeKey.stringKey("runtime");

    AttributeKey<String> BUILD_NUM_KEY = AttributeKey.stringKey("build_no");
    AttributeKey<String> REVISION_KEY = AttributeKey.stringKey("revision");
    AttributeKey<String> BRANCH_KEY = AttributeKey.stringKey("branch");

    /**
     * Names under the "db.coldfusion." prefix, one for the query name and one for the datasource
     * name.
     */
    AttributeKey<String> CF_QUERY_NAME_KEY = AttributeKey.stringKey("db.coldfusion.query.name");
    AttributeKey<String> CF_DATASOURCE_KEY = AttributeKey.stringKey("db.coldfusion.datasource.name");

    /**
     * String keys under the "fusionreactor.server." prefix, unlike FR_KEY below, which is a
     * boolean named just "fusionreactor".
     */
    AttributeKey<String> FR_SERVER_NAME_KEY = AttributeKey.stringKey("fusionreactor.server.name");
    AttributeKey<String> FR_SERVER_VERSION_KEY =
            AttributeKey.stringKey("fusionreactor.server.version");

    /**
     * Labels named "job" and "instance".
     */
    AttributeKey<String> JOB_KEY = AttributeKey.stringKey("job");
    AttributeKey<String> INSTANCE_KEY = AttributeKey.stringKey("instance");

    AttributeKey<Boolean> FR_KEY = AttributeKey.booleanKey("fusionreactor");

    AttributeKey<String> CLOUD_GROUP_KEY = AttributeKey.stringKey("group");

    /**
     * The docker flag is a boolean and the container id a string.
     */
    AttributeKey<Boolean> DOCKER_KEY = AttributeKey.booleanKey("docker");
    AttributeKey<String> CONTAINER_ID_KEY =
            AttributeKey.stringKey("container_id");

    /**
     * Snake-case twin of CLIENT_ID_KEY ("clientId"); the two write different attribute names.
     */
    AttributeKey<String> METRICS_CLIENT_ID_KEY = AttributeKey.stringKey("client_id");


}
