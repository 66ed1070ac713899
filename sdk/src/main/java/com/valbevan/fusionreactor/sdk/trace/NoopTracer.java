package com.valbevan.fusionreactor.sdk.trace;

import com.valbevan.fusionreactor.sdk.ISdkProvider;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.TracerProvider;

/**
 * A tracer whose spans record nothing.
 */
public class NoopTracer {

    /**
     * Built once when the class loads; every caller shares this tracer and its spans record
     * nothing.
     */
    private static final Tracer INSTANCE = TracerProvider.noop().get(ISdkProvider.LIB_NAME);

    public static Tracer getInstance() {
        return INSTANCE;
    }
}
