package com.valbevan.fusionreactor.agent;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.IFusionRequestSurrogate;
import com.valbevan.fusionreactor.api.ILicenseState;
import com.valbevan.fusionreactor.api.IProbiCallback;
import com.valbevan.fusionreactor.api.ISignalState;
import com.valbevan.fusionreactor.api.ITransactionSurrogate;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.api.ManifestVersion;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.osgi.platform.PluginPlatform;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The application API of the running agent, registered at start under "FRAPIImplFactory" in the map
 * that {@link FRAPI#setSharedMap} holds. Each member works on the part of the agent that holds its
 * job: the running transit, the logger service, the agent's properties and Instrumentation, the JVM's
 * management beans, and the plug-in platform's services (licence, session, scheduler, EventAdmin).
 * Members that nothing in the agent backs throw UnsupportedOperationException.
 */
public class FRAPIImpl extends FRAPI {

    /**
     * Kept as names: EventAdmin's types are loaded from the service's own class loader, not linked
     * into the agent.
     */
    private static final String EVENT_ADMIN = "org.osgi.service.event.EventAdmin";
    private static final String EVENT_HANDLER = "org.osgi.service.event.EventHandler";
    private static final String EVENT = "org.osgi.service.event.Event";
    /**
     * A plug-in's service, looked up only by this name.
     */
    private static final String SIGNAL_STATE = "com.valbevan.fusionreactor.plugin.observability.api.common.ISignalStateProvider";

    private final Properties properties;
    private final PluginPlatform platform;
    /**
     * Taken when the agent builds this object, which is after the plug-in platform has started.
     */
    private final long startedAt = System.currentTimeMillis();
    /** The EventHandler services registered for each subscribed handler. */
    private final Map<IEventHandler, List<ServiceRegistration<?>>> subscriptions = new ConcurrentHashMap<>();

    /**
     * @param properties the agent's properties
     * @param platform   the running plug-in platform, or null when it did not start
     */
    public FRAPIImpl(Properties properties, PluginPlatform platform) {
        this.properties = properties;
        this.platform = platform;
    }

    /**
     * What {@link FRAPI#getInstance()} calls, by reflection, on the "FRAPIImplFactory" entry.
     */
    public static final class Factory {

        private final FRAPI api;

        public Factory(FRAPI api) {
            this.api = api;
        }

        public FRAPI getFRAPIImpl() {
            return api;
        }
    }

    // ---- transactions, over the running transit

    private static ITransit transit() {
        // Looked up on every call, so a transit installed or replaced after construction is seen.
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null) {
            throw new IllegalStateException("No transit is installed.");
        }
        return transit;
    }

    private static void requireName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("A name is required.");
        }
    }

    /**
     * Adds the object to the list kept in the active transaction's trace context; without an active
     * transaction there is nothing to add it to.
     */
    @Override
    public void trace(Object object) {
        BaseTransaction transaction = transit().getActiveTransaction();
        if (transaction == null) {
            return;
        }
        // The context and its list are made on first use, so later calls append to one list in
        // call order.
        Context context = transaction.getContext(TRACE_CONTEXT_ID);
        if (context == null) {
            context = new Context(TRACE_CONTEXT_ID);
            transaction.addContext(context);
        }
        ((List<Object>) context.getPayload().computeIfAbsent(TRACE_CONTEXT_NAME, k -> new ArrayList<>())).add(object);
    }

    @Override
    public void trace(String message) {
        // The cast picks the Object overload; without it this method would call itself.
        trace((Object) message);
    }

    /**
     * @param name the transaction's flavour
     */
    @Override
    public BaseTransaction createTransaction(String name) throws GateException {
        // A bad name fails before any transaction is made, so nothing is left open.
        requireName(name);
        return new BaseTransaction(name);
    }

    @Override
    public TrackedTransaction createTrackedTransaction(String name) throws GateException {
        requireName(name);
        return new TrackedTransaction(name);
    }

    /**
     * The transit opens every transaction under the thread's active one, so a master (asChild false)
     * can only be made while none is active.
     */
    @Override
    public BaseTransaction createBlankWebRequestTransaction(boolean asChild) throws GateException {
        if (!asChild && transit().getActiveTransaction() != null) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        // The flavour is always "WebRequest"; with asChild true and nothing active the result is a
        // master anyway.
        return new BaseTransaction("WebRequest");
    }

    /**
     * Each non-null value goes in the property that the web request pointcuts and the SDK's span
     * attributes use; the method is also the sub-flavour, the URL the description.
     */
    @Override
    public BaseTransaction createWebRequest(boolean asChild, String name, Map<String, Object> properties, String requestUrl, String method,
                                            String queryString, String remoteAddress, String protocol, Integer port, Map<String, String> headers,
                                            Locale locale, String contentType, Map<String, String[]> parameters, String scheme, String serverName,
                                            String contextPath, String servletPath, String pathInfo, String requestUri, String sessionId,
                                            String characterEncoding, Boolean secure, String remoteHost, String localAddress, Integer localPort,
                                            Integer remotePort, String authType, String remoteUser, Map<String, String> cookies, Boolean sessionNew,
                                            Integer contentLength) throws GateException {
        // Fails for a master while a transaction is active, before any property is set.
        BaseTransaction transaction = createBlankWebRequestTransaction(asChild);
        if (name != null) {
            transit().getTransactionNamingService().setTransactionName(transaction, name, TransactionName.Source.API);
        }
        if (properties != null) {
            // The caller's map goes first, so a fixed name below with the same key, such as "Url",
            // is written after it.
            properties.forEach(transaction::setPropertyUnsafe);
        }
        if (requestUrl != null) {
            transaction.setDescription(requestUrl);
        }
        if (method != null) {
            // The HTTP method doubles as the sub-flavour, for example GET.
            transaction.setSubFlavour(method);
        }
        if (headers != null) {
            // One property per header, for example "Request/Header/Accept"; the map holds one
            // value per header name.
            headers.forEach((header, value) -> transaction.setPropertyUnsafe("Request/Header/" + header, value));
            // A copy of the names, so later changes to the caller's map leave this property as it
            // was.
            put(transaction, "Request/HeaderNames", new ArrayList<>(headers.keySet()));
        }
        // The URL and the query string go under two names each, a plain one and a Request/ one.
        put(transaction, "Url", requestUrl);
        put(transaction, "Request/RequestURL", requestUrl);
        put(transaction, "Request/Method", method);
        put(transaction, "QueryString", queryString);
        put(transaction, "Request/QueryString", queryString);
        put(transaction, "ClientAddress", remoteAddress);
        put(transaction, "Request/Protocol", protocol);
        put(transaction, "Request/ServerPort", port);
        put(transaction, "Request/Locale", locale);
        put(transaction, "Request/ContentType", contentType);
        put(transaction, "Request/ParameterMap", parameters);
        put(transaction, "Request/Scheme", scheme);
        put(transaction, "Request/ServerName", serverName);
        put(transaction, "Request/ContextPath", contextPath);
        put(transaction, "Request/ServletPath", servletPath);
        put(transaction, "Request/PathInfo", pathInfo);
        put(transaction, "Request/RequestURI", requestUri);
        put(transaction, "Request/SessionId", sessionId);
        put(transaction, "Request/CharacterEncoding", characterEncoding);
        put(transaction, "Request/Secure", secure);
        put(transaction, "ClientHostName", remoteHost);
        put(transaction, "Request/LocalAddress", localAddress);
        put(transaction, "Request/LocalPort", localPort);
        put(transaction, "ClientPort", remotePort);
        put(transaction, "Request/AuthType", authType);
        put(transaction, "Request/RemoteUser", remoteUser);
        put(transaction, "Request/Cookies", cookies);
        put(transaction, "Request/SessionNew", sessionNew);
        put(transaction, "Request/ContentLength", contentLength);
        return transaction;
    }

    /**
     * A null argument leaves no property at all rather than one set to null.
     */
    private static void put(BaseTransaction transaction, String name, Object value) {
        if (value != null) {
            transaction.setPropertyUnsafe(name, value);
        }
    }

    /**
     * @throws IllegalArgumentException for a null transaction or name, a closed transaction, or a path
     *                                  through a property that is not a map
     */
    @Override
    public void setTransactionProperty(BaseTransaction transaction, String name, Object value) {
        if (transaction == null || name == null) {
            throw new IllegalArgumentException("A transaction and a property name are required.");
        }
        if (transaction.isFinished()) {
            throw new IllegalArgumentException("The transaction is closed.");
        }
        try {
            transaction.setProperty(name, value);
        } catch (BaseTransaction.PathException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public void setTransactionPropertyNoChecks(BaseTransaction transaction, String name, Object value) {
        // None of the checks above; a null transaction throws NullPointerException.
        transaction.setPropertyUnsafe(name, value);
    }

    @Override
    public void setTransactionProperties(BaseTransaction transaction, Map<String, Object> properties) {
        // Stops at the first bad entry; entries applied before it stay set.
        properties.forEach((name, value) -> setTransactionProperty(transaction, name, value));
    }

    @Override
    public void setTransactionPropertiesNoChecks(BaseTransaction transaction, Map<String, Object> properties) {
        properties.forEach(transaction::setPropertyUnsafe);
    }

    @Override
    public BaseTransaction getActiveTransaction() {
        return transit().getActiveTransaction();
    }

    @Override
    public BaseTransaction getActiveMasterTransaction() {
        return transit().getActiveMasterTransaction();
    }

    /**
     * The name is checked first, so an empty name fails with IllegalArgumentException even when
     * nothing is active.
     */
    private static BaseTransaction requireActive(String name) {
        requireName(name);
        BaseTransaction transaction = transit().getActiveTransaction();
        if (transaction == null) {
            throw new IllegalStateException("No transaction is active on this thread.");
        }
        return transaction;
    }

    @Override
    public void setTransactionName(String name) {
        BaseTransaction transaction = requireActive(name);
        transit().getTransactionNamingService().setTransactionName(transaction, name, TransactionName.Source.API);
    }

    @Override
    public void setTransactionApplicationName(String name) {
        BaseTransaction transaction = requireActive(name);
        transit().getApplicationNamingService().setApplicationName(transaction, name, ApplicationName.Source.API);
    }

    // ---- the running agent and its JVM

    /**
     * @return true while a transit is installed
     */
    @Override
    public boolean isFusionReactorRunning() {
        return AgentImplementationHook.getTransit() != null;
    }

    /**
     * @return true while the plug-in platform runs
     */
    @Override
    public boolean isInitialized() {
        // A platform without a bundle context counts as not running, the same test that service()
        // applies.
        return platform != null && platform.getBundleContext() != null;
    }

    /**
     * @return the committed heap less the used heap
     */
    @Override
    public long getFreeMemory() {
        // Each memory getter takes its own snapshot, so used plus free from two calls need not
        // equal the allocated figure.
        return new MemorySnapshot().getFree();
    }

    /**
     * @return the heap's maximum
     */
    @Override
    public long getTotalMemory() {
        return new MemorySnapshot().getMax();
    }

    @Override
    public long getUsedMemory() {
        return new MemorySnapshot().getUsed();
    }

    /**
     * @return the committed heap
     */
    @Override
    public long getAllocatedMemory() {
        return new MemorySnapshot().getTotal();
    }

    /**
     * @return the process's recent CPU load in percent, or -1 where the JVM cannot tell
     */
    @Override
    public short getCpuUsage() {
        // The bean gives 0.0 to 1.0, or a negative value when it cannot tell; 0.237 becomes 24.
        double load = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class).getProcessCpuLoad();
        return load < 0 ? -1 : (short) Math.round(load * 100);
    }

    /**
     * @return when the JVM started, in epoch milliseconds
     */
    @Override
    public long getStartTime() {
        return ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    @Override
    public String getStartTimeString() {
        // Date.toString uses the JVM's default time zone.
        return new Date(getStartTime()).toString();
    }

    @Override
    public long getUptime() {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    /**
     * @return when the agent started, in epoch milliseconds
     */
    @Override
    public long getStartedAt() {
        return startedAt;
    }

    @Override
    public void setVMOption(String name, String value) {
        // Only manageable VM options can be set; the bean throws IllegalArgumentException for any
        // other.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).setVMOption(name, value);
    }

    private static Instrumentation instrumentation() {
        // Null when premain never ran, as when the class is used without -javaagent.
        Instrumentation instrumentation = Agent.getInstrumentation();
        if (instrumentation == null) {
            throw new IllegalStateException("The agent was not started with the JVM.");
        }
        return instrumentation;
    }

    @Override
    public long getObjectSize(Object object) {
        // Shallow: objects the fields refer to are not included.
        return instrumentation().getObjectSize(object);
    }

    /**
     * @return the size of the object and of every object it reaches through its fields and array
     * elements, each counted once
     */
    @Override
    public long getDeepObjectSize(Object object) {
        Instrumentation instrumentation = instrumentation();
        // Identity, not equals, so equal but distinct objects are each counted, and a cycle ends
        // because each instance is visited once.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // A stack instead of recursion, so a deep object graph cannot overflow the call stack.
        Deque<Object> pending = new ArrayDeque<>();
        // A null object gives 0.
        if (object != null) {
            pending.push(object);
        }
        long size = 0;
        while (!pending.isEmpty()) {
            Object current = pending.pop();
            if (!seen.add(current)) {
                continue;
            }
            size += instrumentation.getObjectSize(current);
            // Object[] matches every array of references, such as String[]; a primitive array
            // holds no references and getObjectSize already counts its elements.
            if (current instanceof Object[]) {
                for (Object element : (Object[]) current) {
                    if (element != null) {
                        pending.push(element);
                    }
                }
            }
            // Up to Object, so private fields declared in superclasses are followed too.
            for (Class<?> type = current.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // Statics belong to the class, not the object; primitive fields are already
                    // inside getObjectSize.
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                        continue;
                    }
                    // the agent may open any package to itself, so the JDK's own fields are read too
                    Module module = type.getModule();
                    // Opening the package to this module is what lets setAccessible succeed on
                    // non-public fields of named modules such as java.base.
                    if (!module.isOpen(type.getPackageName(), FRAPIImpl.class.getModule())) {
                        instrumentation.redefineModule(module, Set.of(), Map.of(),
                                Map.of(type.getPackageName(), Set.of(FRAPIImpl.class.getModule())), Set.of(), Map.of());
                    }
                    field.setAccessible(true);
                    try {
                        Object value = field.get(current);
                        if (value != null) {
                            pending.push(value);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return size;
    }

    // ---- logs, over the logger service

    private static IFusionLoggerService logger() {
        return FusionLoggerServiceHook.getLogger();
    }

    /**
     * Writes an INFO line to the log named by the category.
     */
    @Override
    public void log(String category, String message) {
        logger().log(category, message);
    }

    /**
     * @param severity a java.util.logging level name, in any case
     */
    @Override
    public void log(String category, String message, String severity) {
        // Level.parse also takes numbers, "800" being INFO; an unknown name throws
        // IllegalArgumentException and a null one NullPointerException.
        logger().log(category, Level.parse(severity.toUpperCase(Locale.ROOT)), message);
    }

    /**
     * The logger stamps each line with the time it is written, so only a null time is taken.
     */
    @Override
    public void log(String category, String message, String severity, Long time) {
        if (time != null) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        log(category, message, severity);
    }

    @Override
    public int getLogFileVersion() {
        // The constant must hold a whole number, or this throws NumberFormatException.
        return Integer.parseInt(IFusionLoggerService.LOG_VERSION);
    }

    @Override
    public File getCurrentLogFolder() {
        // Taken as the folder of the LOG_REACTOR log file.
        return logger().getLogfile(IFusionLoggerService.LOG_REACTOR).getParentFile();
    }

    @Override
    public File getCurrentLogDirectory() {
        return getCurrentLogFolder();
    }

    @Override
    public File getLogfile(String name) {
        return logger().getLogfile(name);
    }

    @Override
    public boolean deleteLog(String name) {
        return logger().deleteLog(name);
    }

    @Override
    public void rotateLogs() {
        logger().rotateLogPath();
    }

    // ---- configuration, version, licence and session

    @Override
    public ConfigurationSurrogate getRunningConfiguration() {
        return new ConfigurationSurrogate(properties);
    }

    @Override
    public IVersion getFRVersion() {
        return new ManifestVersion();
    }

    /**
     * @return the plug-in platform's service of that type
     * @throws IllegalStateException when the platform or the service is not there
     */
    private Object service(String type) {
        // The same running test as isInitialized.
        BundleContext context = platform == null ? null : platform.getBundleContext();
        if (context == null) {
            throw new IllegalStateException("The plug-in platform is not running.");
        }
        try {
            // all services: the type may be a plug-in's own, which the system bundle does not import
            ServiceReference<?>[] references = context.getAllServiceReferences(type, null);
            if (references == null) {
                throw new IllegalStateException("No " + type + " in the plug-in platform.");
            }
            // With several registered the first in the array is used; getService gives null if
            // that service has just gone away.
            return context.getService(references[0]);
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ILicenseState getLicenseState() {
        // The service is looked up once; the returned state reads the live licence on each call.
        ILicense license = (ILicense) service(ILicense.class.getName());
        return new ILicenseState() {
            @Override
            public boolean isLicensed() {
                return license.isLicensed();
            }

            @Override
            public boolean isCloud() {
                return license.isCloud();
            }

            @Override
            public boolean isShippingOtelData() {
                return license.isShippingOtelData();
            }
        };
    }

    /**
     * @return the SDK plug-in's signal state, which it works out from the licence and each signal's
     * destination
     */
    @Override
    public ISignalState getSignalState() {
        return (ISignalState) service(SIGNAL_STATE);
    }

    @Override
    public String getClientId() {
        return ((ISessionProvider) service(ISessionProvider.class.getName())).getClientId();
    }

    // ---- events and callbacks, over the plug-in platform

    /**
     * @return true once EventAdmin has the event; false without EventAdmin or for an event it refuses
     */
    @Override
    public boolean sendOsgiEventAsync(IEvent event) {
        try {
            // service() throws IllegalStateException, caught below, so a missing platform or
            // EventAdmin yields false.
            Object admin = service(EVENT_ADMIN);
            // Loaded through EventAdmin's own loader, so the event is of the class that postEvent
            // takes.
            Class<?> eventType = admin.getClass().getClassLoader().loadClass(EVENT);
            // Event(String, Map) rejects a malformed topic; by reflection that arrives as
            // InvocationTargetException.
            Object osgiEvent = eventType.getConstructor(String.class, Map.class).newInstance(event.getTopic(), event.getProperties());
            // postEvent is asynchronous: true means the event was queued, not delivered.
            admin.getClass().getClassLoader().loadClass(EVENT_ADMIN).getMethod("postEvent", eventType).invoke(admin, osgiEvent);
            return true;
        } catch (IllegalStateException | ReflectiveOperationException e) {
            // For a reflective call, the reason logged is the exception it threw, not the wrapper.
            logger().log("agent", Level.WARNING, "Event not sent: " + (e instanceof InvocationTargetException ? e.getCause() : e), e);
            return false;
        }
    }

    /**
     * The platform's EventAdmin has no replies, so there is no event to return.
     */
    @Override
    public IEvent sendOsgiEventSync(IEvent event, String prototypeClass, long responseTimeoutMS) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Registers an EventHandler service for the topic (a trailing "/*" takes its sub-topics), which
     * EventAdmin calls with each event; the handler gets the event's topic and properties.
     */
    @Override
    public void subscribeOsgiEvent(String topic, IEventHandler handler) {
        // Outside the try, so a missing platform or EventAdmin throws its IllegalStateException
        // unchanged.
        Object admin = service(EVENT_ADMIN);
        try {
            ClassLoader loader = admin.getClass().getClassLoader();
            Class<?> handlerType = loader.loadClass(EVENT_HANDLER);
            Class<?> eventType = loader.loadClass(EVENT);
            Method getTopic = eventType.getMethod("getTopic");
            Method getPropertyNames = eventType.getMethod("getPropertyNames");
            Method getProperty = eventType.getMethod("getProperty", String.class);
            // EventHandler is EventAdmin's type, so the handler is a proxy of it
            Object osgiHandler = Proxy.newProxyInstance(loader, new Class<?>[]{handlerType}, (proxy, method, args) -> {
                // Object's methods reach the proxy too; they are answered here, equals and
                // hashCode by identity, rather than passed on, since their arguments are no Event.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "EventHandler for " + handler;
                }
                // Copied into a plain map, so the handler never touches EventAdmin's types.
                Map<String, Object> eventProperties = new HashMap<>();
                for (String name : (String[]) getPropertyNames.invoke(args[0])) {
                    eventProperties.put(name, getProperty.invoke(args[0], name));
                }
                String eventTopic = (String) getTopic.invoke(args[0]);
                handler.handleEvent(new IEvent() {
                    @Override
                    public String getTopic() {
                        return eventTopic;
                    }

                    @Override
                    public Map<String, Object> getProperties() {
                        return eventProperties;
                    }
                });
                return null;
            });
            Hashtable<String, Object> serviceProperties = new Hashtable<>();
            // event.topics is EventAdmin's standard property naming the topics a handler receives.
            serviceProperties.put("event.topics", topic);
            // One list per handler, since a handler may subscribe to several topics, each with its
            // own registration.
            subscriptions.computeIfAbsent(handler, h -> new CopyOnWriteArrayList<>())
                    .add(platform.getBundleContext().registerService(EVENT_HANDLER, osgiHandler, serviceProperties));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends every subscription of the handler.
     */
    @Override
    public void unsubscribeOsgiEvent(IEventHandler handler) {
        // Removed first, so a repeat call or a handler never subscribed does nothing.
        List<ServiceRegistration<?>> registrations = subscriptions.remove(handler);
        if (registrations != null) {
            registrations.forEach(ServiceRegistration::unregister);
        }
    }

    /**
     * Calls the callback every interval milliseconds, the first time one interval from now.
     */
    @Override
    public IProbiCallback.ICallbackRegistration registerCallback(IProbiCallback callback, long interval) {
        IScheduledTask task = ((IScheduler) service(IScheduler.class.getName())).scheduleWithFixedDelay(callback::execute, interval, interval);
        // Cancelling the returned registration cancels the scheduled task.
        return task::cancel;
    }

    /**
     * @return the wording of a KILL_STATUS_ code
     */
    @Override
    public String explainKillStatus(int status) {
        // An unknown code is refused rather than given a generic wording.
        switch (status) {
            case KILL_STATUS_ALREADY_DISPOSED:
                return "The request was already disposed.";
            case KILL_STATUS_ALREADY_NOTIFIED:
                return "The request was already notified.";
            case KILL_STATUS_KILLED:
                return "The request was killed.";
            case KILL_STATUS_UNABLE:
                return "The request could not be killed.";
            case KILL_STATUS_NOT_KILLED:
                return "The request was not killed.";
            default:
                throw new IllegalArgumentException("No kill status " + status);
        }
    }

    // ---- not backed by any part of the agent

    @Override
    public void setPageTimeout(int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IFusionRequestSurrogate[] getRunningRequests() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ITransactionSurrogate[] getRunningTransactions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IFusionRequestSurrogate[] getRecentRequests() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ITransactionSurrogate[] getRecentTransactions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setRequestCaptureFolder(String folder) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int kill(long requestId, String message) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isRequestProtectionActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTimeoutProtectionActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isMemoryProtectionActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IFusionRequestSurrogate getRequest(long requestId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getProbeInterval() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getNextRotationTime() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getUserCookieName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getUserCookieValue(String name, String defaultValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean wasShutdownCleanly() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long registerNotification(String title, String message, short severity) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long registerNotification(String title, String message, short severity, String source) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deregisterNotification(long id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postMetric(String name, Object value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postNumericMetric(String name, long value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postNumericMetric(String name, float value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postNumericMetricFloat(String name, float value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postNumericMetricLong(String name, long value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postNumericAggregateMetricFloat(String name, float value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postNumericAggregateMetricLong(String name, long value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postNumericAggregateMetric(String name, long value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postNumericAggregateMetric(String name, float value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postNumericAggregateMetrics(Map<String, Number> metrics) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void createNumericAggregateSeries(String name, String description, String unit, String valueLabel, String group) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void createNumericAggregateGraphSeries(String name, String description, String unit, String valueLabel, String group) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void enableCloudMetric(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getSeriesAverage(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getSeriesCount(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getSeriesSum(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getUemTrackingScript() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
