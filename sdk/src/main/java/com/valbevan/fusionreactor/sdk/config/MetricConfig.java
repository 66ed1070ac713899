/*
 * Builds the metrics part of the OpenTelemetry SDK configuration and then replaces the SDK's
 * metric reader and exporter to match it. applyOverridableConfig copies a license-supplied custom
 * OTLP destination into the config map. applyOverrideConfig picks the destination through
 * Config.getDestination, records it on the LicenseStateHelper, and writes marker keys for
 * "disabled" or "forced FR exporter". customiseMetricReader and customiseMetricExporter later read
 * those keys back from ConfigProperties. They then return no-op replacements, a
 * FusionReactorMetricsExporter built from getFusionReactorMetricsExporterConfig, or a wrapper
 * around the OTel exporter.
 */
package com.valbevan.fusionreactor.sdk.config;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.sdk.LicenseStateHelper;
import com.valbevan.fusionreactor.sdk.exporter.ExporterConfig;
import com.valbevan.fusionreactor.sdk.metric.CleanupRegistration;
import com.valbevan.fusionreactor.sdk.metric.FusionReactorMetricsExporter;
import com.valbevan.fusionreactor.sdk.metric.LicenseAwareMetricReader;
import com.valbevan.fusionreactor.sdk.metric.NoopMetricReader;
import com.valbevan.fusionreactor.sdk.metric.NoopMetricsExporter;
import com.valbevan.fusionreactor.sdk.metric.OtelMetricsExporterWrapper;

import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.MetricReader;

import java.util.Map;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

public class MetricConfig {

  public static final String METRICS_DISABLED_KEY = "otel.sdk.metrics.disabled";

  public static final String USE_FR_METRICS_EXPORTER_KEY = "fr.observability.metric.exporter.forced";
  /**
   * Default metrics endpoint, used only for the FR destination when the environment supplies no
   * endpoint.
   */
  public static final String FR_METRICS_ENDPOINT = Config.CLOUD_ENDPOINT
      + "/fragentremotewrite/v1/otlp";
  /**
   * Read once at class load and applied only when the destination is FR.
   */
  private static final String METRICS_COMPRESSION = System.getProperty("fr.observability.metric.compression",
      "gzip");

  /**
   * Default is 60000, which is 60 seconds when read as milliseconds. The same value is the OTel
   * export interval and the FR exporter's collect interval.
   */
  public static final long METRICS_COLLECTION_INTERVAL = Integer.getInteger(
      "fr.observability.metric.prometheus.remotewrite.collect.rate", 60000);

  public static final String ENDPOINT_PROP_KEY = "otel.exporter.otlp.metrics.endpoint";

  /**
   * Acts only when the license response has a metrics section whose destination is CUSTOM. A null
   * response or null metrics section leaves the map untouched. GRPC maps to "grpc" and any other
   * protocol to "http/protobuf". GZIP maps to "gzip" and anything else to "none".
   */
  protected static void applyOverridableConfig(final Map<String, String> cfg,
      final SdkConfigResponse shipperConfigFromLicense) {

    if (shipperConfigFromLicense != null && shipperConfigFromLicense.metrics != null
        && shipperConfigFromLicense.metrics.destinationType
        == SdkConfigResponse.DestinationType.CUSTOM) {
      cfg.put("otel.metrics.exporter", "otlp");
      cfg.put("otel.exporter.otlp.metrics.protocol",
          shipperConfigFromLicense.metrics.dataProtocol == SdkConfigResponse.DataProtocol.GRPC
              ? "grpc" : "http/protobuf");
      cfg.put("otel.exporter.otlp.metrics.endpoint", shipperConfigFromLicense.metrics.endpoint);
      cfg.put("otel.exporter.otlp.metrics.headers", shipperConfigFromLicense.metrics.headers);
      cfg.put("otel.exporter.otlp.metrics.compression",
          shipperConfigFromLicense.metrics.compression == SdkConfigResponse.Compression.GZIP ? "gzip"
              : "none");
    }

  }

  protected static void applyOverrideConfig(final Map<String, String> cfg,
      final ConfigProperties props, final SdkConfigResponse shipperConfigFromLicense,
      final LicenseStateHelper licenseStateHelper) {

    // Written for every destination, not only FR.
    cfg.put("otel.metric.export.interval", String.valueOf(METRICS_COLLECTION_INTERVAL));

    final String endpointFromEnv = Config.getEndpointFromEnv(props,
        "otel.exporter.otlp.metrics.endpoint");
    // The license metrics section is passed as null when there is no license response at all.
    final SdkConfigResponse.DestinationType destination = Config.getDestination(
        metricsDisabled(props), endpointFromEnv,
        props.getString("otel.metrics.exporter"),
        shipperConfigFromLicense == null ? null : shipperConfigFromLicense.metrics);

    // Recorded before the switch, so the helper learns the destination even when it is NONE.
    licenseStateHelper.setMetricsDestination(destination);

    switch (destination) {
      case NONE:
        // metricsDisabled later sees this key, so the reader and exporter both become no-ops.
        cfg.put(METRICS_DISABLED_KEY, Boolean.TRUE.toString());
        break;
      case FR:
        // This marker makes customiseMetricExporter build the FusionReactor exporter. An endpoint
        // from the environment takes precedence over FR_METRICS_ENDPOINT.
        cfg.put(USE_FR_METRICS_EXPORTER_KEY, Boolean.TRUE.toString());
        cfg.put("otel.exporter.otlp.metrics.endpoint",
            endpointFromEnv != null ? endpointFromEnv : FR_METRICS_ENDPOINT);
        cfg.put("otel.exporter.otlp.metrics.compression", METRICS_COMPRESSION);
        cfg.put("otel.exporter.otlp.metrics.protocol", "http/protobuf");
        break;
      // CUSTOM keeps whatever applyOverridableConfig or the user already set.
      case CUSTOM:
      default:
        break;
    }
  }

  /**
   * Creates the configuration for the FusionReactor metrics exporter.
   *
   * @param props configuration properties
   *
   * @return the exporter configuration
   */
  protected static ExporterConfig getFusionReactorMetricsExporterConfig(
      final ConfigProperties props, final Supplier<String> authHeaderProvider,
      final Supplier<Boolean> proxyStateProvider) {
    // Integer division of the collection interval. For example, 60000 / 6 = 10000, so there are
    // six exports per collection.
    final long metricsExportInterval = METRICS_COLLECTION_INTERVAL / 6;

    final ExporterConfig.Builder builder = ExporterConfig.builder()
        .setAuthHeader(authHeaderProvider)
        .setProxyState(proxyStateProvider)
        .setRequestQueueSize(
            props.getInt("fr.observability.metric.prometheus.remotewrite.request.queue.size", 60))
        .setCollectInterval(METRICS_COLLECTION_INTERVAL)
        .setExportInterval(metricsExportInterval)
        .setExportInitialDelay(0L)
        .setEndpoint(props.getString("otel.exporter.otlp.metrics.endpoint"))
        .setCompression(
            ITelemetryShipper.Compression.fromString(props.getString("otel.exporter.otlp.metrics.compression",
                "gzip")));

    Config.configureConstantHeaders(props, "metric", builder);

    return builder.build();
  }

  /**
   * When metrics are disabled, the given reader is closed and the shared no-op reader is returned.
   * Close failures are swallowed so that disabling cannot break startup. Otherwise the reader is
   * wrapped with a fresh CleanupRegistration and the initial license state.
   */
  public static MetricReader customiseMetricReader(
      final MetricReader otelReader,
      final ConfigProperties cfg,
      final LogService logger,
      final boolean initialLicenseState) {

    if (metricsDisabled(cfg)) {
      try {
        otelReader.close();
      } catch (Throwable e) {
        // ignore
      }
      return NoopMetricReader.getInstance();
    }

    return new LicenseAwareMetricReader(logger, otelReader, new CleanupRegistration(), initialLicenseState);

  }

  public static MetricExporter customiseMetricExporter(
      final MetricExporter otelExporter,
      final ConfigProperties cfg,
      final LogService logger,
      final IHttpFetcherService httpService,
      final IScheduler scheduler,
      final Supplier<String> authHeaderProvider,
      final Supplier<Boolean> proxyStateProvider,
      final Supplier<Boolean> licenseStateProvider
  ) {

    if (metricsDisabled(cfg)) {
      // The OTel exporter is closed because it is replaced. The no-op exporter reports
      // DISABLED_CONFIG.
      otelExporter.close();
      return new NoopMetricsExporter(ITelemetryShipper.EnabledState.DISABLED_CONFIG);
    }

    try {
      // This key is true only when applyOverrideConfig chose the FR destination. The OTel exporter
      // is closed because the FusionReactor exporter replaces it.
      if (cfg.getBoolean(USE_FR_METRICS_EXPORTER_KEY, false)) {
        otelExporter.close();
        return new FusionReactorMetricsExporter(logger, httpService, scheduler,
            getFusionReactorMetricsExporterConfig(cfg, authHeaderProvider, proxyStateProvider),
            licenseStateProvider);
      }
      return new OtelMetricsExporterWrapper(otelExporter, cfg, licenseStateProvider);
    } catch (final Throwable t) {
      otelExporter.close();
      logger.log(LogService.LOG_ERROR,
          "Error while creating metrics exporter, falling back to noop exporter.", t);
      return new NoopMetricsExporter(ITelemetryShipper.EnabledState.DISABLED_ERROR);
    }
  }

  private static boolean metricsDisabled(final ConfigProperties cfg) {
    // Either the metrics-only flag or the global SDK flag disables metrics. Both default to false.
    return cfg.getBoolean(METRICS_DISABLED_KEY, false) || cfg.getBoolean("otel.sdk.disabled",
        false);
  }

}
