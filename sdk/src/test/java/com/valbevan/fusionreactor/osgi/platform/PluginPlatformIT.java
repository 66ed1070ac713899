package com.valbevan.fusionreactor.osgi.platform;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.testsupport.MockTransit;
import com.valbevan.fusionreactor.stubs.cloud.CloudIngestReceiver;

import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The platform started as the agent starts it, on the packaged bundles beside the agent jar, with the
 * refusing licence stand-in. The plug-in's types live in its bundle, so they are reached by reflection.
 */
class PluginPlatformIT {

    private static final String SDK_PROVIDER = "com.valbevan.fusionreactor.sdk.ISdkProvider";

    @Test
    void sdkComponentActiveAndItsSpanReachesTheReceiver() throws Exception {
        try (CloudIngestReceiver receiver = new CloudIngestReceiver(0)) {
            // Set before the platform starts so its exporters pick up the endpoint; port 0 lets
            // the receiver take any free port.
            System.setProperty("fr.cloud.endpoint", receiver.getEndpoint());
            // The transit must be in place before the platform starts.
            AgentImplementationHook.setTransit(new MockTransit());
            // the agent's properties reach the component as its IConfiguration: every root span sampled
            Properties agentProperties = new Properties();
            agentProperties.setProperty("observability.trace.sampling.ratio", "1");
            // A null platform means it could not start from the bundles in agent.dir.
            PluginPlatform platform = PluginPlatform.start(new File(System.getProperty("agent.dir")), agentProperties);
            assertNotNull(platform, "platform started");
            try {
                BundleContext context = platform.getBundleContext();
                ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context,
                        context.createFilter("(objectClass=" + SDK_PROVIDER + ")"), null);
                // all services: the class path's copy of the plug-in's types is not the bundle's
                tracker.open(true);
                // Waits up to 20 s for SdkComponent to activate.
                Object sdk = tracker.waitForService(20000);
                assertNotNull(sdk, "SdkComponent active with its ISdkProvider service");
                assertNotNull(context.getAllServiceReferences(
                        "com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper", null),
                        "ITelemetryShipper services registered");

                // The OpenTelemetry types are loaded through the bundle that registered the SDK,
                // since the test's own copies would not match.
                Bundle bundle = tracker.getServiceReference().getBundle();
                Object tracer = call(bundle, SDK_PROVIDER, sdk, "getOTelTracer");
                Object builder = call(bundle, "io.opentelemetry.api.trace.Tracer", tracer, "spanBuilder", "platform-span");
                Object span = call(bundle, "io.opentelemetry.api.trace.SpanBuilder", builder, "startSpan");
                call(bundle, "io.opentelemetry.api.trace.Span", span, "end");

                // the licence stand-in refuses, but only metrics are held back by the licence state
                long deadline = System.currentTimeMillis() + 20000;
                // Polls every 100 ms until the span arrives or 20 s pass.
                while (!received(receiver, "platform-span") && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100);
                }
                assertTrue(received(receiver, "platform-span"), "span shipped to the receiver");
                tracker.close();
            } finally {
                platform.stop();
            }
        }
    }

    private static boolean received(CloudIngestReceiver receiver, String spanName) {
        return receiver.getReceived().stream().filter(ExportTraceServiceRequest.class::isInstance)
                .map(ExportTraceServiceRequest.class::cast)
                .flatMap(r -> r.getResourceSpansList().stream())
                .flatMap(rs -> rs.getScopeSpansList().stream())
                .flatMap(ss -> ss.getSpansList().stream())
                .anyMatch(s -> s.getName().equals(spanName));
    }

    /**
     * Takes the first public method of that name and argument count, so overloads with the same
     * count are not told apart.
     */
    private static Object call(Bundle bundle, String type, Object target, String name, Object... args) throws Exception {
        for (Method method : bundle.loadClass(type).getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }
}
