/*
 * Decides where log records go and builds the matching OpenTelemetry log processor and exporter.
 * applyOverridableConfig adds defaults for a licensed custom destination, and applyOverrideConfig
 * resolves the final destination through Config.getDestination, records it on the license state
 * helper and writes the keys that steer later steps. The processor and exporter factories then
 * read those keys from the resulting ConfigProperties. A set USE_FR_LOGS_EXPORTER_KEY selects this
 * product's own exporter and swaps OpenTelemetry's processor for a no-op one. logsDisabled is the
 * shared gate that makes every factory return a no-op.
 */
package com.valbevan.fusionreactor.sdk.config;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.sdk.LicenseStateHelper;
import com.valbevan.fusionreactor.sdk.exporter.ExporterConfig;
import com.valbevan.fusionreactor.sdk.log.FusionReactorLogsExporter;
import com.valbevan.fusionreactor.sdk.log.ILogExporter;
import com.valbevan.fusionreactor.sdk.log.NoopLogRecordProcessor;
import com.valbevan.fusionreactor.sdk.log.NoopLogsExporter;
import com.valbevan.fusionreactor.sdk.log.OtelLogsExporterWrapper;

import io.opentelemetry.sdk.autoconfigure.internal.SpiHelper;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.logs.ConfigurableLogRecordExporterProvider;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor;
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessorBuilder;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

public class LogConfig {
	/**
	 * Logs are on unless the property is set to something other than "true".
	 */
	private static final boolean LOGS_ENABLED = Boolean.parseBoolean(System.getProperty("fr.observability.log.enabled", "true"));
	public static final String USE_FR_LOGS_EXPORTER_KEY = "fr.observability.log.exporter.forced";
	private static final String FR_LOGS_ENDPOINT = System.getProperty("fr.observability.log.endpoint", Config.CLOUD_ENDPOINT + "/logs/v1/");
	private static final String LOGS_COMPRESSION = System.getProperty("fr.observability.log.compression", "snappy");
	public static final long LOGS_SHIP_RATE = Long.getLong("fr.observability.log.ship.rate", 5000);
	/**
	 * Clamped to at least 1, so a configured 0 or negative size becomes 1; the default is 256.
	 */
	private static final int LOGS_REQUEST_QUEUE_SIZE = Math.max(1, Integer.getInteger("fr.observability.log.retry.queue.size", 256));
	private static final boolean LOGS_LOKI_ENABLED = Boolean.getBoolean("fr.observability.log.loki.enabled");
	private static final String ENDPOINT_PROP_KEY = "otel.exporter.otlp.logs.endpoint";
	private static final String LOGS_DISABLED_KEY = "otel.sdk.logs.disabled";
	private static final String FR_SHIPPER_COMPRESSION_KEY = "fr.logs.compression";

	/**
	 * Acts only when the license names a CUSTOM logs destination. Loki data is routed to the
	 * forced exporter using the product's own header and compression keys, while other formats get
	 * the standard OTLP exporter keys.
	 */
	protected static void applyOverridableConfig(Map<String, String> cfg, SdkConfigResponse shipperConfigFromLicense) {
		if (shipperConfigFromLicense == null || shipperConfigFromLicense.logs == null) {
			return;
		}

		if (shipperConfigFromLicense.logs.destinationType != SdkConfigResponse.DestinationType.CUSTOM) {
			return;
		}

		if (shipperConfigFromLicense.logs.dataFormat == SdkConfigResponse.DataFormat.LOKI) {
			cfg.put("fr.observability.log.exporter.forced", Boolean.TRUE.toString());
			cfg.put("otel.exporter.otlp.logs.protocol", "http/protobuf");
			cfg.put("otel.exporter.otlp.logs.endpoint", shipperConfigFromLicense.logs.endpoint);
			cfg.put("fr.observability.log.shipper.headers", shipperConfigFromLicense.logs.headers);
			// Stored through toString so that ITelemetryShipper.Compression.fromString can read it
			// back when the exporter config is built.
			cfg.put("fr.logs.compression", shipperConfigFromLicense.logs.compression.toString());
		} else {
			cfg.put("otel.logs.exporter", "otlp");
			// Any protocol other than GRPC maps to http/protobuf, and any compression other than
			// GZIP maps to "none".
			cfg.put("otel.exporter.otlp.logs.protocol", shipperConfigFromLicense.logs.dataProtocol == SdkConfigResponse.DataProtocol.GRPC ? "grpc" : "http/protobuf");
			cfg.put("otel.exporter.otlp.logs.endpoint", shipperConfigFromLicense.logs.endpoint);
			cfg.put("otel.exporter.otlp.logs.headers", shipperConfigFromLicense.logs.headers);
			cfg.put("otel.exporter.otlp.logs.compression", shipperConfigFromLicense.logs.compression == SdkConfigResponse.Compression.GZIP ? "gzip" : "none");
		}
	}

	protected static void applyOverrideConfig(Map<String, String> cfg, ConfigProperties props, SdkConfigResponse shipperConfigFromLicense,
			LicenseStateHelper licenseStateHelper) {
		String endpointFromEnv = Config.getEndpointFromEnv(props, ENDPOINT_PROP_KEY);

		SdkConfigResponse.DestinationType destination = Config.getDestination(logsDisabled(props), endpointFromEnv, props.getString("otel.logs.exporter"),
				shipperConfigFromLicense == null ? null : shipperConfigFromLicense.logs);

		// The destination is recorded before any keys are written, including when it is NONE.
		licenseStateHelper.setLogsDestination(destination);

		switch (destination) {
			case NONE:
				cfg.put(LOGS_DISABLED_KEY, Boolean.TRUE.toString());
				break;
			case FR:
				cfg.put(USE_FR_LOGS_EXPORTER_KEY, Boolean.TRUE.toString());
				// An explicit endpoint is kept even for FR; otherwise FR_LOGS_ENDPOINT is used,
				// which by default is CLOUD_ENDPOINT plus "/logs/v1/".
				cfg.put(ENDPOINT_PROP_KEY, endpointFromEnv != null ? endpointFromEnv : FR_LOGS_ENDPOINT);
				cfg.put(FR_SHIPPER_COMPRESSION_KEY, LOGS_COMPRESSION);
				cfg.put("otel.exporter.otlp.logs.protocol", "http/protobuf");
				break;
			case CUSTOM:
				// Without the Loki property, a CUSTOM destination adds nothing here and keeps the
				// OTLP keys set from the license or environment.
				if (LOGS_LOKI_ENABLED) {
					cfg.put(USE_FR_LOGS_EXPORTER_KEY, Boolean.TRUE.toString());
					cfg.put("otel.exporter.otlp.logs.protocol", "http/protobuf");
					cfg.put(FR_SHIPPER_COMPRESSION_KEY, LOGS_COMPRESSION);
				}
				break;
		}
		// Written for every destination, so autoconfiguration's own logs exporter is always
		// "none"; exporting is done by the exporter from createLogRecordExporter.
		cfg.put("otel.logs.exporter", "none");
	}

	/**
	 * Collection and export both run every LOGS_SHIP_RATE milliseconds (5000 by default) with no
	 * initial delay. The endpoint and compression come from the keys written by
	 * applyOverrideConfig, and headers come from fr.observability.log.shipper.headers or the
	 * shared header key.
	 */
	public static ExporterConfig getFusionReactorLogsExporterConfig(ConfigProperties props, Supplier<String> authHeaderProvider,
			Supplier<Boolean> proxyStateProvider) {
		ExporterConfig.Builder builder = ExporterConfig.builder().setAuthHeader(authHeaderProvider)
				.setProxyState(proxyStateProvider)
				.setRequestQueueSize(LOGS_REQUEST_QUEUE_SIZE)
				.setCollectInterval(LOGS_SHIP_RATE)
				.setExportInterval(LOGS_SHIP_RATE)
				.setExportInitialDelay(0)
				.setEndpoint(props.getString("otel.exporter.otlp.logs.endpoint"))
				.setCompression(ITelemetryShipper.Compression.fromString(props.getString(FR_SHIPPER_COMPRESSION_KEY)));

		Config.configureConstantHeaders(props, "log", builder);

		return builder.build();
	}

	/**
	 * When logs are disabled or the forced exporter is used, the autoconfigured processor is
	 * closed, with any error ignored, and the shared no-op processor is returned in its place.
	 */
	public static LogRecordProcessor customiseLogRecordProcessor(LogRecordProcessor otelProcessor, ConfigProperties cfg) {
		if (logsDisabled(cfg) || cfg.getBoolean(USE_FR_LOGS_EXPORTER_KEY, false)) {
			try {
				otelProcessor.close();
			} catch (Throwable e) {
			}
			return NoopLogRecordProcessor.getInstance();
		}
		return otelProcessor;
	}

	/**
	 * Gives a no-op processor in the same two cases as customiseLogRecordProcessor. Otherwise it
	 * builds a batch processor, applying each otel.blrp.* setting that is present and keeping the
	 * library default for each one that is missing.
	 */
	public static LogRecordProcessor createLogRecordProcessor(ConfigProperties config, LogRecordExporter exporter) {
		if (logsDisabled(config)) {
			return NoopLogRecordProcessor.getInstance();
		} else if (config.getBoolean(USE_FR_LOGS_EXPORTER_KEY, false)) {
			return NoopLogRecordProcessor.getInstance();
		} else {
			BatchLogRecordProcessorBuilder builder = BatchLogRecordProcessor.builder(exporter);

			Duration scheduleDelay = config.getDuration("otel.blrp.schedule.delay");
			if (scheduleDelay != null) {
				builder.setScheduleDelay(scheduleDelay);
			}

			Integer maxQueue = config.getInt("otel.blrp.max.queue.size");
			if (maxQueue != null) {
				builder.setMaxQueueSize(maxQueue);
			}

			Integer maxExportBatch = config.getInt("otel.blrp.max.export.batch.size");
			if (maxExportBatch != null) {
				builder.setMaxExportBatchSize(maxExportBatch);
			}

			Duration timeout = config.getDuration("otel.blrp.export.timeout");
			if (timeout != null) {
				builder.setExporterTimeout(timeout);
			}

			return builder.build();
		}
	}

	/**
	 * Choice order: disabled gives a no-op exporter marked DISABLED_CONFIG, the forced key gives
	 * the FusionReactor exporter, and otherwise the first SPI-loaded OTLP provider is used.
	 * Failures give a no-op exporter marked DISABLED_ERROR.
	 */
	public static ILogExporter createLogRecordExporter(
			ConfigProperties cfg,
			LogService logger,
			IConfiguration frConfig,
			IHttpFetcherService httpService,
			IScheduler scheduler,
			Supplier<String> authHeaderProvider,
			Supplier<Boolean> proxyStateProvider,
			Supplier<Boolean> licenseStateProvider,
			String instanceName,
			SpiHelper spiHelper) {


		if (logsDisabled(cfg)) {
			return new NoopLogsExporter(ITelemetryShipper.EnabledState.DISABLED_CONFIG);
		}
		try {
			if (cfg.getBoolean(USE_FR_LOGS_EXPORTER_KEY, false)) {
				return new FusionReactorLogsExporter(
						logger,
						frConfig,
						httpService,
						scheduler,
						LogConfig.getFusionReactorLogsExporterConfig(cfg, authHeaderProvider, proxyStateProvider),
						instanceName,
						licenseStateProvider
				);
			}

			List<ConfigurableLogRecordExporterProvider> providers = spiHelper.load(ConfigurableLogRecordExporterProvider.class);
			// With no provider on the class path there is nothing to build, so a no-op exporter
			// marked as an error is returned instead of failing startup.
			if (providers.isEmpty()) {
				logger.log(LogService.LOG_ERROR, "Error while creating log exporter. " +
						"Failed to load provider, falling back to noop exporter.");
				return new NoopLogsExporter(ITelemetryShipper.EnabledState.DISABLED_ERROR);
			}
			if (providers.size() > 1) {
				logger.log(LogService.LOG_WARNING,
						"More ConfigurableLogRecordExporterProvider loaded than expected, using the first one. " + providers.size());
			}
			return new OtelLogsExporterWrapper(providers.get(0).createExporter(cfg), frConfig, logger, cfg, licenseStateProvider);
		} catch (Throwable t) {
			logger.log(LogService.LOG_ERROR, "Error while creating log exporter, falling back to noop exporter.", t);
			return new NoopLogsExporter(ITelemetryShipper.EnabledState.DISABLED_ERROR);
		}
	}

	public static boolean logsDisabled(ConfigProperties cfg) {
		// Any one of the three turns logs off: the startup property, otel.sdk.logs.disabled (also
		// written by applyOverrideConfig for NONE), or the SDK-wide otel.sdk.disabled.
		return !LOGS_ENABLED || cfg.getBoolean(LOGS_DISABLED_KEY, false) || cfg.getBoolean("otel.sdk.disabled", false);
	}

}
