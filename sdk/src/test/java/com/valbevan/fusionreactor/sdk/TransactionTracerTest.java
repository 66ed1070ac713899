package com.valbevan.fusionreactor.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.testsupport.MockTransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.trace.ITraceListener;
import com.valbevan.fusionreactor.sdk.trace.span.TrackedSpan;
import com.valbevan.fusionreactor.stubs.cloud.RefusingLicense;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.ReadableSpan;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITraceInjector;
import java.management.fusionreactor.Management;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The branches of the plug-in's tracing that the traces test does not take. */
class TransactionTracerTest {

    /** An incoming request as the injector reads it: by its getHeader method. */
    public static class Request {
        public String getHeader(String name) {
            // Only traceparent answers: version 00, trace id, parent span id, and flags 01, which
            // mean sampled.
            return name.equals("traceparent") ? "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01" : null;
        }
    }

    private final MockTransit transit = new MockTransit();

    private SdkFixture activate() throws Throwable {
        // The hook is set before activation so transactions reach this transit, which also
        // replaces the fixture's own through bindTransit.
        AgentImplementationHook.setTransit(transit);
        SdkFixture f = new SdkFixture(new RefusingLicense());
        f.sdk.bindTransit(transit);
        return f.activate();
    }

    @AfterEach
    void uninstall() {
        // Cleared after each test so later tests do not see this transit.
        AgentImplementationHook.setTransit(null);
    }

    @Test
    void contextExtractedFromARequestIsTheParentOfTheWebRequestSpan() throws Throwable {
        List<BaseTransaction> ended = new ArrayList<>();
        try (SdkFixture f = activate()) {
            f.sdk.bindTraceListener(new ITraceListener() {
                @Override
                public void onEnd(BaseTransaction txn, Attributes attr, Context spanContext) {
                    ended.add(txn);
                }
            });
            // The extracted context becomes the parent of the web request span that starts after
            // it.
            Management.getTraceInjector().extract(new Request());
            BaseTransaction web = new BaseTransaction("WebRequest", true, true);
            web.setProperty("Request/Method", "GET");
            web.close();
            ReadableSpan span = (ReadableSpan) ((TrackedSpan) web._getTrackedSpan()).getSpan();
            SpanContext parent = span.getParentSpanContext();
            // The ids are the ones in the traceparent header, and the parent is marked remote.
            assertEquals("0af7651916cd43dd8448eb211c80319c", parent.getTraceId());
            assertEquals("b7ad6b7169203331", parent.getSpanId());
            assertTrue(parent.isRemote());
            assertEquals(SpanKind.SERVER, span.getKind());
            assertTrue(span.hasEnded());
            assertEquals(List.of(web), ended);
        }
    }

    @Test
    void afterDeactivationTheAgentGetsNoSpans() throws Throwable {
        // Activates and closes at once. After deactivation the Management entry points are no-ops
        // again and the transit keeps no listeners.
        activate().close();
        assertTrue(Management.getTracesAPIWrapper() instanceof ITraceAPIWrapper.NoopTraceAPIWrapper);
        assertTrue(Management.getTraceInjector() instanceof ITraceInjector.NoopTraceInjector);
        BaseTransaction web = new BaseTransaction("WebRequest", true, true);
        web.close();
        assertNull(web._getTrackedSpan());
        // assertSame works on 0 because autoboxed Integers from -128 to 127 are cached.
        assertSame(0, transit.getClosedListeners().size() + transit._getTransactionLifecycleWhiteboardListeners().size());
    }
}
