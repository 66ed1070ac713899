/*
 * Sends metrics to FusionReactor as OTLP http/protobuf and also reports its settings and state as
 * an ITelemetryShipper. Export hands the batch to a MetricReusableDataMarshaler, which serializes
 * it in the configured memory mode and passes the result to the FusionReactorHttpExporter's export
 * method. That HTTP exporter holds the request queue, retry mode and backoff constants that the
 * status getters report. The remaining getters read from the ExporterConfig or return fixed
 * values, and the enabled state is taken from the license supplier on each call.
 */
package com.valbevan.fusionreactor.sdk.metric;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.sdk.config.Config;
import com.valbevan.fusionreactor.sdk.exporter.ExporterConfig;
import com.valbevan.fusionreactor.sdk.exporter.FusionReactorHttpExporter;

import io.opentelemetry.exporter.internal.otlp.metrics.MetricReusableDataMarshaler;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.export.MemoryMode;
import io.opentelemetry.sdk.metrics.Aggregation;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.AggregationTemporalitySelector;
import io.opentelemetry.sdk.metrics.export.DefaultAggregationSelector;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.Collection;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

public class FusionReactorMetricsExporter implements MetricExporter, ITelemetryShipper {

  /**
   * Cumulative for every instrument type, so each export carries running totals rather than
   * per-interval deltas.
   */
  private static final AggregationTemporalitySelector DEFAULT_AGGREGATION_TEMPORALITY_SELECTOR =
      AggregationTemporalitySelector.alwaysCumulative();

  private final DefaultAggregationSelector defaultAggregationSelector;
  private final MetricReusableDataMarshaler marshaler;
  private final FusionReactorHttpExporter httpExporter;
  private final ExporterConfig config;
  private final Supplier<Boolean> licenseState;

  /**
   * Creates a new exporter
   *
   * @param logger  for logging
   * @param service for fetching client
   */
  public FusionReactorMetricsExporter(
      final LogService logger,
      final IHttpFetcherService service,
      final IScheduler scheduler,
      final ExporterConfig config,
      Supplier<Boolean> licenseState) {
    // The SDK's default aggregation per instrument type; nothing here overrides it.
    this.defaultAggregationSelector = DefaultAggregationSelector.getDefault();
    this.httpExporter =
        new FusionReactorHttpExporter(
            DataType.METRICS, logger, service, scheduler, config);

    // Must come after httpExporter is assigned, because the method reference is bound to that
    // instance when it is created; Config.MEMORY_MODE decides whether the marshaler reuses data
    // objects between exports.
    marshaler =
        new MetricReusableDataMarshaler(Config.MEMORY_MODE, httpExporter::export);

    this.config = config;
    this.licenseState = licenseState;
  }

  @Override
  public MemoryMode getMemoryMode() {
    return marshaler.getMemoryMode();
  }

  @Override
  public CompletableResultCode export(final Collection<MetricData> metrics) {
    // Serialization and sending are delegated, and the caller gets the marshaler's result code for
    // this batch.
    return marshaler.export(metrics);
  }

  @Override
  public CompletableResultCode flush() {
    // Reports success at once, without waiting on any request the HTTP exporter may still hold.
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public CompletableResultCode shutdown() {
    // Closes the HTTP exporter and reports success without checking how the close went.
    httpExporter.close();
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
    return DEFAULT_AGGREGATION_TEMPORALITY_SELECTOR.getAggregationTemporality(instrumentType);
  }

  @Override
  public Aggregation getDefaultAggregation(InstrumentType instrumentType) {
    return defaultAggregationSelector.getDefaultAggregation(instrumentType);
  }

  @Override
  public EnabledState getEnabledState() {
    // The supplier is read on every call, so a license change is reflected without rebuilding the
    // exporter.
    return licenseState.get()
        ? EnabledState.ENABLED
        : EnabledState.DISABLED_LICENSE;
  }

  @Override
  public String getEndpoint() {
    return this.config.getEndpoint();
  }

  @Override
  public int getRequestQueueSize() {
    return this.httpExporter.getRequestQueueSize();
  }

  @Override
  public boolean isInRetryMode(){
    return this.httpExporter.isInRetryMode();
  }

  @Override
  public boolean hasRetryModeInfo(){ return true; }

  @Override
  public long getCollectRate() {
    return this.config.getCollectInterval();
  }

  @Override
  public long getShipRate() {
    return this.config.getExportInterval();
  }

  @Override
  public String getCompression() {
    return this.config.getCompression().name();
  }

  @Override
  public long getInitialBackoffMillis() {
    // Backoff figures are the HTTP exporter's static constants, so they do not depend on the
    // ExporterConfig.
    return FusionReactorHttpExporter.BACKOFF_INTERVAL;
  }

  @Override
  public long getMaxBackoffMillis() {
    return FusionReactorHttpExporter.BACKOFF_MAX;
  }

  @Override
  public double getBackoffMultiplier() {
    return FusionReactorHttpExporter.BACKOFF_MULTIPLIER;
  }

  @Override
  public long getTimeoutMillis() {
    // TIMEOUT_DEFAULT is truncated to an int before being widened to the returned long.
    return IHttpRequestBuilder.TIMEOUT_DEFAULT.intValue();
  }

  @Override
  public RequestResultHolder getRequestResultHolder() {
    return this.httpExporter.getRequestResultHolder();
  }

  @Override
  public String getExporterProtocol() {
    // Fixed to match the OTLP format reported below, whatever the configuration says.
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
}
