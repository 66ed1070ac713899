package com.valbevan.fusionreactor.plugin.lucee;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * STAND-IN for the vendor's Lucee plug-in, which is not among this project's parts: instead of
 * starting it, it logs once that Lucee was seen.
 * <p>
 * Starts the Lucee plug-in the first time the Lucee servlet is instrumented. The Lucee plug-in is
 * not part of this agent, so starting only records that, once.
 */
public class LuceePluginStarter {

    private static final AtomicBoolean started = new AtomicBoolean();

    public static void start() {
        if (started.compareAndSet(false, true)) {
            FusionLoggerServiceHook.getLogger().log("plugins", Level.INFO, "Lucee seen; the Lucee plug-in is not part of this agent.");
        }
    }
}
