package com.valbevan.fusionreactor.sdk.metric;

/**
 * Interface that allows a metric to have cleanup logic.
 */
public interface IMetricWithCleanUp {
  /**
   * Perform some cleanup action.
   */
  void cleanup();
}
