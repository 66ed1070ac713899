package io.opentelemetry.exporter.internal.http;

import io.opentelemetry.sdk.common.export.Compressor;
import io.opentelemetry.sdk.common.export.ProxyOptions;
import io.opentelemetry.sdk.common.export.RetryPolicy;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Immutable value holding HTTP sender settings; endpoint, content type, timeouts and header
 * supplier must not be null, the other fields may be.
 */
final class AutoValue_ImmutableHttpSenderConfig extends ImmutableHttpSenderConfig {

  private final URI endpoint;
  private final String contentType;
  private final @Nullable Compressor compressor;
  private final Duration timeout;
  private final Duration connectTimeout;
  private final Supplier<Map<String, List<String>>> headersSupplier;
  /**
   * Null means no proxy settings were given.
   */
  private final @Nullable ProxyOptions proxyOptions;
  private final @Nullable RetryPolicy retryPolicy;
  private final @Nullable SSLContext sslContext;
  private final @Nullable X509TrustManager trustManager;
  private final @Nullable ExecutorService executorService;

  AutoValue_ImmutableHttpSenderConfig(
      URI endpoint,
      String contentType,
      @Nullable Compressor compressor,
      Duration timeout,
      Duration connectTimeout,
      Supplier<Map<String, List<String>>> headersSupplier,
      @Nullable ProxyOptions proxyOptions,
      @Nullable RetryPolicy retryPolicy,
      @Nullable SSLContext sslContext,
      @Nullable X509TrustManager trustManager,
      @Nullable ExecutorService executorService) {
    // Null checks run in field order, so the first missing required argument is the one reported.
    if (endpoint == null) {
      throw new NullPointerException("Null endpoint");
    }
    this.endpoint = endpoint;
    if (contentType == null) {
      throw new NullPointerException("Null contentType");
    }
    this.contentType = contentType;
    this.compressor = compressor;
    if (timeout == null) {
      throw new NullPointerException("Null timeout");
    }
    this.timeout = timeout;
    if (connectTimeout == null) {
      throw new NullPointerException("Null connectTimeout");
    }
    this.connectTimeout = connectTimeout;
    if (headersSupplier == null) {
      throw new NullPointerException("Null headersSupplier");
    }
    this.headersSupplier = headersSupplier;
    this.proxyOptions = proxyOptions;
    this.retryPolicy = retryPolicy;
    this.sslContext = sslContext;
    this.trustManager = trustManager;
    this.executorService = executorService;
  }

  @Override
  public URI getEndpoint() {
    return endpoint;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public @Nullable Compressor getCompressor() {
    return compressor;
  }

  @Override
  public Duration getTimeout() {
    return timeout;
  }

  @Override
  public Duration getConnectTimeout() {
    return connectTimeout;
  }

  @Override
  public Supplier<Map<String, List<String>>> getHeadersSupplier() {
    return headersSupplier;
  }

  @Override
  public @Nullable ProxyOptions getProxyOptions() {
    return proxyOptions;
  }

  @Override
  public @Nullable RetryPolicy getRetryPolicy() {
    return retryPolicy;
  }

  @Override
  public @Nullable SSLContext getSslContext() {
    return sslContext;
  }

  @Override
  public @Nullable X509TrustManager getTrustManager() {
    return trustManager;
  }

  @Override
  public @Nullable ExecutorService getExecutorService() {
    return executorService;
  }

  /**
   * Output lists every field, including the SSL context and trust manager.
   */
  @Override
  public String toString() {
    return "ImmutableHttpSenderConfig{"
        + "endpoint=" + endpoint + ", "
        + "contentType=" + contentType + ", "
        + "compressor=" + compressor + ", "
        + "timeout=" + timeout + ", "
        + "connectTimeout=" + connectTimeout + ", "
        + "headersSupplier=" + headersSupplier + ", "
        + "proxyOptions=" + proxyOptions + ", "
        + "retryPolicy=" + retryPolicy + ", "
        + "sslContext=" + sslContext + ", "
        + "trustManager=" + trustManager + ", "
        + "executorService=" + executorService
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ImmutableHttpSenderConfig and reads it through getters, so other subclasses can
    // compare equal.
    if (o instanceof ImmutableHttpSenderConfig) {
      ImmutableHttpSenderConfig that = (ImmutableHttpSenderConfig) o;
      return this.endpoint.equals(that.getEndpoint())
          && this.contentType.equals(that.getContentType())
          && (this.compressor == null ? that.getCompressor() == null : this.compressor.equals(that.getCompressor()))
          && this.timeout.equals(that.getTimeout())
          && this.connectTimeout.equals(that.getConnectTimeout())
          && this.headersSupplier.equals(that.getHeadersSupplier())
          && (this.proxyOptions == null ? that.getProxyOptions() == null : this.proxyOptions.equals(that.getProxyOptions()))
          && (this.retryPolicy == null ? that.getRetryPolicy() == null : this.retryPolicy.equals(that.getRetryPolicy()))
          && (this.sslContext == null ? that.getSslContext() == null : this.sslContext.equals(that.getSslContext()))
          && (this.trustManager == null ? that.getTrustManager() == null : this.trustManager.equals(that.getTrustManager()))
          && (this.executorService == null ? that.getExecutorService() == null : this.executorService.equals(that.getExecutorService()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same mixing scheme as equals uses: field order matters, null fields add 0, and int overflow
    // wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.endpoint.hashCode();
    h$ *= 1000003;
    h$ ^= this.contentType.hashCode();
    h$ *= 1000003;
    h$ ^= (this.compressor == null) ? 0 : this.compressor.hashCode();
    h$ *= 1000003;
    h$ ^= this.timeout.hashCode();
    h$ *= 1000003;
    h$ ^= this.connectTimeout.hashCode();
    h$ *= 1000003;
    h$ ^= this.headersSupplier.hashCode();
    h$ *= 1000003;
    h$ ^= (this.proxyOptions == null) ? 0 : this.proxyOptions.hashCode();
    h$ *= 1000003;
    h$ ^= (this.retryPolicy == null) ? 0 : this.retryPolicy.hashCode();
    h$ *= 1000003;
    h$ ^= (this.sslContext == null) ? 0 : this.sslContext.hashCode();
    h$ *= 1000003;
    h$ ^= (this.trustManager == null) ? 0 : this.trustManager.hashCode();
    h$ *= 1000003;
    h$ ^= (this.executorService == null) ? 0 : this.executorService.hashCode();
    return h$;
  }

}
