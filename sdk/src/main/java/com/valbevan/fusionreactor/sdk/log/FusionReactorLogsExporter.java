/*
 * Encodes log records as Loki push requests and hands the serialized protobuf bytes to a
 * FusionReactorHttpExporter, which does the sending; the rest of the class reports that exporter's
 * state and the configuration. Two entry points build the same request shape: export takes
 * OpenTelemetry records and builds labels from their attributes plus the service name, while
 * convertAndEmit takes FusionReactor entries and lets LokiLogConverter supply labels and lines. In
 * both, entries whose label strings are identical are collected into one stream.
 */
package com.valbevan.fusionreactor.sdk.log;

import com.google.protobuf.Timestamp;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.sdk.exporter.ExporterConfig;
import com.valbevan.fusionreactor.sdk.exporter.FusionReactorHttpExporter;
import com.valbevan.fusionreactor.sdk.log.converter.LokiLogConverter;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.Value;
import io.opentelemetry.api.logs.Logger;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.data.LogRecordData;

import java.util.Collection;
import java.util.HashMap;
import java.util.function.Supplier;

import logproto.Push;

import org.osgi.service.log.LogService;

public class FusionReactorLogsExporter implements ILogExporter {

  private final String serviceName;
  private final FusionReactorHttpExporter httpExporter;
  private final ExporterConfig config;
  /**
   * Checked on every getEnabledState call, so a licence change shows up without rebuilding the
   * exporter.
   */
  private final Supplier<Boolean> licenseState;
  private final LokiLogConverter logConverter;

  public FusionReactorLogsExporter(LogService logger, IConfiguration frConfig, IHttpFetcherService httpService, IScheduler scheduler,
                                   ExporterConfig config, String serviceName,
                                   Supplier<Boolean> licenseState) {
    this.httpExporter = new FusionReactorHttpExporter(ITelemetryShipper.DataType.LOGS, logger, httpService, scheduler,
        config);
    this.config = config;
    this.serviceName = serviceName;
    this.licenseState = licenseState;
    this.logConverter = new LokiLogConverter(frConfig, logger);
  }

  @Override public CompletableResultCode export(Collection<LogRecordData> logs) {
    // An empty batch returns before any request is built, so nothing reaches the HTTP exporter.
    if (logs.isEmpty()) {
      return CompletableResultCode.ofSuccess();
    }

    Push.PushRequest.Builder pushRequest = Push.PushRequest.newBuilder();

    // Maps each exact label string to the stream builder already added to the request; without it
    // each record would open its own stream with repeated labels.
    HashMap<String, Push.StreamAdapter.Builder> streams = new HashMap<>();
    for (LogRecordData log : logs) {

      String labels = createLabels(log.getAttributes(), serviceName);

      // A record with no body gets an empty line; any other body is rendered through asString.
      Value<?> logBody = log.getBodyValue();
      Push.EntryAdapter entry = Push.EntryAdapter.newBuilder()
          .setTimestamp(createTimestampFromLog(log))
          .setLine(logBody == null ? "" : logBody.asString())
          .build();

      Push.StreamAdapter.Builder stream = streams.get(labels);
      if (stream != null) {
        stream.addEntries(entry);
      } else {
        // addStreamsBuilder attaches the new stream to the request and returns its builder, so
        // entries added later through the map land in the same request.
        streams.put(labels, pushRequest.addStreamsBuilder()
            .setLabels(labels)
            .addEntries(entry));
      }
    }

    // Success is returned once the bytes are handed over; whether sending worked is read later
    // through getRequestResultHolder and isInRetryMode.
    this.httpExporter.export(pushRequest.build().toByteArray());
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public void convertAndEmit(Logger notNeededHere, Collection<FusionReactorLogEntry> entries) {
    if (entries.isEmpty()) {
      return;
    }

    Push.PushRequest.Builder pushRequest = Push.PushRequest.newBuilder();

    HashMap<String, Push.StreamAdapter.Builder> streams = new HashMap<>();
    for (FusionReactorLogEntry entry : entries) {

      String labels = logConverter.createLabels(entry);

      // A null label string from the converter drops the entry; if every entry is dropped, a
      // request with no streams is still passed to the HTTP exporter.
      if (labels == null) {
        continue;
      }

      Push.EntryAdapter lokiEntry = logConverter.convertEntry(entry);

      Push.StreamAdapter.Builder stream = streams.get(labels);
      if (stream != null) {
        stream.addEntries(lokiEntry);
      } else {
        streams.put(labels, pushRequest.addStreamsBuilder()
            .setLabels(labels)
            .addEntries(lokiEntry));
      }
    }

    this.httpExporter.export(pushRequest.build().toByteArray());
  }

  /**
   * Nothing is buffered in this class, so there is nothing to flush.
   */
  @Override public CompletableResultCode flush() {
    return CompletableResultCode.ofSuccess();
  }

  @Override public CompletableResultCode shutdown() {
    // Closes the HTTP exporter; the result reports success regardless of how closing went.
    this.httpExporter.close();
    return CompletableResultCode.ofSuccess();
  }

  /**
   * Builds a selector like {service_name="svc",level="info"}; a key's characters that a label name
   * cannot hold, such as dots, become underscores, and backslashes and quotes in a value are
   * escaped.
   */
  protected static String createLabels(Attributes logAttributes, String serviceName) {
    StringBuilder sb = new StringBuilder("{service_name=\"" + serviceName + "\"");
    logAttributes.forEach((key, value) -> {
      // Label names are rewritten with a regex, e.g. the key http.method becomes http_method, and
      // the value is its toString with escaping applied.
      sb.append(',').append(key.getKey().replaceAll("[^a-zA-Z0-9_]", "_")).append('=').append('"')
          .append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    });
    sb.append('}');
    return sb.toString();
  }

  /**
   * Uses the record's timestamp, falling back to the observed timestamp and then to the wall clock
   * whenever a value is zero or negative.
   */
  private static Timestamp createTimestampFromLog(LogRecordData log) {
    long logTimestamp = log.getTimestampEpochNanos();
    if (logTimestamp <= 0) {
      logTimestamp = log.getObservedTimestampEpochNanos();
    }
    if (logTimestamp <= 0) {
      // The millisecond clock is split into seconds and nanos: 1234567 ms gives seconds 1234 and
      // nanos 567 * 1000000 = 567000000.
      long current = System.currentTimeMillis();
      return Timestamp.newBuilder()
          .setSeconds(current / 1000L)
          .setNanos((int) (current % 1000L * 1000000L)).build();
    }

    // Epoch nanos are split the same way: 1500000000123 gives seconds 1500 and nanos 123.
    return Timestamp.newBuilder()
        .setSeconds(logTimestamp / 1000000000L)
        .setNanos((int) (logTimestamp % 1000000000L)).build();
  }

  @Override public EnabledState getEnabledState() {
    return licenseState.get() ? EnabledState.ENABLED : EnabledState.DISABLED_LICENSE;
  }

  @Override public String getEndpoint() {
    return config.getEndpoint();
  }

  @Override public int getRequestQueueSize() {
    return httpExporter.getRequestQueueSize();
  }

  @Override public boolean isInRetryMode() {
    return httpExporter.isInRetryMode();
  }

  @Override public boolean hasRetryModeInfo() {
    // Retry mode can always be reported here because the HTTP exporter tracks it.
    return true;
  }

  @Override public long getShipRate() {
    return config.getExportInterval();
  }

  @Override public String getCompression() {
    // Only SNAPPY is reported as Snappy; any other setting reports None.
    return config.getCompression() == Compression.SNAPPY ? "Snappy" : "None";
  }

  @Override public long getInitialBackoffMillis() {
    return FusionReactorHttpExporter.BACKOFF_INTERVAL;
  }

  @Override public long getMaxBackoffMillis() {
    return FusionReactorHttpExporter.BACKOFF_MAX;
  }

  @Override public double getBackoffMultiplier() {
    return FusionReactorHttpExporter.BACKOFF_MULTIPLIER;
  }

  @Override public long getTimeoutMillis() {
    // Reports the HTTP request builder's default timeout, not a value from ExporterConfig.
    return IHttpRequestBuilder.TIMEOUT_DEFAULT.intValue();
  }

  @Override public RequestResultHolder getRequestResultHolder() {
    return httpExporter.getRequestResultHolder();
  }

  @Override public String getExporterProtocol() {
    return "http/protobuf";
  }

  @Override public ExporterFormat getExporterFormat() {
    return ExporterFormat.LOKI;
  }

  @Override public DataType getDataType() {
    return DataType.LOGS;
  }
}
