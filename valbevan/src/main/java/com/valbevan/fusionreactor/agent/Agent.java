package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.testsupport.MockTransit;
import com.valbevan.fusionreactor.agent.advice.factory.AdviceFactory;
import com.valbevan.fusionreactor.agent.service.ServiceRegistry;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinTransformer;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.osgi.platform.PluginPlatform;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.instrument.Instrumentation;
import java.management.fusionreactor.Management;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The agent's entry point: {@code java -javaagent:<agent jar>[=<properties file>] ...}. The boot jar
 * named in the agent jar's Boot-Class-Path (beside the agent jar) holds the java.* bridge that
 * instrumented code calls from any class loader.
 */
public class Agent {

    /**
     * The boot jar's file name, as the agent jar's manifest names it.
     */
    static final String BOOT_JAR = "fusionreactor-boot.jar";

    /**
     * ConcurrentHashMap refuses null values, which is why AgentInstrumentation.add skips them.
     */
    private static final Map<String, Object> agentInstrumentation = new ConcurrentHashMap<>();
    /**
     * Set before the boot jar check, so getInstrumentation is non-null even when the agent then
     * declines to start.
     */
    private static volatile Instrumentation instrumentation;

    public static void premain(String agentArgs, Instrumentation inst) {
        instrumentation = inst;
        try {
            // A null loader means the bootstrap loader, and false skips initialisation: the check
            // only proves the boot jar is on the boot class path.
            Class.forName("java.management.fusionreactor.Management", false, null);
        } catch (ClassNotFoundException e) {
            System.err.println("Agent not started: " + BOOT_JAR + " must be beside the agent jar.");
            // Returning here leaves the application running with no part of the agent installed.
            return;
        }
        try {
            start(agentArgs, inst);
        } catch (Throwable t) {
            // the application runs on without the agent
            System.err.println("Agent failed to start: " + t);
            t.printStackTrace();
        }
    }

    private static void start(String agentArgs, Instrumentation inst) {
        // starts the logger service (see the hook for its folder)
        FusionLoggerServiceHook.getLogger();
        // the advice-factory service, which pointcuts register in from here on
        ServiceRegistry.getAdviceFactoryService();
        // From here on FRAPIImpl's transaction members and isFusionReactorRunning find a transit.
        AgentImplementationHook.setTransit(new MockTransit());
        Management.setFusionReactorAgent(new AdviceFactory(inst));
        Management.setTransactionFactory(new TransactionFactoryImpl());
        Management.setInterposerFactory(new InterposerFactoryImpl());

        // Read after the logger starts, since an unreadable properties file is reported through
        // it.
        Properties properties = readProperties(agentArgs);
        // Mixins go in before the pointcuts: transformers that cannot retransform run first.
        addTransformer(inst, new MixinTransformer(), false);
        addTransformer(inst, new PointCutTransformer(properties), true);
        FusionLoggerServiceHook.getLogger().log("agent", Level.INFO, "Agent started.");
        // getJarPath can throw here, after the transformers are in; premain's catch then reports
        // it and the application runs on.
        PluginPlatform platform = PluginPlatform.start(new File(getJarPath()).getParentFile(), properties);
        // where FRAPI.getInstance() finds the application API
        Map<String, Object> shared = new ConcurrentHashMap<>();
        // The platform may be null; FRAPIImpl's platform-backed members then throw
        // IllegalStateException.
        shared.put("FRAPIImplFactory", new FRAPIImpl.Factory(new FRAPIImpl(properties, platform)));
        FRAPI.setSharedMap(shared);
    }

    private static void addTransformer(Instrumentation inst, ITransformer transformer, boolean canRetransform) {
        // An inactive transformer is never registered, so it sees no class at all.
        if (transformer.isActive()) {
            inst.addTransformer(transformer, canRetransform);
        }
    }

    /**
     * @param file the agent option: a properties file, or null for the defaults
     */
    static Properties readProperties(String file) {
        Properties properties = new Properties();
        // A null or empty option gives an empty Properties, so every default applies.
        if (file != null && !file.isEmpty()) {
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                FusionLoggerServiceHook.getLogger().log("agent", Level.WARNING, "Cannot read agent properties " + file + "; using the defaults.", e);
            }
        }
        return properties;
    }

    /**
     * @return the path of the agent jar (or classes folder) this class was loaded from
     */
    public static String getJarPath() {
        try {
            // Going through a URI decodes escaped characters, so a folder with a space (%20 in the
            // URL) gives a usable path.
            return new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Instrumentation helpers registered by name (see {@link AgentInstrumentation#add}).
     */
    public static Map<String, Object> getAgentInstrumentation() {
        return agentInstrumentation;
    }

    static Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
