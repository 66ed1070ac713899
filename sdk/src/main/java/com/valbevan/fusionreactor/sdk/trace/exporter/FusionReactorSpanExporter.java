/*
 * Exports trace spans to the FusionReactor endpoint and reports shipper status. Spans passed to
 * export go to a SpanReusableDataMarshaler, which encodes them as OTLP data in Config.MEMORY_MODE
 * and hands the result to the FusionReactorHttpExporter, which ships it as TRACES. The status
 * getters draw on three sources: the ExporterConfig for endpoint, rates and compression; the HTTP
 * exporter for queue size, retry mode and last result; and constants for backoff and timeout.
 * shutdown closes the HTTP exporter.
 */
package com.valbevan.fusionreactor.sdk.trace.exporter;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.sdk.config.Config;
import com.valbevan.fusionreactor.sdk.exporter.ExporterConfig;
import com.valbevan.fusionreactor.sdk.exporter.FusionReactorHttpExporter;

import io.opentelemetry.exporter.internal.otlp.traces.SpanReusableDataMarshaler;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

/**
 * This is a span exporter that uses {@link SpanReusableDataMarshaler} to marshal traces to OTLP data which is then shipped using {@link
 * FusionReactorHttpExporter}.
 * <p>
 * The wrapper exists to fulfill the interface requirements of {@link SpanExporter} and {@link ITelemetryShipper} while still allowing us to use OTel utils where
 * possible.
 *
 */
public class FusionReactorSpanExporter implements SpanExporter, ITelemetryShipper {
  /** The exporter that collect/marshals data. */
  private final SpanReusableDataMarshaler marshaler;
  /** The exporter that ships the data. */
  private final FusionReactorHttpExporter httpExporter;

  /** The exporter config. */
  private final ExporterConfig config;

  /**
   * Read on every getEnabledState call, so the reported state follows license changes without
   * rebuilding the exporter.
   */
  private final Supplier<Boolean> licenseState;

  public FusionReactorSpanExporter( LogService logger, IHttpFetcherService httpService, IScheduler scheduler,
      ExporterConfig config, Supplier<Boolean> licenseState ) {
    // Must be built before the marshaler, because the method reference on the next line captures
    // the httpExporter field's current value, and a null receiver there would throw.
    this.httpExporter = new FusionReactorHttpExporter( DataType.TRACES, logger, httpService, scheduler, config );
    this.marshaler = new SpanReusableDataMarshaler( Config.MEMORY_MODE, this.httpExporter::export );
    this.config = config;
    this.licenseState = licenseState;
  }

  /** {@inheritDoc} */
  @Override
  public CompletableResultCode export( Collection<SpanData> spans ) {
    // The marshaler encodes the spans and calls httpExporter.export with the result; the returned
    // code is whatever the marshaler returns.
    return this.marshaler.export( spans );
  }

  /** {@inheritDoc} */
  @Override
  public CompletableResultCode flush() {
    // Completes at once without calling the HTTP exporter.
    return CompletableResultCode.ofSuccess();
  }

  /** {@inheritDoc} */
  @Override
  public CompletableResultCode shutdown() {
    // Success is reported without waiting on anything once the HTTP exporter is closed.
    this.httpExporter.close();
    return CompletableResultCode.ofSuccess();
  }

  /** {@inheritDoc} */
  @Override
  public EnabledState getEnabledState() {
    return this.licenseState.get() ? EnabledState.ENABLED : EnabledState.DISABLED_LICENSE;
  }

  /** {@inheritDoc} */
  @Override
  public String getEndpoint() {
    return this.config.getEndpoint();
  }

  /** {@inheritDoc} */
  @Override
  public int getRequestQueueSize() {
    return this.httpExporter.getRequestQueueSize();
  }

  /** {@inheritDoc} */
  @Override
  public boolean isInRetryMode() {
    return this.httpExporter.isInRetryMode();
  }

  @Override
  public boolean hasRetryModeInfo() {
    // Always true here, since isInRetryMode answers from the HTTP exporter.
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public long getCollectRate() {
    return this.config.getCollectInterval();
  }

  /** {@inheritDoc} */
  @Override
  public long getShipRate() {
    return this.config.getExportInterval();
  }

  /** {@inheritDoc} */
  @Override
  public String getCompression() {
    // Reports the name of the compression setting's enum constant.
    return this.config.getCompression().name();
  }

  @Override
  public long getInitialBackoffMillis() {
    // The three backoff values are shared constants of FusionReactorHttpExporter, the same for
    // every config.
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

  /** {@inheritDoc} */
  @Override
  public long getTimeoutMillis() {
    // The default timeout is narrowed to int and then widened back to long.
    return IHttpRequestBuilder.TIMEOUT_DEFAULT.intValue();
  }

  /** {@inheritDoc} */
  @Override
  public RequestResultHolder getRequestResultHolder() {
    return this.httpExporter.getRequestResultHolder();
  }

  /** {@inheritDoc} */
  @Override
  public String getExporterProtocol() {
    return "http/protobuf";
  }

  /** {@inheritDoc} */
  @Override
  public ExporterFormat getExporterFormat() {
    return ExporterFormat.OTLP;
  }

  /** {@inheritDoc} */
  @Override
  public DataType getDataType() {
    return DataType.TRACES;
  }
}
