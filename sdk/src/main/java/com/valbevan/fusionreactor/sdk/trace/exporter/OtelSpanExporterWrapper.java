/*
 * Wraps an OpenTelemetry span exporter so it can also report status as a telemetry shipper. The
 * constructor resolves the "traces" OTLP settings from the given properties into a
 * CapturedOtlpConfig and copies the timeout and retry policy values into final fields. export
 * passes spans to the delegate and, when the delegate's result completes, stores a
 * RequestResultHolder in a volatile field that getRequestResultHolder reads. flush, shutdown and
 * close pass straight to the delegate; the other getters return captured or fixed values.
 */
package com.valbevan.fusionreactor.sdk.trace.exporter;

import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.sdk.config.CapturedOtlpConfig;
import com.valbevan.fusionreactor.sdk.config.TraceConfig;

import io.opentelemetry.exporter.otlp.internal.OtlpConfigUtil;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.export.RetryPolicy;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * This is a wrapper for the OTel span exporter.
 *
 */
public class OtelSpanExporterWrapper implements SpanExporter, ITelemetryShipper {

  /** The delegate exporter. */
  private final SpanExporter delegate;
  /** The captured OTLP config. */
  private final CapturedOtlpConfig capturedConfig;

  /** Keeps the result of the last export request. */
  private volatile RequestResultHolder requestResultHolder;

  /** Indicates if the agent is licensed, and we should accept data. */
  private final Supplier<Boolean> isLicensed;

  /** Local vars for retries. */
  private final long initialBackoff;
  /**
   * Like initialBackoff, these are set once in the constructor from the captured retry policy and
   * never change afterwards.
   */
  private final long maxBackoff;
  private final double backoffMultiplier;
  private final boolean hasRetryPredicate;
  private final int maxRetryAttempts;
  private final long timeout;

  /**
   * Create a wrapper for and OTel span exporter
   *
   * @param delegate   the OTel span exporter
   * @param props      the properties the exported will use
   * @param isLicensed is the agent licensed
   */
  public OtelSpanExporterWrapper( SpanExporter delegate, ConfigProperties props, Supplier<Boolean> isLicensed ) {
    this.delegate = delegate;
    this.isLicensed = isLicensed;

    // The protocol for the "traces" signal is resolved before the other settings.
    CapturedOtlpConfig.Builder builder = CapturedOtlpConfig.builder().setProtocol( OtlpConfigUtil.getOtlpProtocol( "traces", props ) );

    // Each resolved setting reaches the builder through its setter callback; the component loader
    // callback ignores its argument, so nothing is loaded through it.
    OtlpConfigUtil.configureOtlpExporterBuilder(
        "traces",
        props,
        componentLoader -> {},
        builder::setEndpoint,
        builder::addHeader,
        builder::setCompression,
        builder::setTimeout,
        builder::setTrustedCertificates,
        builder::setClientTls,
        builder::setRetryPolicy,
        builder::setMemoryMode );
    builder.setDataType( "traces" );

    this.capturedConfig = builder.build();
    this.timeout = this.capturedConfig.getTimeoutMs();
    RetryPolicy retryPolicy = capturedConfig.getRetryPolicy();
    // With no retry policy, every numeric retry field is set to -1.
    if ( retryPolicy == null ) {
      this.initialBackoff = -1;
      this.maxBackoff = -1;
      this.backoffMultiplier = -1;
      this.hasRetryPredicate = false;
      this.maxRetryAttempts = -1;
    }
    else {
      // Durations become milliseconds, so a 500 ms initial backoff reports 500 and a 5 s maximum
      // reports 5000.
      this.initialBackoff = retryPolicy.getInitialBackoff().toMillis();
      this.maxBackoff = retryPolicy.getMaxBackoff().toMillis();
      this.backoffMultiplier = retryPolicy.getBackoffMultiplier();
      this.maxRetryAttempts = retryPolicy.getMaxAttempts();
      // True only when the policy carries a retry exception predicate; the predicate itself is not
      // kept.
      this.hasRetryPredicate = retryPolicy.getRetryExceptionPredicate() != null;
    }
  }

  @Override
  public CompletableResultCode export( final Collection<SpanData> spans ) {
    // Counted now: the batch processor clears its list once its export timeout has passed, which
    // may be before the result completes.
    final int spanCount = spans.size();
    // The delegate's result may still be pending here; the holder is written only when it
    // completes.
    CompletableResultCode exportResult = delegate.export( spans );

    // The callback records the success flag, the span count as ITEMS, -1 after the count, and the
    // failure message or null. For a failed export of 3 spans whose failure is an
    // IOException("refused"), the holder gets false, ITEMS, 3, -1, "refused".
    exportResult.whenComplete( () -> {
      Throwable failureThrowable = exportResult.getFailureThrowable();
      this.requestResultHolder = new RequestResultHolder(
          exportResult.isSuccess(),
          RequestResultHolder.SizeType.ITEMS,
          spanCount,
          -1,
          failureThrowable == null ? null : failureThrowable.getMessage() );
    } );

    // The delegate's own result code is returned, so callers wait on the same completion that the
    // callback watches.
    return exportResult;
  }

  @Override
  public CompletableResultCode flush() {
    return this.delegate.flush();
  }

  @Override
  public CompletableResultCode shutdown() {
    return this.delegate.shutdown();
  }

  @Override
  public void close() {
    this.delegate.close();
  }

  /** {@inheritDoc} */
  @Override
  public EnabledState getEnabledState() {
    // Evaluated on each call, so the state follows license changes.
    return isLicensed.get() ? EnabledState.ENABLED : EnabledState.DISABLED_LICENSE;
  }

  /** {@inheritDoc} */
  @Override
  public String getEndpoint() {
    return capturedConfig.getEndpoint();
  }

  /** {@inheritDoc} */
  @Override
  public int getRequestQueueSize() {
    // Returns -1 because the wrapper has no request queue of its own to measure.
    return -1;
  }

  @Override
  public long getShipRate() {
    // A fixed constant from TraceConfig, not read from the properties.
    return TraceConfig.TRACES_SHIP_RATE;
  }

  /** {@inheritDoc} */
  @Override
  public String getCompression() {
    return this.capturedConfig.getCompression();
  }

  /** {@inheritDoc} */
  @Override
  public long getInitialBackoffMillis() {
    return this.initialBackoff;
  }

  /** {@inheritDoc} */
  @Override
  public long getMaxBackoffMillis() {
    return this.maxBackoff;
  }

  /** {@inheritDoc} */
  @Override
  public double getBackoffMultiplier() {
    return this.backoffMultiplier;
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasRetryPredicate() {
    return this.hasRetryPredicate;
  }

  /** {@inheritDoc} */
  @Override
  public int getMaxRetryAttempts() {
    return this.maxRetryAttempts;
  }

  /** {@inheritDoc} */
  @Override
  public long getTimeoutMillis() {
    return timeout;
  }

  /** {@inheritDoc} */
  @Override
  public RequestResultHolder getRequestResultHolder() {
    // Null until the first export's result completes; after that it holds the most recently
    // written result.
    return this.requestResultHolder;
  }

  /** {@inheritDoc} */
  @Override
  public String getExporterProtocol() {
    return this.capturedConfig.getProtocol();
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
