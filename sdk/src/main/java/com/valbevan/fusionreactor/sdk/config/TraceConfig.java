/*
 * Builds the tracing part of the OpenTelemetry SDK configuration, along with the exporter,
 * processor, propagators and sampler that follow from it. applyOverridableConfig sets the batch
 * queue size and copies a license-supplied custom destination. applyOverrideConfig picks and
 * records the destination and writes marker keys. It also forces "otel.traces.exporter" to "none",
 * so createSpanExporter builds the exporter itself. That exporter is either a FusionReactor
 * exporter or the first SPI-loaded OTLP provider's exporter in a wrapper. createSpanProcessor,
 * createPropagators and createCustomSampler turn configuration values and system properties into
 * the matching OTel components.
 */
package com.valbevan.fusionreactor.sdk.config;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.sdk.LicenseStateHelper;
import com.valbevan.fusionreactor.sdk.exporter.ExporterConfig;
import com.valbevan.fusionreactor.sdk.trace.IttSpanProcessor;
import com.valbevan.fusionreactor.sdk.trace.exporter.FusionReactorSpanExporter;
import com.valbevan.fusionreactor.sdk.trace.exporter.NoopSpanExporter;
import com.valbevan.fusionreactor.sdk.trace.exporter.OtelSpanExporterWrapper;
import com.valbevan.fusionreactor.sdk.trace.samplers.ParentBasedSampler;
import com.valbevan.fusionreactor.sdk.trace.samplers.RatioBasedSampler;

import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.contrib.awsxray.propagator.AwsXrayPropagator;
import io.opentelemetry.extension.trace.propagation.B3Propagator;
import io.opentelemetry.extension.trace.propagation.JaegerPropagator;
import io.opentelemetry.extension.trace.propagation.OtTracePropagator;
import io.opentelemetry.sdk.autoconfigure.internal.SpiHelper;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.traces.ConfigurableSpanExporterProvider;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessorBuilder;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

public class TraceConfig {

  // true if traces are globally enabled - either by default or by command-line parameter
  private static final boolean TRACES_ENABLED =
      System.getProperty("frnopointcuts") == null &&
      (System.getProperty("frmanagementjarinsystemclassloader") != null ||
        System.getProperty("frnomanagementjarinbootstrapclassloader") == null) &&
      // checks if fr.observability.trace.enabled has been set
      Boolean.parseBoolean(
          // fr.observability.trace.enabled is true by default
          System.getProperty("fr.observability.trace.enabled", "true"));


  private static final String USE_FR_TRACES_EXPORTER_KEY = "fr.observability.trace.exporter.forced";
  /**
   * Used only for the FR destination when the environment supplies no endpoint.
   */
  private static final String TRACES_ENDPOINT = System.getProperty("fr.observability.trace.endpoint",
      Config.CLOUD_ENDPOINT + "/v1/traces");

  // export interval of the FusionReactor span exporter
  public static final long TRACES_SHIP_RATE = Long.getLong("fr.observability.trace.ship.rate", 5000);

  /**
   * Clamped to at least 1, so a property of 0 or -5 gives 1. Integer.getInteger returns 256 when
   * the property is missing or not a number.
   */
  private static final int TRACES_REQUEST_QUEUE_SIZE = Math.max(1,
      Integer.getInteger("fr.observability.trace.retry.queue.size", 256));
  private static final ITelemetryShipper.Compression TRACES_COMPRESSION = ITelemetryShipper.Compression.fromString(
      System.getProperty("fr.observability.trace.compression", "gzip"));

  /**
   * getFusionReactorTracesExporterConfig reads the endpoint that applyOverrideConfig wrote under
   * this key.
   */
  private static final String ENDPOINT_PROP_KEY = "otel.exporter.otlp.traces.endpoint";

  private static final String TRACES_DISABLED_KEY = "otel.sdk.traces.disabled";

  protected static void applyOverridableConfig(final Map<String, String> cfg,
      final SdkConfigResponse shipperConfigFromLicense) {

    // Written on every call. The value is read back as "otel.bsp.max.queue.size" in
    // createSpanProcessor.
    cfg.put("otel.bsp.max.queue.size",
        System.getProperty("fr.observability.trace.shipper.store.size", "2048"));

    // Acts only for a CUSTOM trace destination from the license. Unlike the metrics version, no
    // exporter name is set here, because applyOverrideConfig forces it to "none".
    if (shipperConfigFromLicense != null && shipperConfigFromLicense.traces != null
        && shipperConfigFromLicense.traces.destinationType
        == SdkConfigResponse.DestinationType.CUSTOM) {

      cfg.put("otel.exporter.otlp.traces.protocol",
          shipperConfigFromLicense.traces.dataProtocol == SdkConfigResponse.DataProtocol.GRPC
              ? "grpc" : "http/protobuf");
      cfg.put("otel.exporter.otlp.traces.endpoint", shipperConfigFromLicense.traces.endpoint);
      cfg.put("otel.exporter.otlp.traces.headers", shipperConfigFromLicense.traces.headers);
      cfg.put("otel.exporter.otlp.traces.compression",
          shipperConfigFromLicense.traces.compression == SdkConfigResponse.Compression.GZIP ? "gzip"
              : "none");
    }

  }

  protected static void applyOverrideConfig(final Map<String, String> cfg,
      final ConfigProperties props, final SdkConfigResponse shipperConfigFromLicense,
      final LicenseStateHelper licenseStateHelper) {

    final String endpointFromEnv = Config.getEndpointFromEnv(props,
        "otel.exporter.otlp.traces.endpoint");
    // The exporter setting is read from props before the override below replaces it, so the user's
    // value still influences the destination.
    final SdkConfigResponse.DestinationType destination = Config.getDestination(
        tracesDisabled(props), endpointFromEnv,
        props.getString("otel.traces.exporter"),
        shipperConfigFromLicense == null ? null : shipperConfigFromLicense.traces);

    licenseStateHelper.setTracesDestination(destination);

    switch (destination) {
      case NONE:
        cfg.put(TRACES_DISABLED_KEY, Boolean.TRUE.toString());
        break;
      // This marker makes createSpanExporter build the FusionReactor exporter. An environment
      // endpoint takes precedence over TRACES_ENDPOINT.
      case FR:
        cfg.put(USE_FR_TRACES_EXPORTER_KEY, Boolean.TRUE.toString());
        cfg.put("otel.exporter.otlp.traces.endpoint",
            endpointFromEnv != null ? endpointFromEnv : TRACES_ENDPOINT);
        cfg.put("otel.exporter.otlp.traces.protocol", "http/protobuf");
        break;
      default:
        break;
    }
    // Set for every destination. With "none", OTel autoconfigure creates no span exporter of its
    // own, which leaves exporter creation to createSpanExporter.
    cfg.put("otel.traces.exporter", "none");
  }

  /**
   * Creates the configuration for the FusionReactor trace exporter.
   *
   * @param props configuration properties
   *
   * @return the exporter configuration
   */
  protected static ExporterConfig getFusionReactorTracesExporterConfig(final ConfigProperties props,
      final Supplier<String> authHeaderProvider, final Supplier<Boolean> proxyStateProvider) {

    // No collect interval is set, unlike metrics. Spans are shipped every TRACES_SHIP_RATE, 5000
    // by default.
    final ExporterConfig.Builder builder = ExporterConfig.builder()
        .setAuthHeader(authHeaderProvider)
        .setProxyState(proxyStateProvider)
        .setRequestQueueSize(TRACES_REQUEST_QUEUE_SIZE)
        .setExportInterval(TRACES_SHIP_RATE)
        .setExportInitialDelay(0L) // always start at 0
        .setEndpoint(props.getString(ENDPOINT_PROP_KEY))
        .setCompression(TRACES_COMPRESSION);

    Config.configureConstantHeaders(props, "trace", builder);

    return builder.build();
  }

  /**
   * Unlike the metrics path, there is no OTel exporter to close, because one is created here only
   * when needed.
   */
  public static SpanExporter createSpanExporter(ConfigProperties cfg, LogService logger,
      IHttpFetcherService httpService, IScheduler scheduler,
      final Supplier<String> authHeaderProvider, final Supplier<Boolean> proxyStateSupplier,
      final Supplier<Boolean> licenseStateSupplier, final SpiHelper spiHelper) {

    if (tracesDisabled(cfg)) {
      return new NoopSpanExporter(ITelemetryShipper.EnabledState.DISABLED_CONFIG);
    }

    try {
      if (cfg.getBoolean(USE_FR_TRACES_EXPORTER_KEY, false)) {
        return new FusionReactorSpanExporter(logger, httpService, scheduler,
            getFusionReactorTracesExporterConfig(cfg, authHeaderProvider, proxyStateSupplier),
            licenseStateSupplier);
      }
      // No provider found gives a DISABLED_ERROR no-op. With several providers, the first in the
      // loader's order is used and a warning is logged.
      List<ConfigurableSpanExporterProvider> providers = spiHelper.load(
          ConfigurableSpanExporterProvider.class);
      if (providers.isEmpty()) {
        logger.log(LogService.LOG_ERROR,
            "Error while creating span exporter. Failed to load provider, falling back to noop exporter.");
        return new NoopSpanExporter(ITelemetryShipper.EnabledState.DISABLED_ERROR);
      }
      if (providers.size() > 1) {
        logger.log(LogService.LOG_WARNING,
            "More ConfigurableSpanExporterProvider loaded than expected, using the first one. "
                + providers.size());
      }

      ConfigurableSpanExporterProvider provider = providers.get(0);

      // The provider builds from the same cfg, so it picks up the endpoint, protocol, headers and
      // compression written earlier.
      final SpanExporter otelExporter = provider.createExporter(cfg);

      return new OtelSpanExporterWrapper(otelExporter, cfg, licenseStateSupplier);

    } catch (final Throwable t) {
      // Any failure, including one thrown by the provider, results in a DISABLED_ERROR no-op
      // instead of an exception.
      logger.log(LogService.LOG_ERROR,
          "Error while creating span exporter, falling back to noop exporter.", t);
      return new NoopSpanExporter(ITelemetryShipper.EnabledState.DISABLED_ERROR);
    }
  }

  public static SpanProcessor createSpanProcessor(ConfigProperties config,
      SpanExporter exporter) {
    // Unsampled spans are still handed to the exporter. Each "otel.bsp.*" value below is applied
    // only when present; otherwise BatchSpanProcessor's default stays.
    BatchSpanProcessorBuilder builder = BatchSpanProcessor.builder(exporter)
        .setExportUnsampledSpans(true);

    Duration scheduleDelay = config.getDuration("otel.bsp.schedule.delay");
    if (scheduleDelay != null) {
      builder.setScheduleDelay(scheduleDelay);
    }

    final Integer maxQueue = config.getInt("otel.bsp.max.queue.size");
    if (maxQueue != null) {
      builder.setMaxQueueSize(maxQueue);
    }

    final Integer maxExportBatch = config.getInt("otel.bsp.max.export.batch.size");
    if (maxExportBatch != null) {
      builder.setMaxExportBatchSize(maxExportBatch);
    }

    final Duration timeout = config.getDuration("otel.bsp.export.timeout");
    if (timeout != null) {
      builder.setExporterTimeout(timeout);
    }

    // decorate the batch span processor
    return new IttSpanProcessor(builder.build());
  }

  /**
   * Reads a comma-separated list from a system property, and "all" expands to seven names. Names
   * are lowercased but not trimmed, so " b3" is unknown and skipped. Unknown names are ignored
   * without an error. The LinkedHashSet keeps the requested order.
   */
  public static TextMapPropagator createPropagators(LogService logger) {

    final String propagatorsProperty = System.getProperty("fr.observability.trace.propagators",
        "tracecontext,baggage");

    final String startString = "Registered trace propagators: ";

    final StringBuilder sb = new StringBuilder(startString);

    final Set<TextMapPropagator> propagators = new LinkedHashSet<>();

    final String[] requestedPropagators = propagatorsProperty.equals("all")
        ? new String[]{ "tracecontext", "baggage", "b3", "b3multi", "jaeger", "xray", "ottrace" }
        : propagatorsProperty.split(",");

    for (int i = 0; i < requestedPropagators.length; i++) {
      boolean validPropagator = true;
      final String propagatorName = requestedPropagators[i].toLowerCase();

      switch (propagatorName) {
        case "tracecontext":
          propagators.add(W3CTraceContextPropagator.getInstance());
          break;
        case "baggage":
          propagators.add(W3CBaggagePropagator.getInstance());
          break;
        case "b3":
          propagators.add(B3Propagator.injectingSingleHeader());
          break;
        case "b3multi":
          propagators.add(B3Propagator.injectingMultiHeaders());
          break;
        case "jaeger":
          propagators.add(JaegerPropagator.getInstance());
          break;
        case "xray":
          propagators.add(AwsXrayPropagator.getInstance());
          break;
        case "ottrace":
          propagators.add(OtTracePropagator.getInstance());
          break;
        default:
          validPropagator = false;
          break;
      }

      if (validPropagator) {
        // The comma is added only once a first name has been appended.
        if (sb.length() > startString.length()) {
          sb.append(", ");
        }

        sb.append(propagatorName.toLowerCase());
      }
    }

    // When no name is valid, the log reports the same default that the return falls back to. For
    // example, "foo" logs "Registered trace propagators: tracecontext, baggage".
    if (sb.length() == startString.length()) {
      sb.append("tracecontext, baggage");
    }

    // A null logger just skips logging.
    if (logger != null) {
      logger.log(LogService.LOG_INFO, sb.toString());
    }

    // An empty set falls back to W3C trace context plus baggage.
    return propagators.isEmpty()
        ? TextMapPropagator.composite(W3CTraceContextPropagator.getInstance(),
            W3CBaggagePropagator.getInstance())
        : TextMapPropagator.composite(propagators);
  }

  public static ParentBasedSampler createCustomSampler(
      final IConfiguration config) {

    // The default ratio is "0.05", and the value is clamped to [0, 1], so "1.5" becomes 1 and
    // "-0.2" becomes 0. Text that is not a number makes parseDouble throw NumberFormatException.
    final double sampleRatio = Math.min(1,
        Math.max(0, Double.parseDouble(
            config.getStringValueOrDefault("observability.trace.sampling.ratio", "0.05"))));

    return new ParentBasedSampler(new RatioBasedSampler(sampleRatio));
  }

  public static boolean tracesDisabled(ConfigProperties cfg) {
    // Traces are off if the JVM-wide TRACES_ENABLED flag is false, or if either the traces-only
    // flag or the global SDK flag is true. The disabled key can also be written by
    // applyOverrideConfig for a NONE destination.
    return !TRACES_ENABLED
        || cfg.getBoolean(TRACES_DISABLED_KEY, false)
        || cfg.getBoolean("otel.sdk.disabled", false);
  }

}
