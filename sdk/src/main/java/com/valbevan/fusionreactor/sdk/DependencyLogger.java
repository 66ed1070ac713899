package com.valbevan.fusionreactor.sdk;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.osgi.service.log.LogService;

/**
 * A helper class that makes sure OpenTelemetry logs are vectored through
 * the same logging facility as other FusionReactor OpenTelemetry logs.
 */
public class DependencyLogger {

    /**
     * Configure OpenTelemetry's default {@link java.util.logging.Logger},
     * so that OpenTelemetry logs are sent to the given {@link LogService}.
     * <p>
     * The {@link java.util.logging.Logger} is configured to not pass messages to parent
     * handlers. Any existing {@link OsgiLogHandler} will be updated with the new logger.
     * Otherwise, a new {@link OsgiLogHandler} is configured.
     *
     * @param osgiLogger the {@link LogService} to log to
     */
    public static void configureLogger(LogService osgiLogger) {
        // The handler is attached to the "io.opentelemetry" logger, so it receives records from
        // every logger under that name.
        Logger logger = Logger.getLogger("io.opentelemetry");
        // Records stop at this logger and are not also written by the parent handlers, so they are
        // not logged twice.
        logger.setUseParentHandlers(false);
        // At most one OsgiLogHandler is kept; calling again only swaps the target LogService.
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof OsgiLogHandler) {
                // previous handler exists, update reference to new logger
                ((OsgiLogHandler)handler).osgiLogger = osgiLogger;
                return;
            }
        }
        logger.addHandler(new OsgiLogHandler(osgiLogger));
    }

    /**
     * Detach every {@link OsgiLogHandler} from OpenTelemetry's logger.
     */
    public static void removeLogger() {
        // Handlers are removed rather than closed, so the LogService reference remains set in the
        // detached handler.
        Logger logger = Logger.getLogger("io.opentelemetry");
        if (logger == null) {
            return;
        }
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof OsgiLogHandler) {
                logger.removeHandler(handler);
            }
        }
    }

    private static class OsgiLogHandler extends Handler {
        private LogService osgiLogger;

        public OsgiLogHandler(LogService osgiLogger) {
            this.osgiLogger = osgiLogger;
        }

        @Override
        public void publish(LogRecord record) {
            // After close the handler drops records silently instead of failing.
            if (osgiLogger == null) {
                return;
            }
            // Only the raw message is passed; the record's parameters are not substituted into it.
            osgiLogger.log(convertLevel(record.getLevel()), record.getMessage(), record.getThrown());
        }

        @Override
        public void flush() {

        }

        @Override
        public void close() throws SecurityException {
            osgiLogger = null;
        }

        /**
         * Every record is accepted here; any filtering is left to the logger's own level.
         */
        @Override
        public boolean isLoggable(LogRecord record) {
            return true;
        }

        /**
         * Convert JUL {@link Level} to {@link LogService} level.
         *
         * @param level the logging level
         * @return the OSGi logging level
         */
        private static int convertLevel(Level level) {
            // Levels map by threshold: SEVERE and above to error, WARNING to warning, INFO to
            // info, and CONFIG, FINE and lower to debug.
            if (level.intValue() >= Level.SEVERE.intValue()) {
                return LogService.LOG_ERROR;
            } else if (level.intValue() >= Level.WARNING.intValue()) {
                return LogService.LOG_WARNING;
            } else if (level.intValue() >= Level.INFO.intValue()) {
                return LogService.LOG_INFO;
            } else {
                return LogService.LOG_DEBUG;
            }
        }
    }
}
