package com.valbevan.fusionreactor.sdk.metric;

import com.valbevan.fusionreactor.sdk.ISdkProvider;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.MeterProvider;

/**
 * A meter whose instruments record nothing.
 */
public class NoopMeter {

    /**
     * Built once when the class loads, so every caller shares the same meter, and it records
     * nothing.
     */
    private static final Meter INSTANCE = MeterProvider.noop().get(ISdkProvider.LIB_NAME);

    public static Meter getInstance() {
        return INSTANCE;
    }
}
