package com.valbevan.fusionreactor.osgi.platform;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.api.ManifestVersion;
import com.valbevan.fusionreactor.capi.http.HttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.JsonSerializer;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.PropertiesConfiguration;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.plugin.toolkit.thread.Scheduler;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.ServerLookup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.AllServiceListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The plug-in platform: Apache Felix with Declarative Services (SCR), EventAdmin and Log, hosting the
 * bundles in the folder {@value #PLUGINS} beside the agent jar (the SDK plug-in among them). The
 * system bundle exports the agent packages that plug-ins import, from the agent's own class loader,
 * and registers the agent services their components reference, so agent and plug-ins share one copy
 * of each agent type. Each plug-in offered as an {@link IPluginService} is handed the platform.
 */
public final class PluginPlatform implements IPluginPlatform {

    /**
     * The folder beside the agent jar whose bundles are installed, then started, in name order.
     */
    static final String PLUGINS = "plugins";

    /**
     * The jar beside the agent jar with the stand-ins for the licence server and the cloud session.
     */
    static final String STAND_INS = "fusionreactor-cloud-stubs.jar";

    /**
     * The agent packages that plug-ins import.
     */
    static final String AGENT_PACKAGES = String.join(",",
            "com.valbevan.apm.transit.api",
            "com.valbevan.apm.transit.txn",
            "com.valbevan.fusionreactor.api",
            "com.valbevan.fusionreactor.capi.http",
            "com.valbevan.fusionreactor.capi.license",
            "com.valbevan.fusionreactor.jdbc",
            "com.valbevan.fusionreactor.osgi",
            "com.valbevan.fusionreactor.osgi.configuration",
            "com.valbevan.fusionreactor.osgi.fwh",
            "com.valbevan.fusionreactor.osgi.pluginservice",
            "com.valbevan.fusionreactor.plugin",
            "com.valbevan.fusionreactor.plugin.toolkit.thread",
            "com.valbevan.fusionreactor.server.discovery.api",
            "com.valbevan.fusionreactor.toolkit");

    private static final String LOG_READER = "org.osgi.service.log.LogReaderService";

    private final Framework framework;
    private final Path storage;
    private final Scheduler scheduler = new Scheduler(2);

    private PluginPlatform(Framework framework, Path storage) {
        this.framework = framework;
        this.storage = storage;
    }

    /**
     * Starts the platform; a failure is logged and leaves the agent running without plug-ins.
     *
     * @param agentFolder the folder of the agent jar
     * @param agentProperties the agent's properties, offered to plug-ins as their IConfiguration
     * @return the running platform, or null when it could not start
     */
    public static PluginPlatform start(File agentFolder, Properties agentProperties) {
        // Started from a daemon thread: the framework's threads inherit it, so they never keep the
        // application's JVM alive.
        PluginPlatform[] started = new PluginPlatform[1];
        Thread starter = new Thread(() -> started[0] = launch(agentFolder, agentProperties), "Plug-in platform");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return started[0];
    }

    private static PluginPlatform launch(File agentFolder, Properties agentProperties) {
        try {
            Path storage = Files.createTempDirectory("fusionreactor-osgi");
            Map<String, String> config = new HashMap<>();
            config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
            config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, AGENT_PACKAGES);
            // every entry reaches the agent's log, whose own levels decide what is written
            config.put("org.osgi.service.log.admin.loglevel", "DEBUG");
            // EventAdmin writes to standard error once the log bundle has stopped: only its errors
            config.put("org.apache.felix.eventadmin.LogLevel", "1");
            PluginPlatform platform = new PluginPlatform(new FrameworkFactory().newFramework(config), storage);
            platform.framework.start();
            // stops the plug-ins when the application ends (what their exporters still queue is not sent)
            Runtime.getRuntime().addShutdownHook(new Thread(platform::stop, "Plug-in platform stop"));
            platform.registerAgentServices(agentFolder, agentProperties);
            platform.startBundles(new File(agentFolder, PLUGINS));
            return platform;
        } catch (Exception e) {
            log(Level.SEVERE, "Plug-in platform not started: " + e, e);
            return null;
        }
    }

    /**
     * @return the system bundle's context: the framework's service registry
     */
    public BundleContext getBundleContext() {
        return framework.getBundleContext();
    }

    /**
     * Stops the plug-ins and the framework, and removes the framework's storage.
     */
    public void stop() {
        if (framework.getState() != Bundle.ACTIVE) {
            return;
        }
        try {
            framework.stop();
            framework.waitForStop(10000);
            scheduler.shutdown();
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        } catch (Exception e) {
            log(Level.WARNING, "Plug-in platform stop: " + e, e);
        }
    }

    private void registerAgentServices(File agentFolder, Properties agentProperties) throws IOException, InvalidSyntaxException {
        BundleContext context = getBundleContext();
        // The SDK names this instance ("name") and its host ("hostname") in its resource and log
        // labels, and drops the logs it ships without them: unless set, both are the host's name.
        Properties configuration = new Properties();
        configuration.putAll(agentProperties);
        String host = hostName();
        configuration.putIfAbsent("hostname", host);
        configuration.putIfAbsent("name", host);
        context.registerService(IConfiguration.class, new PropertiesConfiguration(configuration), null);
        context.registerService(IVersion.class, new ManifestVersion(), null);
        context.registerService(IHttpFetcherService.class, new HttpFetcherService(), null);
        context.registerService(IScheduler.class, scheduler, null);
        context.registerService(IJsonSerializer.class, new JsonSerializer(), null);
        context.registerService(IServerLookup.class, new ServerLookup(), null);
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit != null) {
            context.registerService(ITransit.class, transit, null);
        }
        // The licence server and the cloud session are outside this program: their stand-ins
        // come from the jar beside the agent jar (or the class path).
        ClassLoader standIns = new URLClassLoader(new URL[]{new File(agentFolder, STAND_INS).toURI().toURL()},
                PluginPlatform.class.getClassLoader());
        registerFirst(context, ILicense.class, standIns);
        registerFirst(context, ISessionProvider.class, standIns);
        // The plug-ins' services of agent types are logged as they appear; a plug-in is handed the
        // platform; the entries of the OSGi log go on to the agent's log. All services are seen,
        // also those whose types another copy on the class path would hide (as in tests).
        context.addServiceListener((AllServiceListener) event -> {
            if (event.getType() == ServiceEvent.REGISTERED && event.getServiceReference().getBundle().getBundleId() != 0) {
                String[] types = (String[]) event.getServiceReference().getProperty(Constants.OBJECTCLASS);
                if (types[0].equals(LOG_READER)) {
                    forwardLog(context, event.getServiceReference());
                    return;
                }
                log(Level.INFO, "Plug-in service " + Arrays.toString(types) + " registered by "
                        + event.getServiceReference().getBundle().getSymbolicName(), null);
                if (Arrays.asList(types).contains(IPluginService.class.getName())) {
                    ((IPluginService) context.getService(event.getServiceReference())).getPlugin().init(this);
                }
            }
        }, "(|(objectClass=com.valbevan.*)(objectClass=" + LOG_READER + "))");
    }

    /**
     * Adds a listener to the log bundle's reader that writes each entry to the agent's log. The OSGi log
     * types are the log bundle's own, so the listener is a proxy of its LogListener type.
     */
    private static void forwardLog(BundleContext context, ServiceReference<?> readerReference) {
        try {
            Bundle logBundle = readerReference.getBundle();
            Class<?> listenerType = logBundle.loadClass("org.osgi.service.log.LogListener");
            Class<?> entryType = logBundle.loadClass("org.osgi.service.log.LogEntry");
            Method level = entryType.getMethod("getLevel");
            Method message = entryType.getMethod("getMessage");
            Method exception = entryType.getMethod("getException");
            Method bundle = entryType.getMethod("getBundle");
            Method loggerName = entryType.getMethod("getLoggerName");
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0]
                                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "OSGi log to agent log";
                        }
                        Object entry = args[0];
                        // the framework's own events, which the log bundle records too, are left out
                        if (String.valueOf(loggerName.invoke(entry)).startsWith("Events.")) {
                            return null;
                        }
                        int osgiLevel = (Integer) level.invoke(entry);
                        log(osgiLevel <= 1 ? Level.SEVERE : osgiLevel == 2 ? Level.WARNING : osgiLevel == 3 ? Level.INFO : Level.FINE,
                                ((Bundle) bundle.invoke(entry)).getSymbolicName() + ": " + message.invoke(entry),
                                (Throwable) exception.invoke(entry));
                        return null;
                    });
            Object reader = context.getService(readerReference);
            logBundle.loadClass(LOG_READER).getMethod("addLogListener", listenerType).invoke(reader, listener);
        } catch (ReflectiveOperationException e) {
            log(Level.WARNING, "The plug-ins' log is not forwarded: " + e, e);
        }
    }

    private static <T> void registerFirst(BundleContext context, Class<T> type, ClassLoader loader) {
        T service = ServiceLoader.load(type, loader).findFirst().orElse(null);
        if (service == null) {
            log(Level.WARNING, "No " + type.getName() + " found: plug-ins that need it stay inactive.", null);
            return;
        }
        context.registerService(type, service, null);
    }

    private void startBundles(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            log(Level.WARNING, "No plug-in folder " + folder, null);
            return;
        }
        Arrays.sort(jars);
        List<Bundle> bundles = new ArrayList<>();
        for (File jar : jars) {
            try {
                bundles.add(getBundleContext().installBundle(jar.toURI().toString()));
            } catch (Exception e) {
                log(Level.SEVERE, "Plug-in " + jar.getName() + " not installed: " + e, e);
            }
        }
        // all are installed before the first starts, so each resolves against all the others
        for (Bundle bundle : bundles) {
            try {
                bundle.start();
            } catch (Exception e) {
                log(Level.SEVERE, "Plug-in " + bundle.getSymbolicName() + " not started: " + e, e);
            }
        }
        log(Level.INFO, "Plug-in platform started with " + bundles.size() + " bundles from " + folder, null);
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    private static void log(Level level, String message, Throwable exception) {
        FusionLoggerServiceHook.getLogger().log("agent", level, message, exception);
    }
}
