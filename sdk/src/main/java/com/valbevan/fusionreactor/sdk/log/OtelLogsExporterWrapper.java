/*
 * Adapts an OpenTelemetry LogRecordExporter to ILogExporter: export, flush, shutdown and close
 * pass straight to the delegate, and the status getters report settings read once from the OTLP
 * logs configuration properties in the constructor. Each export's outcome is recorded when the
 * delegate's result completes and kept for getRequestResultHolder. convertAndEmit turns
 * FusionReactor entries into records on a given OpenTelemetry Logger instead of exporting them
 * itself.
 */
package com.valbevan.fusionreactor.sdk.log;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.sdk.config.CapturedOtlpConfig;
import com.valbevan.fusionreactor.sdk.config.LogConfig;
import com.valbevan.fusionreactor.sdk.log.converter.OpenTelemetryLogConverter;

import io.opentelemetry.api.logs.LogRecordBuilder;
import io.opentelemetry.api.logs.Logger;
import io.opentelemetry.exporter.otlp.internal.OtlpConfigUtil;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.export.RetryPolicy;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.time.Duration;
import java.util.Collection;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

public class OtelLogsExporterWrapper implements ILogExporter {

  private final LogRecordExporter delegate;
  private final CapturedOtlpConfig capturedConfig;
  /**
   * Volatile because the export completion callback replaces it while status callers may read it
   * on other threads; null until the first export completes.
   */
  private volatile RequestResultHolder requestResultHolder;
  private final Supplier<Boolean> isLicensed;
  private final OpenTelemetryLogConverter logConverter;
  private final long initialBackoff;
  private final long maxBackoff;
  private final double backoffMultiplier;
  private final boolean hasRetryPredicate;
  private final int maxRetryAttempts;
  private final long timeout;
  private final long exportInterval;

  public OtelLogsExporterWrapper(LogRecordExporter delegate,
                                 IConfiguration frConfig,
                                 LogService logger,
                                 ConfigProperties props,
                                 Supplier<Boolean> isLicensed) {
    this.delegate = delegate;
    this.isLicensed = isLicensed;
    this.logConverter = new OpenTelemetryLogConverter(frConfig, logger);

    // Runs the OTLP property parsing into a CapturedOtlpConfig builder so endpoint, headers,
    // compression, timeout and retry settings can be reported later.
    CapturedOtlpConfig.Builder builder = CapturedOtlpConfig.builder()
        .setProtocol(OtlpConfigUtil.getOtlpProtocol("logs", props));
    // The component loader callback is given a no-op.
    OtlpConfigUtil.configureOtlpExporterBuilder("logs", props, componentLoader -> {}, builder::setEndpoint,
        builder::addHeader,
        builder::setCompression,
        builder::setTimeout,
        builder::setTrustedCertificates,
        builder::setClientTls,
        builder::setRetryPolicy,
        builder::setMemoryMode);
    builder.setDataType("logs");
    this.capturedConfig = builder.build();

    this.timeout = capturedConfig.getTimeoutMs();
    RetryPolicy retryPolicy = capturedConfig.getRetryPolicy();
    // With no retry policy every backoff and attempt figure is reported as -1 and the retry
    // predicate as absent.
    if (retryPolicy == null) {
      this.initialBackoff = -1;
      this.maxBackoff = -1;
      this.backoffMultiplier = -1;
      this.hasRetryPredicate = false;
      this.maxRetryAttempts = -1;
    } else {
      // Durations are reported in whole milliseconds; toMillis drops any sub-millisecond part.
      this.initialBackoff = retryPolicy.getInitialBackoff().toMillis();
      this.maxBackoff = retryPolicy.getMaxBackoff().toMillis();
      this.backoffMultiplier = retryPolicy.getBackoffMultiplier();
      this.maxRetryAttempts = retryPolicy.getMaxAttempts();
      this.hasRetryPredicate = retryPolicy.getRetryExceptionPredicate() != null;
    }

    // Report the batch processor's schedule delay as the ship rate, defaulting to 1000 ms when
    // unset. Read as a duration, as LogConfig reads it, so "5s" is accepted too.
    this.exportInterval = props.getDuration("otel.blrp.schedule.delay", Duration.ofMillis(1000)).toMillis();

  }

  @Override public CompletableResultCode export(Collection<LogRecordData> logs) {
    // Counted now: the batch processor clears its list once its export timeout has passed, which
    // may be before the result completes.
    final int logCount = logs.size();
    // the delegate tracks the success/failure status of the request, so we can use that information
    CompletableResultCode exportResult = delegate.export(logs);
    exportResult.whenComplete(() -> {
      Throwable failureThrowable = exportResult.getFailureThrowable();
      // Size is counted in items using the count taken before export, with -1 for the other size;
      // a failure message is kept only when the result carries a throwable.
      this.requestResultHolder =  new RequestResultHolder(
          exportResult.isSuccess(), RequestResultHolder.SizeType.ITEMS, logCount, -1,
          failureThrowable == null ? null : failureThrowable.getMessage());
    });
    // The delegate's own result is returned, so callers wait on the real export, not on the
    // bookkeeping.
    return exportResult;
  }

  @Override public void convertAndEmit(Logger otelLogger, Collection<FusionReactorLogEntry> entries) {
    if (entries.isEmpty()) {
      return;
    }
    for (FusionReactorLogEntry entry : entries) {
      // Each converted builder is emitted at once on the given logger, so the record passes
      // through that logger's processors rather than straight into this exporter.
      LogRecordBuilder logBuilder = this.logConverter.convert(otelLogger, entry);
      logBuilder.emit();
    }
  }

  @Override public CompletableResultCode flush() {
    return this.delegate.flush();
  }

  @Override public CompletableResultCode shutdown() {
    return this.delegate.shutdown();
  }

  @Override public void close() {
    this.delegate.close();
  }

  @Override public EnabledState getEnabledState() {
    return this.isLicensed.get() ? EnabledState.ENABLED : EnabledState.DISABLED_LICENSE;
  }

  @Override public String getEndpoint() {
    return this.capturedConfig.getEndpoint();
  }

  @Override public int getRequestQueueSize() {
    // -1 marks that this wrapper has no request queue size to report.
    return -1;
  }

  @Override public long getCollectRate() {
    // The collect rate comes from a LogConfig constant, unlike the ship rate, which is read from
    // properties.
    return LogConfig.LOGS_SHIP_RATE;
  }

  @Override public long getShipRate() {
    return exportInterval;
  }

  @Override public String getCompression() {
    return this.capturedConfig.getCompression();
  }

  @Override public long getInitialBackoffMillis() {
    return this.initialBackoff;
  }

  @Override public long getMaxBackoffMillis() {
    return this.maxBackoff;
  }

  @Override public double getBackoffMultiplier() {
    return this.backoffMultiplier;
  }

  @Override public boolean hasRetryPredicate() {
    return this.hasRetryPredicate;
  }

  @Override public int getMaxRetryAttempts() {
    return maxRetryAttempts;
  }

  @Override public long getTimeoutMillis() {
    return this.timeout;
  }

  @Override public RequestResultHolder getRequestResultHolder() {
    return this.requestResultHolder;
  }

  @Override public String getExporterProtocol() {
    return this.capturedConfig.getProtocol();
  }

  @Override public ExporterFormat getExporterFormat() {
    return ExporterFormat.OTLP;
  }

  @Override public DataType getDataType() {
    return DataType.LOGS;
  }
}
