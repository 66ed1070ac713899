package com.valbevan.fusionreactor.plugin.observability.api.common.config;

/**
 * The per-signal shipping settings that come with the license, as JSON in the configuration key
 * observability.sdk.shipping.config.json or on an SdkConfigEvent. A null part means "not set".
 */
public class SdkConfigResponse {

    /**
     * Where a signal is sent.
     */
    public enum DestinationType {
        /**
         * NONE is a choice of its own, unlike a null destinationType, which means not set.
         */
        NONE,
        FR,
        CUSTOM
    }

    /**
     * The OTLP transport.
     */
    public enum DataProtocol {
        GRPC,
        HTTP
    }

    /**
     * How requests are compressed.
     */
    public enum Compression {
        /**
         * NONE is an explicit choice; a null compression means not set.
         */
        NONE,
        GZIP,
        SNAPPY
    }

    /**
     * The wire format of logs.
     */
    public enum DataFormat {
        OTLP,
        LOKI
    }

    /**
     * The settings of one signal.
     */
    public static class Config {
        public DestinationType destinationType;
        public DataProtocol dataProtocol;
        public String endpoint;
        /** OTLP header form: "key=value,key2=value2". */
        public String headers;
        public Compression compression;
        public DataFormat dataFormat;
    }

    /**
     * Public fields with no accessors, so whatever fills them from the JSON must match these
     * names.
     */
    public Config metrics;
    public Config logs;
    public Config traces;
}
