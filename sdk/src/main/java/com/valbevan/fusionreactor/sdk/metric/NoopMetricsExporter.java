/*
 * Represents a metrics shipper that is switched off: export, flush and shutdown succeed at once
 * without sending anything. Status queries return the disabled reason given at construction along
 * with fixed values such as -1 for rates, backoff and timeout, 0 for the queue and n/a for the
 * endpoint. Temporality is cumulative, as in FusionReactorMetricsExporter.
 */
package com.valbevan.fusionreactor.sdk.metric;

import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.AggregationTemporalitySelector;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.Collection;

public class NoopMetricsExporter implements MetricExporter, ITelemetryShipper {

  /**
   * Returned as given from getEnabledState, so whatever reason the caller passes is what gets
   * reported.
   */
  private final EnabledState disabledReason;

  public NoopMetricsExporter(EnabledState disabledReason) {
    this.disabledReason = disabledReason;
  }

  @Override
  public EnabledState getEnabledState() {
    return disabledReason;
  }

  @Override
  public String getEndpoint() {
    return "n/a";
  }

  @Override
  public int getRequestQueueSize() {
    return 0;
  }

  @Override
  public long getCollectRate() {
    // -1 is used here and in the backoff and timeout getters to show the value does not apply.
    return -1;
  }

  @Override
  public long getShipRate() {
    return -1;
  }

  @Override
  public String getCompression() {
    return "None";
  }

  @Override
  public long getInitialBackoffMillis() {
    return -1;
  }

  @Override
  public long getMaxBackoffMillis() {
    return -1;
  }

  @Override
  public double getBackoffMultiplier() {
    return -1;
  }

  @Override
  public boolean hasRetryPredicate() {
    return false;
  }

  @Override
  public long getTimeoutMillis() {
    return -1;
  }

  @Override
  public RequestResultHolder getRequestResultHolder() {
    // No request is ever made, so there is no result, and callers must handle null.
    return null;
  }

  @Override
  public String getExporterProtocol() {
    return "http/protobuf";
  }

  @Override
  public ExporterFormat getExporterFormat() {
    return ExporterFormat.OTLP;
  }

  @Override
  public DataType getDataType() {
    return DataType.METRICS;
  }

  @Override
  public CompletableResultCode export(final Collection<MetricData> metrics) {
    // The batch is discarded but reported as successfully exported.
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public CompletableResultCode flush() {
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public CompletableResultCode shutdown() {
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public AggregationTemporality getAggregationTemporality(final InstrumentType instrumentType) {
    // Cumulative for every instrument type, so temporality matches FusionReactorMetricsExporter.
    return AggregationTemporalitySelector.alwaysCumulative()
        .getAggregationTemporality(instrumentType);
  }

  @Override
  public void close() {

  }
}
