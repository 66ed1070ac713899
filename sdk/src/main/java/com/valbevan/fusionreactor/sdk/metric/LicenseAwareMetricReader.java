/*
 * Wraps a real MetricReader so the source it collects from can be switched at runtime by license
 * state. The real reader is given a forwarding registration that reads the volatile
 * currentRegistration on each collection, which points at the SDK's captured registration when
 * licensed and at the CleanupRegistration otherwise. setLicenseState and register both recompute
 * that target, so either may be called first. Everything else in MetricReader is forwarded
 * unchanged to the real reader.
 */
package com.valbevan.fusionreactor.sdk.metric;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.export.MemoryMode;
import io.opentelemetry.sdk.metrics.Aggregation;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.CollectionRegistration;
import io.opentelemetry.sdk.metrics.export.DefaultAggregationSelector;
import io.opentelemetry.sdk.metrics.export.MetricReader;

import java.io.IOException;
import java.util.Collection;

import org.osgi.service.log.LogService;

/**
 * This metric reader wraps a registration so that, when unlicensed, collection runs the cleanup metrics instead of
 * exporting the real metric data.
 */
public class LicenseAwareMetricReader implements MetricReader {
  private final LogService logger;
  private final MetricReader realReader;
  /**
   * Captured in register and null until then, which is why licensed state falls back to the
   * cleanup registration.
   */
  private CollectionRegistration actualRegistration;
  private final CleanupRegistration cleanupRegistration;
  private boolean isLicensed;
  /**
   * Volatile so a switch made by setLicenseState or register is seen by the thread that later
   * collects through the forwarding registration.
   */
  private volatile CollectionRegistration currentRegistration;

  public LicenseAwareMetricReader(
      final LogService logger,
      final MetricReader realReader,
      final CleanupRegistration cleanupRegistration,
      final boolean isLicensed
  ) {
    this.logger = logger;
    this.realReader = realReader;
    this.cleanupRegistration = cleanupRegistration;

    setLicenseState(isLicensed);
  }

  /**
   * Change the license state of this reader. This will dictate if the metric exporter will export metric data or
   * cleanup metrics
   * @param isLicensed is data allowed to be exported
   */
  public void setLicenseState(boolean isLicensed) {
    this.isLicensed = isLicensed;

    // Example: licensed before register has run gives cleanupRegistration, and register then swaps
    // in the real one; unlicensed gives cleanupRegistration whether or not register has run.
    currentRegistration = isLicensed
        ? (actualRegistration != null ? actualRegistration : cleanupRegistration)
        : cleanupRegistration;
  }

  @Override
  public void register(final CollectionRegistration registration) {
    if (logger != null) {
      logger.log(LogService.LOG_DEBUG, "Captured collection registration.");
    }

    this.actualRegistration = registration;
    // When unlicensed the registration is only stored, and a later setLicenseState(true) picks it
    // up.
    if (isLicensed && this.actualRegistration != null) {
      currentRegistration = this.actualRegistration;
    }

    // The real reader never holds the SDK registration itself; this indirection lets the target
    // change without registering again.
    realReader.register(new CollectionRegistration() {
      @Override
      public Collection<MetricData> collectAllMetrics() {
        return currentRegistration.collectAllMetrics();
      }
    });
  }

  public void registerCleanupMetric(IMetricWithCleanUp metric) {
    this.cleanupRegistration.register(metric);
  }

  public void clear() {
    this.cleanupRegistration.clear();
  }

  @Override
  public DefaultAggregationSelector with(final InstrumentType instrumentType,
      final Aggregation aggregation) {
    return realReader.with(instrumentType, aggregation);
  }

  @Override
  public Aggregation getDefaultAggregation(final InstrumentType instrumentType) {
    return realReader.getDefaultAggregation(instrumentType);
  }

  @Override
  public MemoryMode getMemoryMode() {
    return realReader.getMemoryMode();
  }

  @Override
  public CompletableResultCode forceFlush() {
    return realReader.forceFlush();
  }

  @Override
  public CompletableResultCode shutdown() {
    // Cleanup metrics are dropped before the real reader shuts down, so a later collection through
    // the cleanup registration runs nothing.
    cleanupRegistration.clear();
    return realReader.shutdown();
  }

  @Override
  public void close() throws IOException {
    realReader.close();
  }

  @Override
  public AggregationTemporality getAggregationTemporality(final InstrumentType instrumentType) {
    return realReader.getAggregationTemporality(instrumentType);
  }
}
