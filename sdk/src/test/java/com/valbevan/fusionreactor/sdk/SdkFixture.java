package com.valbevan.fusionreactor.sdk;

import com.valbevan.apm.transit.impl.testsupport.MockTransit;
import com.valbevan.fusionreactor.api.ManifestVersion;
import com.valbevan.fusionreactor.capi.http.HttpFetcherService;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.osgi.JsonSerializer;
import com.valbevan.fusionreactor.osgi.configuration.PropertiesConfiguration;
import com.valbevan.fusionreactor.plugin.toolkit.thread.Scheduler;
import com.valbevan.fusionreactor.server.discovery.api.ServerLookup;
import com.valbevan.fusionreactor.stubs.cloud.CloudIngestReceiver;
import com.valbevan.fusionreactor.stubs.cloud.NoSessionProvider;
import com.valbevan.fusionreactor.stubs.cloud.RefusingLicense;

import io.opentelemetry.sdk.OpenTelemetrySdk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
 * An SdkComponent with its eleven references bound as the plug-in platform binds them: the agent's
 * own services, the stand-ins (with the refusing licence unless a test hands in its own), and an
 * OSGi context that records what the component registers and posts.
 */
final class SdkFixture implements AutoCloseable {

    /** The ingest stand-in on the port that -Dfr.cloud.endpoint names, shared by all tests. */
    static final CloudIngestReceiver RECEIVER = startReceiver();

    /** A licence that lets the SDK ship: the licensed path is tested with this, never in main code. */
    static final class TestLicense extends RefusingLicense {
        @Override
        public String getLicenseKey() {
            return "TEST-KEY";
        }

        @Override
        public boolean isLicensed() {
            return true;
        }

        @Override
        public boolean isCloud() {
            return true;
        }
    }

    /**
     * One component per fixture. The bindings below happen before activate, and close deactivates
     * it.
     */
    final SdkComponent sdk = new SdkComponent();
    final Properties config = new Properties();
    /**
     * Tests read these lists while the component may add to them. Copy-on-write iteration never
     * throws ConcurrentModificationException.
     */
    final List<Object> registered = new CopyOnWriteArrayList<>();
    final List<Event> posted = new CopyOnWriteArrayList<>();
    private final Scheduler scheduler = new Scheduler(1);
    private final ComponentContext context;

    SdkFixture(ILicense license) {
        config.setProperty("name", "shop");
        config.setProperty("hostname", "host-1");
        // Every span is sampled unless a test changes this before activate.
        config.setProperty("observability.trace.sampling.ratio", "1");
        LogService log = proxy(LogService.class, (m, a) -> {
            // Prints only three-argument calls at error level whose third argument is a Throwable,
            // i.e. level, message, exception. The length check comes before the Integer cast.
            if (a != null && a.length == 3 && a[2] instanceof Throwable && (Integer) a[0] == LogService.LOG_ERROR) {
                System.err.println("[log] " + a[1] + ": " + a[2]);
            }
            return null;
        });
        // Every BundleContext call is treated as a registration whose service is a[1]. Any call on
        // the returned registration, unregister included, removes it again.
        BundleContext bundle = proxy(BundleContext.class, (m, a) -> {
            Object service = a[1];
            registered.add(service);
            return proxy(ServiceRegistration.class, (m2, a2) -> {
                registered.remove(service);
                return null;
            });
        });
        // Every ComponentContext call answers with the bundle context above.
        context = proxy(ComponentContext.class, (m, a) -> bundle);
        sdk.bindConfiguration(new PropertiesConfiguration(config));
        sdk.bindServerLookup(new ServerLookup());
        sdk.bindSessionProvider(new NoSessionProvider());
        sdk.bindLogger(log);
        sdk.bindVersion(new ManifestVersion());
        sdk.bindLicense(license);
        sdk.bindHttpService(new HttpFetcherService());
        sdk.bindScheduler(scheduler);
        sdk.bindJsonSerializer(new JsonSerializer());
        // Every EventAdmin call records a[0], so posted and sent events both land in posted.
        sdk.bindEventAdmin(proxy(EventAdmin.class, (m, a) -> posted.add((Event) a[0])));
        sdk.bindTransit(new MockTransit());
    }

    SdkFixture activate() throws Throwable {
        sdk.activate(context);
        return this;
    }

    /** Pushes what the SDK holds through its batch processors and readers. */
    void flush() {
        OpenTelemetrySdk otel = (OpenTelemetrySdk) sdk.getOTelSdk();
        // join waits at most five seconds and its result is not checked. A slow flush shows up
        // later as a null from awaitReceived.
        otel.getSdkTracerProvider().forceFlush().join(5, java.util.concurrent.TimeUnit.SECONDS);
        otel.getSdkMeterProvider().forceFlush().join(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Waits up to five seconds for a received message that matches. */
    static <T> T awaitReceived(Class<T> type, Predicate<T> match) throws InterruptedException {
        // 50 rounds of 100 ms give at most five seconds. It returns null on timeout rather than
        // failing, so callers can also assert absence.
        for (int i = 0; i < 50; i++) {
            // Iterates a copy, so messages arriving meanwhile do not disturb the loop.
            for (Object o : new ArrayList<>(RECEIVER.getReceived())) {
                if (type.isInstance(o) && match.test(type.cast(o))) {
                    return type.cast(o);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Override
    public void close() {
        // Deactivation runs while the scheduler is still running.
        sdk.deactivate(context);
        scheduler.shutdown();
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.BiFunction<java.lang.reflect.Method, Object[], Object> body) {
        // Object methods are answered here so proxies behave in lists and sets. equals and
        // hashCode go by identity, and toString gives the interface name. registered.remove relies
        // on this equals.
        return (T) Proxy.newProxyInstance(SdkFixture.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName();
            }
            return body.apply(m, a);
        });
    }

    private static CloudIngestReceiver startReceiver() {
        try {
            // -Dfr.cloud.endpoint must be set, or URI.create gets null and throws
            // NullPointerException. A URI without a port gives -1.
            return new CloudIngestReceiver(URI.create(System.getProperty("fr.cloud.endpoint")).getPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
