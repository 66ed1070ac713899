/*
 * Log exporter contract that joins OpenTelemetry's LogRecordExporter with shipper status reporting
 * and adds a convertAndEmit step for turning FusionReactor log entries into output.
 */
package com.valbevan.fusionreactor.sdk.log;

import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

import io.opentelemetry.api.logs.Logger;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.Collection;

public interface ILogExporter extends LogRecordExporter, ITelemetryShipper {
  void convertAndEmit(Logger otelLogger, Collection<FusionReactorLogEntry> entries);
}
