/*
 * Builds the two property maps handed to OpenTelemetry SDK autoconfiguration: defaults that later
 * settings may override, and values that override them. The metric, log and trace config classes
 * each add their entries to the same map, in that order. It also supplies shared helpers for those
 * classes: resolving each signal's destination, reading its endpoint, and loading constant shipper
 * headers into an exporter config builder.
 */
package com.valbevan.fusionreactor.sdk.config;

import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.sdk.LicenseStateHelper;
import com.valbevan.fusionreactor.sdk.exporter.ExporterConfig;

import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigurationException;
import io.opentelemetry.sdk.common.export.MemoryMode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.log.LogService;

public class Config {

	/**
	 * Read once when the class loads, so later changes to the system property have no effect;
	 * signal endpoints such as the logs endpoint are built from it.
	 */
	protected static final String CLOUD_ENDPOINT = System.getProperty("fr.cloud.endpoint", "https://api.fusionreactor.io");
	/**
	 * Boolean.getBoolean is true only when the property is set to "true", ignoring case; any other
	 * value or no value keeps reusable data.
	 */
	public static final MemoryMode MEMORY_MODE = Boolean.getBoolean("fr.observability.memory_mode.immutable.enabled") ? MemoryMode.IMMUTABLE_DATA : MemoryMode.REUSABLE_DATA;

	public static Map<String, String> defaultOverridableConfig(SdkConfigResponse shipperConfigFromLicense, LogService logger) {
		Map<String, String> cfg = new HashMap<>();

		// The generic attribute length limit defaults to 1024 characters unless the
		// fr.observability.trace.value.limit property gives another value.
		cfg.put("otel.attribute.value.length.limit", System.getProperty("fr.observability.trace.value.limit", "1024"));

		// span attribute values are not truncated
		cfg.put("otel.span.attribute.value.length.limit", String.valueOf(Integer.MAX_VALUE));

		MetricConfig.applyOverridableConfig(cfg, shipperConfigFromLicense);
		LogConfig.applyOverridableConfig(cfg, shipperConfigFromLicense);
		TraceConfig.applyOverridableConfig(cfg, shipperConfigFromLicense);

		logger.log(LogService.LOG_DEBUG, "Config that can be overridden: " + cfg);

		return cfg;
	}

	public static Map<String, String> defaultOverrides(ConfigProperties props, SdkConfigResponse shipperConfigFromLicense, LicenseStateHelper licenseStateHelper,
			LogService logger) {
		Map<String, String> cfg = new HashMap<>();

		MetricConfig.applyOverrideConfig(cfg, props, shipperConfigFromLicense, licenseStateHelper);
		LogConfig.applyOverrideConfig(cfg, props, shipperConfigFromLicense, licenseStateHelper);
		TraceConfig.applyOverrideConfig(cfg, props, shipperConfigFromLicense, licenseStateHelper);

		logger.log(LogService.LOG_DEBUG, "Config that overrides: " + cfg);

		return cfg;
	}

	protected static boolean isFusionReactorEndpoint(String endpoint) {
		if (endpoint == null)
			return false;
		return endpoint.contains("fusionreactor.io") ||
				endpoint.contains("streamhippo.io") ||
				endpoint.contains("opspilot.com");
	}

	/**
	 * Headers for the given data type win; the shared key is read only when the per-type map is
	 * empty, e.g. dataType "log" first reads fr.observability.log.shipper.headers.
	 */
	protected static void configureConstantHeaders(ConfigProperties config, String dataType, ExporterConfig.Builder exporterConfigBuilder) {
		Map<String, String> headers = config.getMap("fr.observability." + dataType + ".shipper.headers");
		if (headers.isEmpty())
			headers = config.getMap("fr.observability.shipper.headers");

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			try {
				// Values are URL-decoded as UTF-8, so "Bearer%20abc" is sent as "Bearer abc"; a
				// value that cannot be decoded stops configuration with a ConfigurationException.
				exporterConfigBuilder.addConstantHeader(key, URLDecoder.decode(value, StandardCharsets.UTF_8.displayName()));
			} catch (Exception e) {
				throw new ConfigurationException("Cannot decode header value: " + value, e);
			}
		}
	}

	protected static String getEndpointFromEnv(ConfigProperties props, String endpointKey) {
		String endpointFromEnv = props.getString(endpointKey);
		// A signal-specific endpoint takes precedence over the generic
		// otel.exporter.otlp.endpoint; null means neither is set.
		return endpointFromEnv != null ? endpointFromEnv : props.getString("otel.exporter.otlp.endpoint");
	}

	protected static SdkConfigResponse.DestinationType getDestination(boolean signalDisabled, String endpointFromEnv, String exporterName,
			SdkConfigResponse.Config configForDataType) {
		if (signalDisabled || "none".equalsIgnoreCase(exporterName)) {
			return SdkConfigResponse.DestinationType.NONE;
		}

		boolean destinationDisabled = configForDataType != null && configForDataType.destinationType != null && configForDataType.destinationType == SdkConfigResponse.DestinationType.NONE;
		if (destinationDisabled)
			return SdkConfigResponse.DestinationType.NONE;

		if (endpointFromEnv != null) {
			return isFusionReactorEndpoint(endpointFromEnv) ? SdkConfigResponse.DestinationType.FR : SdkConfigResponse.DestinationType.CUSTOM;
		}

		if (configForDataType != null && configForDataType.destinationType != null) {
			return configForDataType.destinationType;
		}

		// no explicit destination, default to FR
		return SdkConfigResponse.DestinationType.FR;
	}

}
