/*
 * Holds the immutable settings for the HTTP exporter and checks that the endpoint is a non-empty,
 * parseable URL before any instance exists. The nested Builder starts from defaults and lets
 * callers override them in any order through chained setters, collecting headers one at a time. It
 * then hands everything to the constructor, which does the validation, so build() is where a bad
 * endpoint surfaces.
 */
package com.valbevan.fusionreactor.sdk.exporter;

import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ExporterConfig {
  private final String endpoint;
  /**
   * Used by the exporter as the capacity of its circular request queue, so it bounds how many
   * unsent requests are kept; the builder default is 60.
   */
  private final int requestQueueSize;
  private final long collectInterval;
  /**
   * Passed to the exporter's scheduler as the initial delay and the fixed delay of the task that
   * drains the request queue.
   */
  private final long exportInterval;
  private final long exportInitialDelay;
  /**
   * These are suppliers rather than values because the exporter calls them for every exported
   * body, so the Authorization header and proxy use can change between requests without a new
   * config.
   */
  private final Supplier<String> authHeader;
  private final Supplier<Boolean> proxyState;
  private final ITelemetryShipper.Compression compression;
  /**
   * Read-only view whose entries are added as headers to every request the exporter builds.
   */
  private final Map<String, String> constantHeaders;

  public ExporterConfig(String endpoint,
                        int requestQueueSize,
                        long collectInterval,
                        long exportInterval,
                        long exportInitialDelay,
                        Supplier<String> authHeader,
                        Supplier<Boolean> proxyState,
                        ITelemetryShipper.Compression compression,
                        Map<String, String> constantHeaders) throws IllegalArgumentException {
    // Null and empty are rejected before parsing; the builder's endpoint starts empty, so build()
    // fails unless setEndpoint was called with a real value.
    if (endpoint == null || endpoint.isEmpty()) {
      throw new IllegalArgumentException("Exporter endpoint cannot be null or empty");
    }
    // Validate endpoint URL
    try {
      // Parsed only to validate, then discarded, and the original string is stored; a bare path
      // with no protocol throws MalformedURLException, which is rethrown as
      // IllegalArgumentException with the cause kept.
      new URL(endpoint);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Endpoint must be a valid URL: " + endpoint, e);
    }
    this.endpoint = endpoint;
    this.requestQueueSize = requestQueueSize;
    this.collectInterval = collectInterval;
    this.exportInterval = exportInterval;
    this.exportInitialDelay = exportInitialDelay;
    this.authHeader = authHeader;
    this.proxyState = proxyState;
    this.compression = compression;
    // Callers get a view that rejects modification; passing a null map makes
    // Collections.unmodifiableMap throw NullPointerException.
    this.constantHeaders = Collections.unmodifiableMap(constantHeaders);
  }

  public String getEndpoint() {
    return endpoint;
  }

  public int getRequestQueueSize() {
    return requestQueueSize;
  }

  public long getCollectInterval() {
    return collectInterval;
  }

  public long getExportInterval() {
    return exportInterval;
  }

  public long getExportInitialDelay() {
    return exportInitialDelay;
  }

  public Supplier<String> getAuthHeader() {
    return authHeader;
  }

  public Supplier<Boolean> getProxyState() {
    return proxyState;
  }

  public ITelemetryShipper.Compression getCompression() {
    return compression;
  }

  public Map<String, String> getConstantHeaders() {
    return constantHeaders;
  }


  public static ExporterConfig.Builder builder() {
    return new ExporterConfig.Builder();
  }

  /**
   * Each setter overwrites one field and returns this for chaining, and the defaults below apply
   * to anything left unset.
   */
  public static class Builder {
    private String endpoint = "";
    private int requestQueueSize = 60;
    private long collectInterval = -1;
    private long exportInterval = 10000;
    private long exportInitialDelay = 0;
    /**
     * By default the auth supplier yields null for the Authorization header and the proxy supplier
     * yields false, so no proxy is enabled unless overridden.
     */
    private Supplier<String> authHeader = () -> null;
    private Supplier<Boolean> proxyState = () -> false;
    private ITelemetryShipper.Compression compression = ITelemetryShipper.Compression.NONE;

    private Map<String, String> constantHeaders = new HashMap<>();

    public Builder() {
    }


    public ExporterConfig.Builder setEndpoint(String endpoint) {
      this.endpoint = endpoint;
      return this;
    }

    public ExporterConfig.Builder setRequestQueueSize(int requestQueueSize) {
      this.requestQueueSize = requestQueueSize;
      return this;
    }

    public ExporterConfig.Builder setCollectInterval(long collectInterval) {
      this.collectInterval = collectInterval;
      return this;
    }

    public ExporterConfig.Builder setExportInterval(long exportInterval) {
      this.exportInterval = exportInterval;
      return this;
    }

    public ExporterConfig.Builder setExportInitialDelay(long exportInitialDelay) {
      this.exportInitialDelay = exportInitialDelay;
      return this;
    }

    public ExporterConfig.Builder setAuthHeader(Supplier<String> authHeader) {
      this.authHeader = authHeader;
      return this;
    }

    public ExporterConfig.Builder setProxyState(Supplier<Boolean> proxyState) {
      this.proxyState = proxyState;
      return this;
    }

    public ExporterConfig.Builder setCompression(ITelemetryShipper.Compression compression) {
      this.compression = compression;
      return this;
    }

    /**
     * Entries go into a map, so adding the same key twice keeps the last value.
     */
    public ExporterConfig.Builder addConstantHeader(String key, String value) {
      this.constantHeaders.put(key, value);
      return this;
    }


    /**
     * Only the endpoint is checked here; other values pass through unchecked, so a queue size of
     * 0, for example, is rejected only when the exporter creates its CircularFifoQueue.
     */
    public ExporterConfig build() throws IllegalArgumentException {
      return new ExporterConfig(
          endpoint,
          requestQueueSize,
          collectInterval,
          exportInterval,
          exportInitialDelay,
          authHeader,
          proxyState,
          compression,
          constantHeaders
      );
    }
  }
}
