/*
 * Serves as a collection source whose collection pass runs the cleanup of each registered non-null
 * metric and yields no metric data, so a reader fed from it exports nothing.
 */
package com.valbevan.fusionreactor.sdk.metric;

import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.CollectionRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A special {@link CollectionRegistration} to ensure that clean up will happen.
 */
public class CleanupRegistration implements CollectionRegistration {
  /**
   * Kept in registration order; duplicates are not rejected, so a metric registered twice is
   * cleaned up twice per collection.
   */
  private final List<IMetricWithCleanUp> metrics = new ArrayList<>();

  public void register(final IMetricWithCleanUp metric) {
    this.metrics.add(metric);
  }

  public void clear() {
    this.metrics.clear();
  }

  @Override
  public Collection<MetricData> collectAllMetrics() {
    for (final IMetricWithCleanUp metric : metrics) {
      // Null entries can be registered, so they are skipped here instead of causing a
      // NullPointerException.
      if (metric == null) {
        continue;
      }
      metric.cleanup();
    }
    // do not actually export any metrics
    return Collections.emptyList();
  }
}
