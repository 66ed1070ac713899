package com.valbevan.fusionreactor.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.sdk.config.TraceConfig;

import java.util.Collection;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PropagatorsTest {

    /**
     * Sets the system property the propagator list is read from. reset clears it after each test,
     * so no test sees another's value.
     */
    private static Collection<String> fields(String names) {
        System.setProperty("fr.observability.trace.propagators", names);
        return TraceConfig.createPropagators(null).fields();
    }

    @AfterEach
    void reset() {
        System.clearProperty("fr.observability.trace.propagators");
    }

    @Test
    void namedPropagatorsAreTheOnesUsed() {
        // "B3multi" is matched despite its case, and the unknown "bogus" is skipped when a known
        // name is present.
        assertEquals(Set.of("X-B3-TraceId", "X-B3-SpanId", "X-B3-Sampled", "uber-trace-id"), Set.copyOf(fields("B3multi,jaeger,bogus")));
        // "all" turns on every known propagator.
        assertTrue(fields("all").containsAll(Set.of("traceparent", "baggage", "b3", "X-Amzn-Trace-Id", "ot-tracer-traceid")));
        // nothing known: W3C trace context and baggage
        assertEquals(Set.of("traceparent", "tracestate", "baggage"), Set.copyOf(fields("bogus")));
    }
}
