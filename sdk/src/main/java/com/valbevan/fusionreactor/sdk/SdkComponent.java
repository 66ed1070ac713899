/*
 * Builds an OpenTelemetry SDK inside an OSGi declarative-services component and offers its tracer,
 * meter, logger, propagator and resource values to other bundles through ISdkProvider. activate
 * reads the shipping configuration, registers this object as event handler, license callback and
 * session listener, builds the SDK once, then routes agent transactions into it. configureSdk
 * feeds AutoConfiguredOpenTelemetrySdk customizers that create exporters wired to method
 * references for auth header, proxy flag and license state, and publishes exporters as
 * ITelemetryShipper services. Everything one build produces sits in an immutable SdkItemHolder
 * behind a volatile field. Config, instance-name and session events rebuild and swap that holder,
 * while license changes only update state the exporters already query.
 */
package com.valbevan.fusionreactor.sdk;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionListener;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.plugin.observability.api.common.ISignalStateProvider;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.config.Config;
import com.valbevan.fusionreactor.sdk.config.LogConfig;
import com.valbevan.fusionreactor.sdk.config.MetricConfig;
import com.valbevan.fusionreactor.sdk.config.TraceConfig;
import com.valbevan.fusionreactor.sdk.log.ILogExporter;
import com.valbevan.fusionreactor.sdk.log.NoopLogger;
import com.valbevan.fusionreactor.sdk.log.NoopLogsExporter;
import com.valbevan.fusionreactor.sdk.metric.IMetricWithCleanUp;
import com.valbevan.fusionreactor.sdk.metric.LicenseAwareMetricReader;
import com.valbevan.fusionreactor.sdk.metric.NoopMeter;
import com.valbevan.fusionreactor.sdk.trace.ITraceListener;
import com.valbevan.fusionreactor.sdk.trace.NoopTracer;
import com.valbevan.fusionreactor.sdk.trace.TransactionTracer;
import com.valbevan.fusionreactor.sdk.trace.samplers.IParentBasedSampler;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.logs.Logger;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.internal.SpiHelper;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.internal.AutoConfigureListener;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.MetricReader;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.resources.ResourceBuilder;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import io.opentelemetry.semconv.ServiceAttributes;
import io.opentelemetry.semconv.TelemetryAttributes;
import io.opentelemetry.semconv.incubating.DeploymentIncubatingAttributes;
import io.opentelemetry.semconv.incubating.HostIncubatingAttributes;
import io.opentelemetry.semconv.incubating.ServiceIncubatingAttributes;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ISdkProvider.class, ISignalStateProvider.class})
public class SdkComponent implements ISdkProvider, EventHandler, IFrameworkLicenseCallback, ISessionListener {

    // Declarative services injects each mandatory unary reference through the matching bind method
    // below before activate runs, and the component does not activate while any of them is
    // missing.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IServerLookup serverLookup;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ISessionProvider sessionProvider;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logger;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IVersion version;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILicense license;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IHttpFetcherService httpService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IScheduler scheduler;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IJsonSerializer jsonSerializer;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile EventAdmin eventAdmin;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;

    /**
     * The ITraceListener services: told of each span that the agent's transactions start and end.
     */
    @Reference(referenceInterface = ITraceListener.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
            policy = ReferencePolicy.DYNAMIC, bind = "bindTraceListener", unbind = "unbindTraceListener")
    private final List<ITraceListener> traceListeners = new CopyOnWriteArrayList<>();

    /**
     * Gives the agent back its no-op tracing; set while active. (No field here names a boot type:
     * the descriptor generator loads this class outside the boot class path.)
     */
    private Runnable stopTransactionTracing;

    // Set on both paths of activate and replaced as a whole by restart, so getters read one
    // consistent build without taking a lock.
    private volatile SdkItemHolder sdkItems;

    private String libVersion;
    // Created once in activate and handed back by the sampler customizer on every rebuild, so a
    // ratio set through changeTraceSampleRatio survives restarts. Null on the "FRAM" path and
    // after deactivate.
    private IParentBasedSampler spanSampler;
    // Built once in activate and returned by the propagator customizer on every rebuild, so
    // callers of getPropagator and the SDK share one instance.
    private TextMapPropagator spanPropagators;
    // These three registrations are kept so deactivate can withdraw them; they stay null on the
    // "FRAM" path, and deactivate then skips them.
    private ServiceRegistration<?> eventHandlerRegistration;
    private ServiceRegistration<?> licenseCallbackRegistration;
    private ServiceRegistration<ISessionListener> sessionCallbackRegistration;
    // Holds the license key and session id behind the auth header that exporters fetch through
    // getAuthHeader.
    private AuthManager authManager;
    private LicenseStateHelper licenseStateHelper;
    // Config to enable proxy for exports.
    private volatile boolean useProxy;
    // Taken from the metric reader customizer during a build; licenseChanged and the
    // cleanup-metric methods act on it.
    private LicenseAwareMetricReader metricReader;
    // Kept so the customizers, which run during the build, can register shipper services through
    // its bundle context.
    private ComponentContext context;
    // The shipping configuration every rebuild uses; activate loads it from the configuration JSON
    // and a config event replaces it.
    private SdkConfigResponse currentConfig;
    // Replaced by a fresh unmodifiable snapshot each time createResource runs; empty until the
    // first SDK build.
    private volatile Map<String, String> resourceMap = Collections.emptyMap();

    @Activate
    protected void activate(ComponentContext context) throws Throwable {
        // With the configured name "FRAM" the component stays active with a no-op holder and a
        // license helper only: it registers no handlers, builds no SDK and installs no tracing.
        if ("FRAM".equals(configuration.getStringValueOrDefault("name", null))) {
            logger.log(LogService.LOG_DEBUG, "FRAM not supported - disabling");
            this.sdkItems = SdkItemHolder.noop();
            this.licenseStateHelper = new LicenseStateHelper(this.license);
            return;
        }
        logger.log(LogService.LOG_DEBUG, "Creating OTel SDK");
        this.context = context;
        this.authManager = new AuthManager(this.license, this.sessionProvider);
        this.licenseStateHelper = new LicenseStateHelper(this.license);
        // The event.topics property limits EventAdmin delivery to the three topics that
        // handleEvent's switch handles.
        Dictionary<String, Object> props = new Hashtable<>(1);
        props.put("event.topics", new String[]{"proxyEvent",
                "com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkConfigEvent",
                "instanceNameChangeEvent"});
        this.eventHandlerRegistration = context.getBundleContext().registerService(EventHandler.class, this, props);
        // Initial proxy flag; a later proxyEvent changes it, and exporters read it through
        // getProxyState, so no rebuild is needed.
        useProxy = configuration.getBooleanValueOrDefault("fr.http.proxy.enabled", false);
        this.licenseCallbackRegistration = context.getBundleContext().registerService(IFrameworkLicenseCallback.class, this, null);
        this.sessionCallbackRegistration = context.getBundleContext().registerService(ISessionListener.class, this, null);
        // Routes the SDK libraries' own logging to the LogService; deactivate removes it again.
        DependencyLogger.configureLogger(logger);

        libVersion = version.getVersion() + "." + version.getBuildString();
        spanSampler = TraceConfig.createCustomSampler(this.configuration);
        spanPropagators = TraceConfig.createPropagators(this.logger);

        // May be null when no JSON is configured or it fails to parse; the Config helpers receive
        // that null as is.
        this.currentConfig = this.loadShipperConfig();
        // configureSdk catches every Throwable, and since sdkItems is still null here a failed
        // first build yields the no-op holder rather than an exception.
        this.sdkItems = this.configureSdk(this.currentConfig);

        // The agent's transactions become spans through this SDK while it is active.
        this.stopTransactionTracing = TransactionTracer.install(this, this.transit, this.traceListeners, this.logger);
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        // The agent goes back to the no-op tracing before the SDK closes.
        if (this.stopTransactionTracing != null) {
            this.stopTransactionTracing.run();
            this.stopTransactionTracing = null;
        }
        // Callbacks and the event handler are withdrawn before the holder is closed, so no new
        // event, license or session callback starts a rebuild against a closing SDK.
        if (this.licenseCallbackRegistration != null) {
            this.licenseCallbackRegistration.unregister();
            this.licenseCallbackRegistration = null;
        }
        if (this.sessionCallbackRegistration != null) {
            this.sessionCallbackRegistration.unregister();
            this.sessionCallbackRegistration = null;
        }
        if (this.eventHandlerRegistration != null) {
            this.eventHandlerRegistration.unregister();
            this.eventHandlerRegistration = null;
        }
        if (this.sdkItems != null) {
            logger.log(LogService.LOG_DEBUG, "Closing OTel SDK");
            // Shuts down the SDK and unregisters its shipper services; for a no-op holder only an
            // empty registration list is walked.
            this.sdkItems.close();
        }
        DependencyLogger.removeLogger();
        // Drops the cleanup metrics registered on the reader before releasing it.
        if (metricReader != null) {
            metricReader.clear();
            metricReader = null;
        }
        // Once cleared, changeTraceSampleRatio only logs an error.
        this.spanSampler = null;
        this.authManager = null;
        this.licenseStateHelper = null;
    }

    private SdkItemHolder configureSdk(SdkConfigResponse shipperConfigFromLicense) {
        // Collects what the customizers create so the catch block can close and unregister it if
        // the build fails partway.
        List<Closeable> closeables = new ArrayList<>(4);
        List<ServiceRegistration<ITelemetryShipper>> shipperRegistrations = new ArrayList<>(3);
        try {
            if(this.logger != null) {
                this.logger.log(LogService.LOG_DEBUG, "Configuring OTel SDK.");
            }
            // A lambda cannot assign a local, so the logger customizer stores its exporter here;
            // it stays empty when logs are disabled.
            AtomicReference<ILogExporter> logExporter = new AtomicReference<>();

            // Uses the autoconfigure module's class loader; passed to the span and log exporter
            // factories and used after the build to find AutoConfigureListener services.
            SpiHelper spiHelper = SpiHelper.create(AutoConfiguredOpenTelemetrySdk.class.getClassLoader());
            // The supplier gives defaults derived from the shipping config and the customizer then
            // applies overrides; the propagator and sampler customizers discard OpenTelemetry's
            // choice and return the instances built in activate.
            OpenTelemetrySdk sdk =  AutoConfiguredOpenTelemetrySdk.builder()
                    .addPropertiesSupplier(() -> Config.defaultOverridableConfig(shipperConfigFromLicense, this.logger))
                    .addPropertiesCustomizer(cfg -> Config.defaultOverrides(cfg, shipperConfigFromLicense, licenseStateHelper, logger))
                    .addPropagatorCustomizer((otelPropagator, cfg) -> this.spanPropagators)
                    .addSamplerCustomizer((otelSampler, cfg) -> this.spanSampler)
                    .addTracerProviderCustomizer((tracerProviderBuilder, cfg) -> {
                        // With traces disabled the builder is returned unchanged: no exporter,
                        // processor or shipper service is created.
                        if(TraceConfig.tracesDisabled(cfg)) {
                            return tracerProviderBuilder;
                        }
                        // The exporter gets method references, so the auth header, proxy flag and
                        // trace license state are read when it exports, and license or proxy
                        // changes apply without a rebuild.
                        SpanExporter exporter = TraceConfig.createSpanExporter(cfg,
                                logger,
                                httpService,
                                scheduler,
                                this::getAuthHeader,
                                this::getProxyState,
                                this::tracesEnabled, spiHelper);
                        // Recorded before the processor is built so a later failure still closes
                        // it.
                        closeables.add(exporter);
                        // Only span exporters that are ITelemetryShipper instances are published
                        // as services.
                        if(shipperRegistrations != null && exporter instanceof ITelemetryShipper) {
                            shipperRegistrations.add(context.getBundleContext().registerService(ITelemetryShipper.class, (ITelemetryShipper)exporter, null));
                        }
                        SpanProcessor spanProcessor = TraceConfig.createSpanProcessor(cfg, exporter);
                        closeables.add(spanProcessor);
                        tracerProviderBuilder.addSpanProcessor(spanProcessor);
                        return tracerProviderBuilder;
                    })
                    .addMetricReaderCustomizer((otelReader, cfg) -> {
                        // metricsEnabled() is evaluated once here as a plain boolean; later
                        // license changes reach the reader through setLicenseState in
                        // licenseChanged.
                        MetricReader reader = MetricConfig.customiseMetricReader(otelReader, cfg, this.logger, metricsEnabled());
                        // Only a LicenseAwareMetricReader replaces the stored reader.
                        if(reader instanceof LicenseAwareMetricReader) {
                            this.metricReader = (LicenseAwareMetricReader) reader;
                        }
                        return reader;
                    })
                    .addMetricExporterCustomizer((otelExporter, cfg) -> {
                        MetricExporter exporter = MetricConfig.customiseMetricExporter(otelExporter, cfg, this.logger,
                                this.httpService,
                                this.scheduler,
                                this::getAuthHeader,
                                this::getProxyState,
                                this::metricsEnabled);
                        // Metric exporters are published on the same ITelemetryShipper condition
                        // as span exporters.
                        if(shipperRegistrations != null && exporter instanceof ITelemetryShipper) {
                            shipperRegistrations.add(context.getBundleContext().registerService(ITelemetryShipper.class, (ITelemetryShipper)exporter, null));
                        }

                        return exporter;
                    })
                    .addLoggerProviderCustomizer((otelLoggerProviderBuilder, cfg) -> {
                        // With logs disabled no exporter is stored in logExporter, so the holder
                        // falls back to a no-op exporter.
                        if (LogConfig.logsDisabled(cfg)) {
                            return otelLoggerProviderBuilder;
                        }
                        // The last argument is the configured name, or "n/a" when none is set.
                        ILogExporter exporter = LogConfig.createLogRecordExporter(cfg,
                                this.logger,
                                this.configuration,
                                this.httpService,
                                this.scheduler,
                                this::getAuthHeader,
                                this::getProxyState,
                                this::logsEnabled,
                                this.configuration.getStringValueOrDefault("name", "n/a"), spiHelper);
                        closeables.add(exporter);
                        if(shipperRegistrations != null) {
                            // Unlike span and metric exporters, the log exporter is registered as
                            // a shipper service without a type check.
                            shipperRegistrations.add(context.getBundleContext().registerService(ITelemetryShipper.class, exporter, null));
                        }
                        logExporter.set(exporter);
                        LogRecordProcessor processor = LogConfig.createLogRecordProcessor(cfg, exporter);
                        closeables.add(processor);
                        otelLoggerProviderBuilder.addLogRecordProcessor(processor);
                        return otelLoggerProviderBuilder;
                    })
                    .addResourceCustomizer(this::createResource)
                    .build().getOpenTelemetrySdk();
            // Closing the SDK closes its metric reader and exporter too, which are not recorded
            // on their own.
            closeables.add(sdk);
            // Listeners found through SPI see the finished SDK before the holder is made; a throw
            // here still reaches the catch block, which then closes the SDK as well.
            for(AutoConfigureListener listener: spiHelper.getListeners()) {
                listener.afterAutoConfigure(sdk);
            }
            // With logs off no exporter was made; exportFusionReactorLogs then discards the entries.
            return SdkItemHolder.create(sdk, "FusionReactor", this.libVersion, shipperRegistrations,
                    logExporter.get() != null ? logExporter.get() : new NoopLogsExporter(ITelemetryShipper.EnabledState.DISABLED_CONFIG));
        } catch (Throwable t) {
            // Shipper services are withdrawn first, then each recorded exporter, processor and the
            // SDK if built are closed; an IOException from one close is logged and the loop
            // continues.
            if (shipperRegistrations != null) {
                for (ServiceRegistration reg : shipperRegistrations) {
                    reg.unregister();
                }
            }
            if (closeables != null) {
                for (Closeable closeable : closeables) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                        logger.log(LogService.LOG_ERROR, "Failed to close " + closeable.getClass().getName(), e);
                    }
                }
            }
            // A null sdkItems means the first build from activate, which falls back to no-op;
            // during restart the old holder is returned, and restart sees the same reference and
            // leaves it open.
            if(this.sdkItems == null) {
                logger.log(LogService.LOG_ERROR, "error during OTel SDK initialisation, falling back to noop", t);
                return SdkItemHolder.noop();
            }
            logger.log(LogService.LOG_ERROR, "error during OTel SDK initialisation, falling back to old config", t);
            return sdkItems;
        }

    }


    @Override
    public OpenTelemetry getOTelSdk() {
        // These getters read whichever holder is current, so after a restart they return the new
        // build's objects.
        return this.sdkItems.sdk;
    }

    @Override
    public Meter getOtelMeter() {
        return this.sdkItems.meter;
    }

    @Override
    public Logger getOTelLogger() {
        return this.sdkItems.logger;
    }

    @Override
    public Tracer getOTelTracer() {
        return this.sdkItems.tracer;
    }

    @Override
    public Tracer getInternalTracer() {
        return this.sdkItems.internalTracer;
    }

    @Override
    public void exportFusionReactorLogs(Collection<FusionReactorLogEntry> entries) {
        // Converts the entries with the current holder's exporter and emits them through the
        // current logger; with a no-op exporter they go nowhere.
        this.sdkItems.logExporter.convertAndEmit(getOTelLogger(), entries);
    }

    @Override
    public void changeTraceSampleRatio(double ratio) {
        // The sampler is null on the "FRAM" path and after deactivate; the request is then logged
        // and ignored.
        if (this.spanSampler == null) {
            this.logger.log(LogService.LOG_ERROR, "unable to change sample ratio");
            return;
        }
        // Changes the shared root sampler in place, so the new ratio applies at once and in later
        // rebuilds.
        this.spanSampler.getRootSampler().changeRatio(ratio);
    }

    @Override
    public TextMapPropagator getPropagator() {
        return this.spanPropagators;
    }

    // Runs as the resource customizer on each build: it creates a fresh resource from system
    // properties, server lookup, user labels and instance details.
    private Resource createResource(Resource autoConfiguredResource, ConfigProperties otelConfig) {
        ResourceBuilder resBuilder = Resource.builder();
        // A failure in any step is logged at debug and the resource keeps only the attributes
        // added before it.
        try {
            Properties sysProps = System.getProperties();
            FusionReactorResource.addOs(resBuilder, sysProps);
            FusionReactorResource.addProcess(resBuilder, sysProps);
            FusionReactorResource.addServer(resBuilder, serverLookup);
            FusionReactorResource.addUserLabels(resBuilder, sysProps, logger);
            FusionReactorResource.addInstance(resBuilder, otelConfig, configuration, sessionProvider.getClientId());
        } catch (Throwable t) {
            if (logger != null) {
                logger.log(LogService.LOG_DEBUG, "Failed to add instance/job to resource.", t);
            }
        }

        // The auto-configured OTel resource is only merged in when enabled.
        Resource resource = otelConfig.getBoolean("fr.observability.otel.resource.enabled", false)
                ? resBuilder.build().merge(autoConfiguredResource)
                : resBuilder.build();

        // Projects a fixed set of string attributes into a plain map; a key that is absent or not
        // a string is left out, for example service.name "orders" becomes the entry "service.name"
        // to "orders".
        Map<String, String> resourceMap = new HashMap<>();
        Attributes attributes = resource.getAttributes();
        putIfPresent(resourceMap, AttributeConstants.FR_SERVER_NAME_KEY, attributes);
        putIfPresent(resourceMap, AttributeConstants.FR_SERVER_VERSION_KEY, attributes);
        putIfPresent(resourceMap, ServiceAttributes.SERVICE_NAME, attributes);
        putIfPresent(resourceMap, AttributeConstants.JOB_KEY, attributes);
        putIfPresent(resourceMap, ServiceIncubatingAttributes.SERVICE_INSTANCE_ID, attributes);
        putIfPresent(resourceMap, HostIncubatingAttributes.HOST_NAME, attributes);
        putIfPresent(resourceMap, AttributeConstants.INSTANCE_KEY, attributes);
        putIfPresent(resourceMap, AttributeConstants.CLOUD_GROUP_KEY, attributes);
        putIfPresent(resourceMap, ServiceIncubatingAttributes.SERVICE_NAMESPACE, attributes);
        putIfPresent(resourceMap, DeploymentIncubatingAttributes.DEPLOYMENT_ENVIRONMENT_NAME, attributes);
        putIfPresent(resourceMap, ServiceAttributes.SERVICE_VERSION, attributes);
        putIfPresent(resourceMap, TelemetryAttributes.TELEMETRY_SDK_LANGUAGE, attributes);
        putIfPresent(resourceMap, TelemetryAttributes.TELEMETRY_SDK_NAME, attributes);
        putIfPresent(resourceMap, TelemetryAttributes.TELEMETRY_SDK_VERSION, attributes);
        // Published as one volatile write, so readers see either the old map or the complete new
        // one.
        this.resourceMap = Collections.unmodifiableMap(resourceMap);

        return resource;
    }

    @Override
    public void handleEvent(Event event) {
        // The topics match the event.topics registered in activate; anything else falls to the
        // error log.
        switch (event.getTopic()) {
            case "proxyEvent":
                // The property is read as a String: Boolean.valueOf gives true only for "true" in
                // any case, so "yes" turns the proxy off, and a missing property leaves the flag
                // as it was.
                Object property = event.getProperty("fr.http.proxy.enabled");
                if (property != null) {
                    useProxy = Boolean.valueOf((String) property);
                }
                break;
            case "instanceNameChangeEvent":
                this.logger.log(LogService.LOG_INFO, "Received instance name change event - restarting with new instance name.");
                // Rebuilding runs createResource again, which gathers the instance details anew.
                this.restart();
                break;
            case "com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkConfigEvent":
                this.logger.log(LogService.LOG_INFO, "Received config change event - restarting with new config.");
                // The event's payload becomes the config for this and every later rebuild.
                this.currentConfig = (SdkConfigResponse) event.getProperty("observability.api.config.SdkConfigResponse");
                this.restart();
                break;
            default:
                this.logger.log(LogService.LOG_ERROR, "Received unknown event - ignoring.");
        }
    }

    @Override
    public void licenseChanged(License oldLicense, License newLicense) {
        // A null new license yields an empty key.
        this.authManager.updateLicenseKey(newLicense != null ? newLicense.getLicenseKey() : "");
        // Only a change in the metrics license state reaches the reader here; trace and log
        // exporters query the helper through their method references on each export, so no restart
        // is needed.
        boolean metricsLicenseStateChanged = this.licenseStateHelper.updateLicenseChange();
        if(metricsLicenseStateChanged && this.metricReader != null) {
            this.metricReader.setLicenseState(this.licenseStateHelper.metricsEnabled());
        }
        this.logger.log(LogService.LOG_DEBUG, "License changed - " + this.licenseStateHelper.toString());
    }

    @Override
    public void newSessionReceived(String newSessionId, String newClientId) {
        // The session id is stored before the rebuild so the new exporters' auth header carries
        // it.
        this.authManager.updateSessionId(newSessionId);
        restart();
    }

    /**
     * Rebuilds the SDK with the current configuration, closes the previous one and posts a restart
     * event. Config, instance name and session events arrive on different threads, so one rebuild
     * runs at a time, each from the holder the one before left.
     */
    private synchronized void restart() {
        SdkItemHolder previousSdkItems = this.sdkItems;
        this.sdkItems = this.configureSdk(this.currentConfig);
        // configureSdk may fall back to the previous items, which must stay open then
        if (previousSdkItems != this.sdkItems) {
            // Closing happens after the new build has registered its shippers, so for a moment
            // both sets of shipper services are registered.
            previousSdkItems.close();
        }
        // postEvent delivers asynchronously with no properties; it tells listeners that tracer,
        // meter and logger objects have been replaced.
        this.eventAdmin.postEvent(new Event("com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkRestartEvent", (Map)null));
    }

    // These three delegate to the license helper and are handed to exporters and the metric reader
    // as suppliers.
    public boolean metricsEnabled() {
        return this.licenseStateHelper.metricsEnabled();
    }

    public boolean logsEnabled() {
        return this.licenseStateHelper.logsEnabled();
    }

    public boolean tracesEnabled() {
        return this.licenseStateHelper.tracesEnabled();
    }

    @Override
    public Map<String, String> getResourceMap() {
        return this.resourceMap;
    }

    // With no reader captured, or after deactivate, registration is silently skipped;
    // clearCleanupMetrics behaves the same.
    @Override
    public void registerCleanupMetric(IMetricWithCleanUp metric) {
        if(this.metricReader == null) {
            return;
        }
        this.metricReader.registerCleanupMetric(metric);
    }

    @Override
    public void clearCleanupMetrics() {
        if(this.metricReader == null) {
            return;
        }
        this.metricReader.clear();
    }

    // Both overloads store the value under the key's name; this one takes a typed key, the other
    // wraps a plain name in a string key.
    private static void putIfPresent(Map<String, String> map, AttributeKey<String> key, Attributes attributes) {
        String value = attributes.get(key);
        if (value != null) {
            map.put(key.getKey(), value);
        }
    }

    private static void putIfPresent(Map<String, String> map, String key, Attributes attributes) {
        String value = attributes.get(AttributeKey.stringKey(key));
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Get the auth header used for exports.
     *
     * @return the auth header
     */
    private String getAuthHeader() {
        return authManager.getAuthHeader();
    }

    /**
     * Check if the proxy settings are enabled.
     *
     * @return true if they are enabled.
     */
    private boolean getProxyState() {
        return useProxy;
    }


    // A missing or empty JSON value yields null without parsing; a parse failure is logged and
    // also yields null.
    private SdkConfigResponse loadShipperConfig() {
        try {
            String shippingConfigJson = this.configuration.getStringValueOrDefault("observability.sdk.shipping.config.json", null);
            return shippingConfigJson != null && !shippingConfigJson.isEmpty() ?
                    (SdkConfigResponse) jsonSerializer.deserialize(shippingConfigJson, IJsonSerializer.Type.Json, SdkConfigResponse.class) : null;
        } catch (Throwable t) {
            this.logger.log(LogService.LOG_ERROR, "Failed to load shipper configuration - returning null.", t);
            return null;
        }
    }

    // Each unbind method clears its field only when the departing service is the one held, so an
    // unbind arriving after a replacement bind keeps the newer service.
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    protected void unbindServerLookup(IServerLookup lookup) {
        if (this.serverLookup == lookup) {
            this.serverLookup = null;
        }
    }

    protected void bindSessionProvider(ISessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    protected void unbindSessionProvider(ISessionProvider provider) {
        if (this.sessionProvider == provider) {
            this.sessionProvider = null;
        }
    }

    protected void bindLogger(LogService logger) {
        this.logger = logger;
    }

    protected void unbindLogger(LogService service) {
        if (this.logger == service) {
            this.logger = null;
        }
    }

    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    protected void unbindVersion(IVersion version) {
        if (this.version == version) {
            this.version = null;
        }
    }

    protected void bindLicense(ILicense license) {
        this.license = license;
    }

    protected void unbindLicense(ILicense license) {
        if (this.license == license) {
            this.license = null;
        }
    }

    protected void bindHttpService(IHttpFetcherService httpService) {
        this.httpService = httpService;
    }

    protected void unbindHttpService(IHttpFetcherService service) {
        if (this.httpService == service) {
            this.httpService = null;
        }
    }

    protected void bindScheduler(IScheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected void unbindScheduler(IScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindJsonSerializer(IJsonSerializer jsonSerializer) {
        this.jsonSerializer = jsonSerializer;
    }

    protected void unbindJsonSerializer(IJsonSerializer serializer) {
        if (this.jsonSerializer == serializer) {
            this.jsonSerializer = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    // Trace listeners are dynamic and optional; the copy-on-write list lets the transaction tracer
    // iterate while listeners come and go.
    protected void bindTraceListener(ITraceListener listener) {
        this.traceListeners.add(listener);
    }

    protected void unbindTraceListener(ITraceListener listener) {
        this.traceListeners.remove(listener);
    }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }

    // One build's SDK with the tracers, meter, logger, shipper registrations and log exporter
    // derived from it, swapped as a unit so getters never mix two builds.
    private static class SdkItemHolder {
        private final OpenTelemetry sdk;
        private final Tracer tracer;
        private final Tracer internalTracer;
        private final Meter meter;
        private final Logger logger;
        private final List<ServiceRegistration<ITelemetryShipper>> shipperRegistrations;
        private final ILogExporter logExporter;

        private SdkItemHolder(OpenTelemetry sdk, Tracer tracer, Tracer internalTracer, Meter meter, Logger logger, List<ServiceRegistration<ITelemetryShipper>> shipperRegistrations, ILogExporter logExporter) {
            this.sdk = sdk;
            this.tracer = tracer;
            this.internalTracer = internalTracer;
            this.meter = meter;
            this.logger = logger;
            this.shipperRegistrations = shipperRegistrations;
            this.logExporter = logExporter;
        }

        public void close() {
            // Only a real OpenTelemetrySdk is closed; the no-op SDK is skipped, and null
            // registration entries are passed over.
            if(this.sdk instanceof OpenTelemetrySdk) {
                ((OpenTelemetrySdk)this.sdk).close();
            }
            if(shipperRegistrations != null) {
                for(ServiceRegistration<ITelemetryShipper> reg: this.shipperRegistrations) {
                    if(reg == null) {
                        continue;
                    }
                    reg.unregister();
                }
            }
        }

        /**
         * Tracers come from two fixed scope names, one public and one internal, and the meter and
         * logger use the public name, all tagged with libVersion.
         */
        public static SdkItemHolder create(OpenTelemetry sdk, String libName, String libVersion, List<ServiceRegistration<ITelemetryShipper>> shipperRegistrations, ILogExporter logExporter) {
            return new SdkItemHolder(sdk,
                    sdk.getTracerProvider().get("FusionReactor", libVersion),
                    sdk.getTracerProvider().get("FusionReactor_internal", libVersion),
                    sdk.getMeterProvider().meterBuilder("FusionReactor").setInstrumentationVersion(libVersion).build(),
                    sdk.getLogsBridge().loggerBuilder("FusionReactor").setInstrumentationVersion(libVersion).build(),
                    shipperRegistrations,
                    logExporter
            );
        }

        /**
         * The no-op log exporter reports DISABLED_ERROR, while a build with logs turned off uses
         * DISABLED_CONFIG.
         */
        public static SdkItemHolder noop() {
            return new SdkItemHolder(NoopOpenTelemetry.getNoop(),
                    NoopTracer.getInstance(),
                    NoopTracer.getInstance(),
                    NoopMeter.getInstance(),
                    NoopLogger.getInstance(),
                    Collections.emptyList(),
                    new NoopLogsExporter(ITelemetryShipper.EnabledState.DISABLED_ERROR)
            );
        }
    }

}
