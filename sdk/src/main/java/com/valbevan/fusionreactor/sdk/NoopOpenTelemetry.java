package com.valbevan.fusionreactor.sdk;

import io.opentelemetry.api.OpenTelemetry;

/**
 * The OpenTelemetry instance of the no-op SDK (FRAM mode, or a failed first build).
 */
public class NoopOpenTelemetry {

    public static OpenTelemetry getNoop() {
        // Nothing created through this instance records or exports data.
        return OpenTelemetry.noop();
    }
}
