package com.valbevan.fusionreactor.plugin.observability.api.common.shipper;

import java.util.Locale;

/**
 * The status of one exporter of one signal, published as a service for status pages. The default
 * bodies answer for exporters that have no such figure.
 */
public interface ITelemetryShipper {

    /**
     * Whether the exporter ships, or why not.
     */
    enum EnabledState {
        /**
         * The three DISABLED_ values keep apart why an exporter does not ship: its license, its
         * configuration, or an error.
         */
        ENABLED,
        DISABLED_LICENSE,
        DISABLED_CONFIG,
        DISABLED_ERROR
    }

    /**
     * How a request body is compressed.
     */
    enum Compression {
        NONE,
        GZIP,
        SNAPPY;

        /**
         * Reads a name in any case ("gzip", "GZIP"); null or an unknown name gives NONE.
         */
        public static Compression fromString(String name) {
            if (name != null) {
                for (Compression compression : values()) {
                    // The input is trimmed and upper-cased with the root locale, so " gzip "
                    // matches GZIP whatever the default locale. This is redone for each constant
                    // compared.
                    if (compression.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
                        return compression;
                    }
                }
            }
            return NONE;
        }
    }

    /**
     * The signal shipped.
     */
    enum DataType {
        LOGS,
        METRICS,
        TRACES
    }

    /**
     * The wire format shipped.
     */
    enum ExporterFormat {
        OTLP,
        LOKI
    }

    EnabledState getEnabledState();

    String getEndpoint();

    int getRequestQueueSize();

    /**
     * The default false means nothing unless an override also makes hasRetryModeInfo return true.
     */
    default boolean isInRetryMode() {
        return false;
    }

    /**
     * Whether isInRetryMode reports a real state.
     */
    default boolean hasRetryModeInfo() {
        return false;
    }

    /**
     * -1 when the exporter collects nothing of its own.
     */
    default long getCollectRate() {
        return -1;
    }

    long getShipRate();

    String getCompression();

    long getInitialBackoffMillis();

    long getMaxBackoffMillis();

    double getBackoffMultiplier();

    default boolean hasRetryPredicate() {
        return false;
    }

    /**
     * -1 when retries are not counted.
     */
    default int getMaxRetryAttempts() {
        return -1;
    }

    long getTimeoutMillis();

    /**
     * The outcome of the last request, or null before the first.
     */
    RequestResultHolder getRequestResultHolder();

    String getExporterProtocol();

    ExporterFormat getExporterFormat();

    DataType getDataType();
}
