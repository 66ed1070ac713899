package com.valbevan.fusionreactor.capi.log;

import com.valbevan.fusionreactor.log.FusionLoggerService;

import java.io.File;

/**
 * Where agent code finds the logger service. Until the agent installs one, the first call to
 * {@link #getLogger()} starts the default service, so callers never get null.
 */
public final class FusionLoggerServiceHook {

    /**
     * Extra diagnostics in the agent's code paths; set with -Dfr.debug=true.
     */
    public static boolean FR_DEBUG = Boolean.getBoolean("fr.debug");

    /**
     * Volatile so the unlocked read in getLogger sees a service another thread set.
     */
    private static volatile IFusionLoggerService logger;

    private FusionLoggerServiceHook() {
    }

    /**
     * @return the installed service; the default one writes its logs to the folder named by
     *         -Dfr.log.dir, else to fusionreactor-log in the temporary folder
     */
    public static IFusionLoggerService getLogger() {
        // Read without the lock: this runs on every log call of the instrumented code.
        IFusionLoggerService installed = logger;
        return installed != null ? installed : defaultLogger();
    }

    private static synchronized IFusionLoggerService defaultLogger() {
        // Checked again under the lock, since two threads may both have seen null and only one
        // default service may be started.
        if (logger == null) {
            File folder = new File(System.getProperty("fr.log.dir",
                    new File(System.getProperty("java.io.tmpdir"), "fusionreactor-log").getPath()));
            FusionLoggerService service = new FusionLoggerService(folder);
            service.initLogging(false);
            // Published only after initLogging, so an unlocked reader never gets a service still
            // being set up.
            logger = service;
        }
        return logger;
    }

    /**
     * @param service the service to hand out from now on; null restores the default on next use
     */
    public static synchronized void setLogger(IFusionLoggerService service) {
        logger = service;
    }
}
