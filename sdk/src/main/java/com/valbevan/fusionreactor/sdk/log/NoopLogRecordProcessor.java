/*
 * Log record processor that does nothing: emitted records are dropped, and shutdown and forceFlush
 * report success at once. One shared instance is handed out through getInstance, as the private
 * constructor blocks any other.
 */
package com.valbevan.fusionreactor.sdk.log;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.ReadWriteLogRecord;

public class NoopLogRecordProcessor implements LogRecordProcessor {

  private static final LogRecordProcessor INSTANCE = new NoopLogRecordProcessor();

  private NoopLogRecordProcessor() {
  }


  public static LogRecordProcessor getInstance() {
    return INSTANCE;
  }

  /**
   * Records are discarded here, so no exporter behind this processor ever sees them.
   */
  @Override public void onEmit(Context context, ReadWriteLogRecord logRecord) {

  }

  @Override public CompletableResultCode shutdown() {
    return CompletableResultCode.ofSuccess();
  }

  @Override public CompletableResultCode forceFlush() {
    return CompletableResultCode.ofSuccess();
  }

  @Override public void close() {

  }
}
