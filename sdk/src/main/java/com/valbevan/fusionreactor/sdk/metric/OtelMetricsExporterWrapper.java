/*
 * Wraps a MetricExporter built by the OpenTelemetry SDK, forwarding each exporter call to it while
 * supplying ITelemetryShipper status. The constructor reads the OTLP properties for the metrics
 * signal through OtlpConfigUtil into a CapturedOtlpConfig, and the endpoint, protocol,
 * compression, timeout and retry settings it reports come from that snapshot. Each export attaches
 * a completion callback that records the outcome of that batch in a volatile RequestResultHolder,
 * which status readers then fetch. Enabled state comes from the license supplier on each call.
 */
package com.valbevan.fusionreactor.sdk.metric;

import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.sdk.config.CapturedOtlpConfig;
import com.valbevan.fusionreactor.sdk.config.MetricConfig;

import io.opentelemetry.exporter.otlp.internal.OtlpConfigUtil;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.export.MemoryMode;
import io.opentelemetry.sdk.common.export.RetryPolicy;
import io.opentelemetry.sdk.metrics.Aggregation;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.DefaultAggregationSelector;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.Collection;
import java.util.function.Supplier;

public class OtelMetricsExporterWrapper implements MetricExporter, ITelemetryShipper {

  private final MetricExporter delegate;
  private final CapturedOtlpConfig capturedConfig;
  /**
   * Null until the first export completes, then replaced by the result of whichever export
   * finished most recently.
   */
  private volatile RequestResultHolder requestResultHolder;
  private final Supplier<Boolean> isLicensed;
  private final long initialBackoff;
  private final long maxBackoff;
  private final double backoffMultiplier;
  private final boolean hasRetryPredicate;
  private final int maxRetryAttempts;
  private final long timeout;

  public OtelMetricsExporterWrapper(MetricExporter delegate, ConfigProperties props, Supplier<Boolean> isLicensed){
    this.delegate = delegate;
    this.isLicensed = isLicensed;
    // The protocol is resolved for the metrics signal from the same properties as the other
    // settings.
    CapturedOtlpConfig.Builder builder = CapturedOtlpConfig.builder()
        .setProtocol(OtlpConfigUtil.getOtlpProtocol("metrics", props));

    // Each setter reference receives the matching value that OtlpConfigUtil resolves for metrics
    // from props; the component-loader callback does nothing.
    OtlpConfigUtil.configureOtlpExporterBuilder("metrics", props,
        componentLoader -> {},
        builder::setEndpoint,
        builder::addHeader,
        builder::setCompression,
        builder::setTimeout,
        builder::setTrustedCertificates,
        builder::setClientTls,
        builder::setRetryPolicy,
        builder::setMemoryMode
    );

    builder.setDataType("metrics");

    capturedConfig = builder.build();

    // Read once here, so the reported timeout does not follow later changes to props.
    this.timeout = capturedConfig.getTimeoutMs();

    RetryPolicy retryPolicy = capturedConfig.getRetryPolicy();

    // Without a retry policy every retry figure is -1 and hasRetryPredicate is false, so status
    // readers can tell that nothing is configured.
    if(retryPolicy == null){
      initialBackoff = -1;
      maxBackoff = -1;
      backoffMultiplier = -1;
      hasRetryPredicate = false;
      maxRetryAttempts = -1;
    }
    else {
      // Durations are converted to milliseconds, e.g. an initial backoff of 1 second becomes 1000.
      this.initialBackoff = retryPolicy.getInitialBackoff().toMillis();
      this.maxBackoff = retryPolicy.getMaxBackoff().toMillis();
      this.backoffMultiplier = retryPolicy.getBackoffMultiplier();
      this.maxRetryAttempts = retryPolicy.getMaxAttempts();
      // True only when the policy carries a retry exception predicate.
      this.hasRetryPredicate = retryPolicy.getRetryExceptionPredicate() != null;
    }
  }

  @Override
  public DefaultAggregationSelector with(final InstrumentType instrumentType,
      final Aggregation aggregation) {
    return delegate.with(instrumentType, aggregation);
  }

  @Override
  public Aggregation getDefaultAggregation(final InstrumentType instrumentType) {
    return delegate.getDefaultAggregation(instrumentType);
  }

  @Override
  public MemoryMode getMemoryMode() {
    return delegate.getMemoryMode();
  }

  @Override
  public CompletableResultCode export(final Collection<MetricData> metrics) {
    CompletableResultCode exportResult = delegate.export(metrics);
    // whenComplete runs the callback at once if the result is already complete, otherwise when the
    // delegate finishes, possibly on another thread.
    exportResult.whenComplete(
        () -> {
          Throwable failureThrowable = exportResult.getFailureThrowable();
          // The item count is the number of MetricData in the batch; the message is null on
          // success or when the failure carried no throwable.
          this.requestResultHolder = new RequestResultHolder(exportResult.isSuccess(),
              RequestResultHolder.SizeType.ITEMS,
              metrics.size(),
              -1,
              (failureThrowable == null ? null : failureThrowable.getMessage()));
        }
    );
    // The delegate's own result is returned, so callers see the same completion that the holder
    // records.
    return exportResult;

  }

  @Override
  public CompletableResultCode flush() {
    return delegate.flush();
  }

  @Override
  public CompletableResultCode shutdown() {
    return delegate.shutdown();
  }

  @Override
  public void close() {
    delegate.close();
  }

  @Override
  public AggregationTemporality getAggregationTemporality(final InstrumentType instrumentType) {
    return delegate.getAggregationTemporality(instrumentType);
  }

  @Override
  public EnabledState getEnabledState() {
    // The supplier is read on every call, so a license change shows up without rebuilding the
    // wrapper.
    return isLicensed.get()
        ? EnabledState.ENABLED
        : EnabledState.DISABLED_LICENSE;
  }

  @Override
  public String getEndpoint() {
    return capturedConfig.getEndpoint();
  }

  @Override
  public int getRequestQueueSize() {
    // the real queue size is not known here
    return -1;
  }

  @Override
  public long getCollectRate() {
    // Both the collect and ship rates report MetricConfig's fixed collection interval, not a value
    // read from props.
    return MetricConfig.METRICS_COLLECTION_INTERVAL;
  }

  @Override
  public long getShipRate() {
    return MetricConfig.METRICS_COLLECTION_INTERVAL;
  }

  @Override
  public String getCompression() {
    return capturedConfig.getCompression();
  }

  @Override
  public long getInitialBackoffMillis() {
    return this.initialBackoff;
  }

  @Override
  public long getMaxBackoffMillis() {
    return this.maxBackoff;
  }

  @Override
  public double getBackoffMultiplier() {
    return this.backoffMultiplier;
  }

  @Override
  public boolean hasRetryPredicate() {
    return this.hasRetryPredicate;
  }

  @Override
  public int getMaxRetryAttempts() {
    return this.maxRetryAttempts;
  }

  @Override
  public long getTimeoutMillis() {
    return this.timeout;
  }

  @Override
  public RequestResultHolder getRequestResultHolder() {
    // Returns null until the first export has completed.
    return this.requestResultHolder;
  }

  @Override
  public String getExporterProtocol() {
    return capturedConfig.getProtocol();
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
