package com.valbevan.fusionreactor.plugin;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * STAND-IN for the vendor's Kafka plug-in, which is not among this project's parts: instead of
 * starting it, it logs once that Kafka was seen.
 * <p>
 * Starts the Kafka plug-in the first time a Kafka consumer class is seen. The Kafka plug-in is not
 * part of this agent, so starting only records, once, that the consumer poll pointcut is the
 * Kafka tracking there is.
 */
public class KafkaPluginStarter {

    private static final AtomicBoolean started = new AtomicBoolean();

    public static void start() {
        if (started.compareAndSet(false, true)) {
            FusionLoggerServiceHook.getLogger().log("plugins", Level.INFO, "Kafka seen; the Kafka plug-in is not part of this agent.");
        }
    }
}
