/*
 * Holds a snapshot of OTLP exporter settings in final fields, filled in through the nested fluent
 * Builder and read back through getters. The builder starts from fixed defaults, and each setter
 * overwrites one of them. For TLS material and headers the builder keeps only whether they were
 * supplied and how many headers were added, not the bytes or header values. build() passes the
 * current builder state to the constructor, where an unset compression becomes "None".
 */
package com.valbevan.fusionreactor.sdk.config;

import io.opentelemetry.sdk.common.export.MemoryMode;
import io.opentelemetry.sdk.common.export.RetryPolicy;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class CapturedOtlpConfig {
	private final String protocol;
	private final String dataType;
	private final String endpoint;
	private final String compression;
	private final long timeoutMs;
	private final RetryPolicy retryPolicy;
	private final MemoryMode memoryMode;
	private final boolean trustedCertificatesSet;
	private final boolean clientTlsSet;
	private final int numberOfHeaders;

	public CapturedOtlpConfig(String protocol, String dataType, String endpoint, String compression, long timeoutMs, RetryPolicy retryPolicy, MemoryMode memoryMode,
			boolean trustedCertificatesSet, boolean clientTlsSet, int numberOfHeaders) {
		this.protocol = protocol;
		this.dataType = dataType;
		this.endpoint = endpoint;
		// A null or empty compression is stored as "None", so the builder's default of "" reads
		// back as "None".
		this.compression = compression == null || compression.isEmpty() ? "None" : compression;
		this.timeoutMs = timeoutMs;
		this.retryPolicy = retryPolicy;
		this.memoryMode = memoryMode;
		this.trustedCertificatesSet = trustedCertificatesSet;
		this.clientTlsSet = clientTlsSet;
		this.numberOfHeaders = numberOfHeaders;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getDataType() {
		return dataType;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getCompression() {
		return compression;
	}

	public long getTimeoutMs() {
		return timeoutMs;
	}

	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	public MemoryMode getMemoryMode() {
		return memoryMode;
	}

	public boolean isTrustedCertificatesSet() {
		return trustedCertificatesSet;
	}

	public boolean isClientTlsSet() {
		return clientTlsSet;
	}

	public int getNumberOfHeaders() {
		return numberOfHeaders;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Setters return the same builder, so calls can be chained, and build() can be called more
	 * than once on the same state.
	 */
	public static final class Builder {

		private String protocol = "grpc";
		private String dataType = "";
		private String endpoint = "http://localhost:4317";
		private String compression = "";
		/**
		 * The default timeout is 10 seconds, stored as 10000 milliseconds.
		 */
		private long timeoutMS = TimeUnit.SECONDS.toMillis(10);
		private RetryPolicy retryPolicy = RetryPolicy.getDefault();
		private MemoryMode memoryMode = MemoryMode.REUSABLE_DATA;
		private boolean trustedCertificatesSet;
		private boolean clientTlsSet;
		private int numberOfHeaders = 0;

		public Builder setProtocol(String protocol) {
			this.protocol = protocol;
			return this;
		}

		public Builder setDataType(String dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder setEndpoint(String endpoint) {
			this.endpoint = endpoint;
			return this;
		}

		public Builder setCompression(String compression) {
			this.compression = compression;
			return this;
		}

		/**
		 * A null duration leaves the current timeout unchanged instead of clearing it.
		 */
		public Builder setTimeout(Duration timeout) {
			if (timeout == null)
				return this;
			this.timeoutMS = timeout.toMillis();
			return this;
		}

		public Builder setRetryPolicy(RetryPolicy retryPolicy) {
			this.retryPolicy = retryPolicy;
			return this;
		}

		public Builder setMemoryMode(MemoryMode memoryMode) {
			this.memoryMode = memoryMode;
			return this;
		}

		/**
		 * Only the fact that certificates were passed is kept; the array is ignored, so even a
		 * null argument sets the flag.
		 */
		public Builder setTrustedCertificates(byte[] trustedCertificates) {
			this.trustedCertificatesSet = true;
			return this;
		}

		/**
		 * As with certificates, only a flag is kept and the key bytes are not stored.
		 */
		public Builder setClientTls(byte[] clientKeyBytes, byte[] clientKeyChainBytes) {
			this.clientTlsSet = true;
			return this;
		}

		public Builder addHeader(String name, String value) {
			// Each call adds one to the count whatever the name, so adding the same header twice
			// counts 2.
			this.numberOfHeaders++;
			return this;
		}

		public CapturedOtlpConfig build() {
			return new CapturedOtlpConfig(protocol, dataType, endpoint, compression, timeoutMS, retryPolicy, memoryMode, trustedCertificatesSet, clientTlsSet,
					numberOfHeaders);
		}
	}
}
