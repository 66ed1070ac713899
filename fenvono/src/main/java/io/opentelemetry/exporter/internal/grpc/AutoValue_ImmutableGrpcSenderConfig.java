package io.opentelemetry.exporter.internal.grpc;

import io.opentelemetry.sdk.common.export.Compressor;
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
 * Immutable value holding gRPC sender settings; endpoint, method name, timeouts and header
 * supplier are required, the rest may be null.
 */
final class AutoValue_ImmutableGrpcSenderConfig extends ImmutableGrpcSenderConfig {

  private final URI endpoint;
  private final String fullMethodName;
  private final @Nullable Compressor compressor;
  private final Duration timeout;
  private final Duration connectTimeout;
  /**
   * Held as a supplier so headers can be read each time rather than fixed at build time.
   */
  private final Supplier<Map<String, List<String>>> headersSupplier;
  private final @Nullable RetryPolicy retryPolicy;
  private final @Nullable SSLContext sslContext;
  private final @Nullable X509TrustManager trustManager;
  private final @Nullable ExecutorService executorService;
  /**
   * Kept as Object with this spelling; renaming the field or getter changes the toString output
   * and the override contract.
   */
  private final @Nullable Object mangedChannel;

  AutoValue_ImmutableGrpcSenderConfig(
      URI endpoint,
      String fullMethodName,
      @Nullable Compressor compressor,
      Duration timeout,
      Duration connectTimeout,
      Supplier<Map<String, List<String>>> headersSupplier,
      @Nullable RetryPolicy retryPolicy,
      @Nullable SSLContext sslContext,
      @Nullable X509TrustManager trustManager,
      @Nullable ExecutorService executorService,
      @Nullable Object mangedChannel) {
    // Required fields fail fast here, so equals and hashCode can dereference them without null
    // checks.
    if (endpoint == null) {
      throw new NullPointerException("Null endpoint");
    }
    this.endpoint = endpoint;
    if (fullMethodName == null) {
      throw new NullPointerException("Null fullMethodName");
    }
    this.fullMethodName = fullMethodName;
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
    this.retryPolicy = retryPolicy;
    this.sslContext = sslContext;
    this.trustManager = trustManager;
    this.executorService = executorService;
    this.mangedChannel = mangedChannel;
  }

  @Override
  public URI getEndpoint() {
    return endpoint;
  }

  @Override
  public String getFullMethodName() {
    return fullMethodName;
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

  @Override
  public @Nullable Object getMangedChannel() {
    return mangedChannel;
  }

  /**
   * Prints every field, including the SSL context and trust manager objects.
   */
  @Override
  public String toString() {
    return "ImmutableGrpcSenderConfig{"
        + "endpoint=" + endpoint + ", "
        + "fullMethodName=" + fullMethodName + ", "
        + "compressor=" + compressor + ", "
        + "timeout=" + timeout + ", "
        + "connectTimeout=" + connectTimeout + ", "
        + "headersSupplier=" + headersSupplier + ", "
        + "retryPolicy=" + retryPolicy + ", "
        + "sslContext=" + sslContext + ", "
        + "trustManager=" + trustManager + ", "
        + "executorService=" + executorService + ", "
        + "mangedChannel=" + mangedChannel
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any ImmutableGrpcSenderConfig through its getters, not only this generated
    // class.
    if (o instanceof ImmutableGrpcSenderConfig) {
      ImmutableGrpcSenderConfig that = (ImmutableGrpcSenderConfig) o;
      return this.endpoint.equals(that.getEndpoint())
          && this.fullMethodName.equals(that.getFullMethodName())
          && (this.compressor == null ? that.getCompressor() == null : this.compressor.equals(that.getCompressor()))
          && this.timeout.equals(that.getTimeout())
          && this.connectTimeout.equals(that.getConnectTimeout())
          && this.headersSupplier.equals(that.getHeadersSupplier())
          && (this.retryPolicy == null ? that.getRetryPolicy() == null : this.retryPolicy.equals(that.getRetryPolicy()))
          && (this.sslContext == null ? that.getSslContext() == null : this.sslContext.equals(that.getSslContext()))
          && (this.trustManager == null ? that.getTrustManager() == null : this.trustManager.equals(that.getTrustManager()))
          && (this.executorService == null ? that.getExecutorService() == null : this.executorService.equals(that.getExecutorService()))
          && (this.mangedChannel == null ? that.getMangedChannel() == null : this.mangedChannel.equals(that.getMangedChannel()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed by multiplying by 1000003 and XORing its hash; a null field contributes
    // 0. Overflow wraps silently, which is fine for hashing.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.endpoint.hashCode();
    h$ *= 1000003;
    h$ ^= this.fullMethodName.hashCode();
    h$ *= 1000003;
    h$ ^= (this.compressor == null) ? 0 : this.compressor.hashCode();
    h$ *= 1000003;
    h$ ^= this.timeout.hashCode();
    h$ *= 1000003;
    h$ ^= this.connectTimeout.hashCode();
    h$ *= 1000003;
    h$ ^= this.headersSupplier.hashCode();
    h$ *= 1000003;
    h$ ^= (this.retryPolicy == null) ? 0 : this.retryPolicy.hashCode();
    h$ *= 1000003;
    h$ ^= (this.sslContext == null) ? 0 : this.sslContext.hashCode();
    h$ *= 1000003;
    h$ ^= (this.trustManager == null) ? 0 : this.trustManager.hashCode();
    h$ *= 1000003;
    h$ ^= (this.executorService == null) ? 0 : this.executorService.hashCode();
    h$ *= 1000003;
    h$ ^= (this.mangedChannel == null) ? 0 : this.mangedChannel.hashCode();
    return h$;
  }

}
