/*
 * Queues serialized telemetry as prebuilt HTTP POST requests and sends them from a task that the
 * scheduler runs at a fixed delay. export() builds each request, with optional Snappy or gzip
 * compression, and only enqueues it. processRequestQueue() sends from the head, removing a request
 * on success or on a non-retryable status, and stops with exponential backoff on a retryable
 * status or an I/O failure. The queue is shared through a synchronized wrapper, and the backoff
 * state, retry flag and last result through volatile fields read by other threads.
 */
package com.valbevan.fusionreactor.sdk.exporter;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import io.opentelemetry.exporter.internal.marshal.Marshaler;
import io.opentelemetry.sdk.common.CompletableResultCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.function.Supplier;

import org.apache.commons.collections4.QueueUtils;
import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.osgi.service.log.LogService;
import org.xerial.snappy.Snappy;

public class FusionReactorHttpExporter {

  /**
   * Backoff values are in milliseconds and each can be overridden by a system property; with
   * defaults 5000, 30000 and 2, consecutive failures wait 5000, 10000, 20000, then 30000 from then
   * on.
   */
  public static final int BACKOFF_INTERVAL = Integer.getInteger("fr.observability.backoff_interval", 5 * 1000);
  public static final int BACKOFF_MAX = Integer.getInteger("fr.observability.backoff_max", 30 * 1000);
  public static final double BACKOFF_MULTIPLIER = Double.parseDouble(System.getProperty(
      "fr.observability.backoff_multiplier",
      "2"
  ));

  private final ITelemetryShipper.DataType dataType;
  private final LogService logger;
  private final IHttpFetcherService httpService;
  private final IScheduledTask exportTask;
  private final Queue<IHttpRequest> requestQueue;
  private final String endpoint;
  private final Supplier<String> authHeaderProvider;
  private final Map<String, String> constantHeaders;
  private final Supplier<Boolean> proxyState;
  private final ITelemetryShipper.Compression compression;
  /**
   * Written by the sending task and read through getRequestResultHolder from other threads; holds
   * the outcome of the most recent attempt and is null before the first one.
   */
  private volatile RequestResultHolder requestResultHolder;
  /**
   * Epoch milliseconds before which sending is skipped; resetBackoff sets it to -1 so the time
   * check always passes.
   */
  private volatile long backoffTime;
  private volatile long currentBackoffInterval;
  private volatile boolean isInRetryMode;

  public FusionReactorHttpExporter(ITelemetryShipper.DataType dataType,
                                   LogService logger,
                                   IHttpFetcherService httpService,
                                   IScheduler scheduler,
                                   ExporterConfig config) {
    this.dataType = dataType;
    this.logger = logger;
    this.httpService = httpService;
    // A circular queue drops its oldest request when full, so with the default size of 60 an
    // outage loses the earliest data first. Callers offer while the scheduled task sends, so
    // every access goes through the synchronized view.
    this.requestQueue = QueueUtils.synchronizedQueue(new CircularFifoQueue<>(config.getRequestQueueSize()));
    this.endpoint = config.getEndpoint();
    this.authHeaderProvider = config.getAuthHeader();
    this.constantHeaders = config.getConstantHeaders();
    this.proxyState = config.getProxyState();
    this.compression = config.getCompression();

    // Initializes the backoff state before the task is scheduled, because the first run reads
    // backoffTime.
    resetBackoff();

    // Any Throwable is caught and logged inside the task body so an error in one run does not
    // propagate out of it.
    this.exportTask = scheduler.scheduleWithFixedDelay(() -> {
          try {
            processRequestQueue();
          } catch (Throwable t) {
            logError("failed to process request queue.", t);
          }
        },
        config.getExportInitialDelay(),
        config.getExportInterval()
    );
  }

  public void processRequestQueue() {
    if (requestQueue.isEmpty()) {
      return;
    }
    // While backing off, the run returns without sending and leaves the queue intact for a later
    // run.
    if (System.currentTimeMillis() < backoffTime) {
      return;
    }
    logDebug("request queue has " + requestQueue.size() + " elements.");
    // Requests are sent oldest first and stay at the head until they succeed or fail permanently,
    // so order is preserved. A full queue may evict the request while it is sent, so the sent
    // request itself is removed, not whatever is at the head by then.
    while (!requestQueue.isEmpty()) {
      IHttpRequest earliestRequest = requestQueue.peek();
      // The entity length is read before sending so that every result branch, including the
      // exception path, can report it.
      int lastRequestEntitySize = ((byte[]) earliestRequest.entity()).length;
      try (IHttpResponse response = httpService.execute(earliestRequest)) {
        int status = response.statusCode();
        if (successful(status)) {
          // request successful, remove its body from the queue
          requestQueue.remove(earliestRequest);
          requestResultHolder = new RequestResultHolder(
              true,
              RequestResultHolder.SizeType.BYTES,
              lastRequestEntitySize,
              status,
              null
          );
        } else if (retryableStatus(status)) {
          logError("export failed - response_status=" + status + ". Retrying.", null);
          backoff();
          requestResultHolder = new RequestResultHolder(
              false,
              RequestResultHolder.SizeType.BYTES,
              lastRequestEntitySize,
              status,
              null
          );
          break;
        } else {
          requestResultHolder = new RequestResultHolder(
              false,
              RequestResultHolder.SizeType.BYTES,
              lastRequestEntitySize,
              status,
              null
          );
          // non-retryable error, remove its body from the queue
          requestQueue.remove(earliestRequest);
          logError("export failed - response_status=" + status + ". Will not retry.", null);
        }

        // no error within this iteration continue to process the next request in the queue
        // to start in a normal processing scenario
        resetBackoff();
      } catch (IOException | HttpException e) {
        requestResultHolder = new RequestResultHolder(
            false,
            RequestResultHolder.SizeType.BYTES,
            lastRequestEntitySize,
            -1,
            e.getMessage()
        );
        logError("failed to execute request or close response. Retrying.", e);
        // back off and try again
        backoff();
        break;
      }
    }
    if (requestQueue.isEmpty()) {
      logDebug("request queue has been emptied.");
    }
  }

  /**
   * Success here means the request was queued, not delivered; the delivery outcome appears only
   * through getRequestResultHolder. A null or empty body is acknowledged without queueing
   * anything.
   */
  public CompletableResultCode export(byte[] body) {
    if (body == null || body.length == 0) {
      logDebug("empty export request.");
      return CompletableResultCode.ofSuccess();
    }
    try {
      // The auth and proxy suppliers are read at this call, so their current values are fixed into
      // this request even if it is sent much later.
      final IHttpRequestBuilder reqBuilder = httpService
          .builder(endpoint)
          .withMethod(IHttpRequestBuilder.Method.POST)
          .withHeader("Authorization", authHeaderProvider.get())
          .withContentType("application/x-protobuf");
      if (constantHeaders != null) {
        reqBuilder.withHeaders(constantHeaders);
      }

      // NONE and any constant without a case fall to default and send the body uncompressed.
      switch (compression) {
        case SNAPPY:
          reqBuilder.withCompression().withEncoding("snappy").withEntity(Snappy.compress(body));
          break;
        case GZIP:
          reqBuilder.withCompression().withEncoding("gzip").withEntity(FileUtils.gzipCompress(body));
          break;
        default:
          reqBuilder.withEncoding("").withEntity(body);
          break;
      }

      if (proxyState.get()) {
        reqBuilder.enableProxy();
      }

      // When the queue is full the circular buffer evicts its oldest request to admit this one.
      requestQueue.offer(reqBuilder.build());
    } catch (Throwable t) {
      // Failures while building or compressing the request are returned as an exceptional result
      // instead of being thrown.
      logError("failed to create request.", t);
      return CompletableResultCode.ofExceptionalFailure(t);
    }
    return CompletableResultCode.ofSuccess();
  }

  /**
   * A collectionSize of 0 skips serialization; otherwise the body is written into a buffer
   * presized to the marshaler's serialized size and passed to export(byte[]).
   */
  public CompletableResultCode export(Marshaler marshaler, Integer collectionSize) {
    if (collectionSize == 0) {
      return CompletableResultCode.ofSuccess();
    }
    try (final ByteArrayOutputStream baos = new ByteArrayOutputStream(marshaler.getBinarySerializedSize())) {
      marshaler.writeBinaryTo(baos);
      final byte[] body = baos.toByteArray();
      return export(body);
    } catch (IOException e) {
      logError("failed to create message body.", e);
      return CompletableResultCode.ofExceptionalFailure(e);
    }
  }

  /**
   * Only stops future runs of the task; close does not send requests still in the queue.
   */
  public void close() {
    logDebug("received shutdown. Closing.");
    if (exportTask != null) {
      exportTask.cancel();
    }
  }

  public int getRequestQueueSize() {
    return requestQueue.size();
  }

  public boolean isInRetryMode() {
    return isInRetryMode;
  }

  public RequestResultHolder getRequestResultHolder() {
    return requestResultHolder;
  }

  /**
   * Sets the next allowed send from the current interval, then grows the interval for the
   * following failure; with defaults, an interval of 20000 gives backoffTime now+20000 and a next
   * interval of min(30000, 40000) = 30000.
   */
  private void backoff() {
    isInRetryMode = true;
    backoffTime = System.currentTimeMillis() + Math.min(BACKOFF_MAX, currentBackoffInterval);
    currentBackoffInterval = Math.min(BACKOFF_MAX, (long) (currentBackoffInterval * BACKOFF_MULTIPLIER));
  }

  private void resetBackoff() {
    isInRetryMode = false;
    currentBackoffInterval = BACKOFF_INTERVAL;
    backoffTime = -1;
  }

  /**
   * With no logger, logging is skipped silently; messages are prefixed with the data type name so
   * shared logs show which signal they concern.
   */
  private void logDebug(String message) {
    if (logger == null) {
      return;
    }
    logger.log(LogService.LOG_DEBUG, dataType.name() + ": " + message);
  }

  private void logError(String message, Throwable error) {
    if (logger == null) {
      return;
    }
    logger.log(LogService.LOG_ERROR, dataType.name() + ": " + message, error);
  }

  /**
   * Integer division maps 200 through 299 to 2, so any 2xx counts as success.
   */
  private static boolean successful(int status) {
    return status / 100 == 2;
  }

  /**
   * For example 404, 429, 500 and 503 are retried, while 400 or 401 are not.
   */
  private static boolean retryableStatus(int status) {
    // not found
    return status == 404 ||
        // too many requests
        status == 429 ||
        // any server side error
        status >= 500;
  }

}
