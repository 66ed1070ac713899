/*
 * Takes the place of a real trace exporter when export is turned off. export, flush and shutdown
 * do nothing and report success, so any spans handed to it are discarded. The status getters
 * return the reason given at construction and fixed values: -1 for rates, backoff and timeout, 0
 * for queue size, "n/a" for the endpoint and null for the last result.
 */
package com.valbevan.fusionreactor.sdk.trace.exporter;

import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;

public class NoopSpanExporter implements SpanExporter, ITelemetryShipper {

  /**
   * Returned as-is by getEnabledState; the constructor does not check that it is a disabled state.
   */
  private final EnabledState disabledReason;

  public NoopSpanExporter( EnabledState disabledReason ) {
    this.disabledReason = disabledReason;
  }

  @Override
  public void close() {
  }

  @Override
  public CompletableResultCode export( final Collection<SpanData> spanData ) {
    // Success is returned for any input, including an empty or null collection, since the spans
    // are never read.
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public CompletableResultCode flush() {
    return CompletableResultCode.ofSuccess();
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
    // Callers must handle null here, because no request is ever made.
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
    return DataType.TRACES;
  }

  @Override
  public CompletableResultCode shutdown() {
    return CompletableResultCode.ofSuccess();
  }
}
