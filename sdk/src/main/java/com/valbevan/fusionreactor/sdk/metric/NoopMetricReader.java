package com.valbevan.fusionreactor.sdk.metric;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.export.CollectionRegistration;
import io.opentelemetry.sdk.metrics.export.MetricReader;

/**
 * The reader used while metrics are disabled: it never collects, so nothing is exported.
 */
public class NoopMetricReader implements MetricReader {

    private static final NoopMetricReader INSTANCE = new NoopMetricReader();

    public static MetricReader getInstance() {
        return INSTANCE;
    }

    /**
     * The registration is dropped, so this reader never holds a handle to collect with and never
     * pulls any metrics.
     */
    @Override
    public void register(CollectionRegistration registration) {
    }

    /**
     * Nothing is buffered, so flush and shutdown succeed at once and may be called any number of
     * times.
     */
    @Override
    public CompletableResultCode forceFlush() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
        // Cumulative is returned for every instrument type; since nothing is collected, the choice
        // affects no output.
        return AggregationTemporality.CUMULATIVE;
    }
}
