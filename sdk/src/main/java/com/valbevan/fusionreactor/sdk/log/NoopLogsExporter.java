/*
 * Stands in for a log exporter when log export is off: it accepts every batch and entry and drops
 * it, reports success for each lifecycle call, and returns placeholder status values. Its enabled
 * state is whatever reason the caller passed to the constructor.
 */
package com.valbevan.fusionreactor.sdk.log;

import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

import io.opentelemetry.api.logs.Logger;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.data.LogRecordData;

import java.util.Collection;

public class NoopLogsExporter implements ILogExporter {
  private final EnabledState disabledReason;

  /**
   * The given state is returned unchanged by getEnabledState and is not checked against anything.
   */
  public NoopLogsExporter(EnabledState disabledReason) {
    this.disabledReason = disabledReason;
  }

  @Override public EnabledState getEnabledState() {
    return disabledReason;
  }

  @Override public String getEndpoint() {
    return "n/a";
  }

  @Override public int getRequestQueueSize() {
    return 0;
  }

  /**
   * -1 is the placeholder used for every numeric rate, backoff and timeout setting this exporter
   * lacks.
   */
  @Override public long getCollectRate() {
    return -1;
  }

  @Override public long getShipRate() {
    return -1;
  }

  @Override public String getCompression() {
    return "None";
  }

  @Override public long getInitialBackoffMillis() {
    return -1;
  }

  @Override public long getMaxBackoffMillis() {
    return -1;
  }

  @Override public double getBackoffMultiplier() {
    return -1;
  }

  @Override public boolean hasRetryPredicate() {
    return false;
  }

  @Override public long getTimeoutMillis() {
    return -1;
  }

  @Override public RequestResultHolder getRequestResultHolder() {
    // Callers of getRequestResultHolder must handle null from this exporter.
    return null;
  }

  @Override public String getExporterProtocol() {
    return "http/protobuf";
  }

  @Override public ExporterFormat getExporterFormat() {
    // Reports OTLP format although nothing is ever sent.
    return ExporterFormat.OTLP;
  }

  @Override public DataType getDataType() {
    return DataType.LOGS;
  }

  @Override public CompletableResultCode export(Collection<LogRecordData> logs) {
    return CompletableResultCode.ofSuccess();
  }

  @Override public CompletableResultCode flush() {
    return CompletableResultCode.ofSuccess();
  }

  @Override public CompletableResultCode shutdown() {
    return CompletableResultCode.ofSuccess();
  }

  @Override public void close() {

  }

  /**
   * Entries and the Logger are both ignored, so nothing is emitted.
   */
  @Override public void convertAndEmit(Logger otelLogger, Collection<FusionReactorLogEntry> entries) {

  }
}
