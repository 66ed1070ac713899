/*
 * Logging contract that writes messages to named logs, with overloads that drop the log name,
 * level, exception or thread details. It also sets levels per log, checks whether a level is
 * loggable, and manages files through initialisation, rotation, truncation, tailing, lookup,
 * deletion and shutdown. String helpers prepare values for log output.
 */
package com.valbevan.fusionreactor.capi.log;

import java.io.File;
import java.util.logging.Level;

public interface IFusionLoggerService {
    String LOG_VERSION = "4";


    /**
     * Names of the individual logs; LOG_MEMORY and LOG_GARBAGE_COLLECTION end in a hyphen, unlike
     * the rest.
     */
    String LOG_REQUEST = "request";
    String LOG_REACTOR = "reactor";
    String LOG_JDBC = "jdbc";
    String LOG_RESOURCE = "resource";
    String LOG_CRASHPROTECTION = "crashprotection";
    String LOG_CRASHPROTECTION_JSON = "crashprotection-json";
    String LOG_CPUTHREAD = "cputhread";
    String LOG_MEMORYSUMMARY = "memorysummary";
    String LOG_MEMORY = "memory-";
    String LOG_OSGI = "osgi";
    String LOG_NOTIFICATION = "notification";
    String LOG_STACKTRACE = "stacktrace";
    String LOG_THREAD_STATE = "thread-state";
    String LOG_GARBAGE_COLLECTION = "gc-";
    String LOG_INSTANCE_MANAGER = "instance-manager";
    String LOG_OBSERVABILITY_AGENT = "observability-agent";
    String LOG_TRANSACTION = "transaction";
    String LOG_CLASSES = "classes";
    String LOG_POINTCUTS = "pointcuts";
    String LOG_CLOUD_STATE = "cloud-state";
    String LOG_OBSERVABILITY_LOG = "plugin-fr-observability-log";
    String LOG_OBSERVABILITY_TRACE = "plugin-fr-observability-trace";
    String LOG_OBSERVABILITY_METRIC = "plugin-fr-observability-metric";

    String LOG_EXCEPTIONS = "fr-exception";



    /**
     * Takes the most arguments of the plain log overloads; the tunnel flag appears only here and
     * in the overload below.
     */
    void log(String logName, boolean tunnel, Level level, String message, Throwable exception);

    /**
     * Adds a thread name and numeric id to the fullest overload.
     */
    void log(String logName, boolean tunnel, Level level, String message, Throwable exception, String threadName, Long id);
    void log(String logName, Level level, String message, Throwable exception);

    void log(Level level, String message, Throwable exception);

    void log(String logName, Level level, String message);

    void log(Level level, String message);

    void log(String logName, String message);

    void log(String message);

    void log(String message, Throwable exception);

    void log(Throwable exception);

    void log(Level level, Throwable exception);

    void setLevel(String suffix, Level level);

    boolean isLoggable(String logName, Level level);

    Object getSystemMutex();

    void initLogging(boolean safemode);

    boolean useNewLoggers();

    void rotateLogPath();

    void truncateLogFile(String logfile);

    void shutdown();

    /**
     * Returns nothing: the tail text is appended to the caller's StringBuffer, and cutoff is a
     * caller choice passed with it.
     */
    void getLogTail(String log, StringBuffer result, boolean cutoff);

    boolean endsNumeric(File file);

    /**
     * Takes the class and method names as plain strings rather than deriving them from the caller.
     */
    void logFromSource(String logName, String clazz, String method, String message);

    void logFromSource(String logName, String clazz, String method, String message, String threadName, Long id);

    File getLogfile(String logName);

    boolean deleteLog(String logName);

    /**
     * Formatting helpers for log text, overloaded for String, Integer and Long values.
     */
    String toLogQuotedString(String message);

    String toLogString(String message);

    String toLogString(Integer number);

    String toLogString(Long number);
}
