package com.valbevan.fusionreactor.sdk;

import com.valbevan.fusionreactor.plugin.observability.api.common.ISignalStateProvider;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.sdk.metric.IMetricWithCleanUp;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.logs.Logger;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.propagation.TextMapPropagator;

import java.util.Collection;
import java.util.Map;

/**
 * An interface used by observability signal components to interact with OpenTelemetry.
 */
public interface ISdkProvider extends ISignalStateProvider {
    /**
     * Name used for the public instruments returned by this provider.
     */
    String LIB_NAME = "FusionReactor";
    /**
     * Separate name that keeps the internal tracer's spans apart from the public ones.
     */
    String INTERNAL_LIB_NAME = "FusionReactor_internal";

    /**
     * Gets the raw OTel SDK.
     */
    OpenTelemetry getOTelSdk();

    /**
     * Gets an OTel {@link Meter}.
     */
    Meter getOtelMeter();

    /**
     * Gets an OTel log {@link Logger}.
     *
     * @return the OTel log {@link Logger}
     */
    Logger getOTelLogger();

    /**
     * Gets an OTel {@link Tracer}.
     *
     * @return the OTel {@link Tracer}
     */
    Tracer getOTelTracer();

    /**
     * Returns a tracer for the provider's own spans, kept separate from the public tracer.
     */
    Tracer getInternalTracer();

    /**
     * Changes the trace sample ratio.
     */
    void changeTraceSampleRatio(double ratio);

    /**
     * Gets the registered propagator.
     *
     * @return the propagator.
     */
    TextMapPropagator getPropagator();

    /**
     * Exports the provided FusionReactor logs.
     *
     * @param logEntries the list of log entries to send
     */
    void exportFusionReactorLogs(Collection<FusionReactorLogEntry> logEntries);

    /**
     * Gets a map of the resource attributes.
     *
     * @return the resource attributes
     */
    Map<String, String> getResourceMap();

    /**
     * Adds a metric to the cleanup list.
     *
     * @param metric the metric to add.
     */
    void registerCleanupMetric(IMetricWithCleanUp metric);

    /**
     * Clears the cleanup list.
     */
    void clearCleanupMetrics();
}
