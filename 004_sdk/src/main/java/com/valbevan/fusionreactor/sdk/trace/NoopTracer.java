package com.valbevan.fusionreactor.sdk.trace;

import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.TracerProvider;

/**
 * A tracer whose spans record nothing.
 */
public class NoopTracer {

    private static final Tracer INSTANCE = TracerProvider.noop().get("FusionReactor");

    public static Tracer getInstance() {
        return INSTANCE;
    }
}
