package com.valbevan.fusionreactor.log;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * The agent's logger service. Each named log is the file {@code <name>.log} in one log folder, written
 * through a java.util.logging handler, one line per record (stack traces follow their line). Calls
 * without a log name go to the reactor log. A log takes records at or above its level: the level set
 * for the longest suffix of its name, else INFO (ALL while {@link FusionLoggerServiceHook#FR_DEBUG}).
 */
public class FusionLoggerService implements IFusionLoggerService {

    /** How much of a log {@link #getLogTail} takes when cut off. */
    static final int TAIL_LIMIT = 64 * 1024;

    private final File folder;

    private final Object mutex = new Object();

    /** The open handler of each log; guarded by the mutex. */
    private final Map<String, Handler> handlers = new HashMap<>();

    private final Map<String, Level> levels = new ConcurrentHashMap<>();

    private volatile boolean safemode;

    private volatile boolean running = true;

    /**
     * @param folder the log folder; created when the first log is written
     */
    public FusionLoggerService(File folder) {
        this.folder = folder;
    }

    @Override
    public void log(String logName, boolean tunnel, Level level, String message, Throwable exception, String threadName, Long id) {
        // No tunnel to a remote viewer runs in this agent, so tunnelled records are written like any other.
        if (!isLoggable(logName, level)) {
            return;
        }
        // Without a thread name the line carries its thread in its own fields (the jdbc log's layout).
        LogRecord record = new LogRecord(level, threadName == null ? message : "[" + threadName + ":" + id + "] " + message);
        record.setThrown(exception);
        // Lookup, publish and flush share the mutex with rotation, truncation and shutdown, so no
        // record goes to a handler while it is being closed. Flushing each record keeps the file
        // current for getLogTail.
        synchronized (mutex) {
            Handler handler = handler(logName);
            if (handler != null) {
                handler.publish(record);
                handler.flush();
            }
        }
    }

    @Override
    public void log(String logName, boolean tunnel, Level level, String message, Throwable exception) {
        Thread current = Thread.currentThread();
        log(logName, tunnel, level, message, exception, current.getName(), current.getId());
    }

    @Override
    public void log(String logName, Level level, String message, Throwable exception) {
        log(logName, false, level, message, exception);
    }

    @Override
    public void log(Level level, String message, Throwable exception) {
        log(LOG_REACTOR, level, message, exception);
    }

    @Override
    public void log(String logName, Level level, String message) {
        log(logName, level, message, null);
    }

    @Override
    public void log(Level level, String message) {
        log(LOG_REACTOR, level, message, null);
    }

    @Override
    public void log(String logName, String message) {
        log(logName, Level.INFO, message, null);
    }

    @Override
    public void log(String message) {
        log(LOG_REACTOR, Level.INFO, message, null);
    }

    @Override
    public void log(String message, Throwable exception) {
        log(LOG_REACTOR, Level.SEVERE, message, exception);
    }

    @Override
    public void log(Throwable exception) {
        // A null exception gives the message "null".
        log(LOG_REACTOR, Level.SEVERE, String.valueOf(exception), exception);
    }

    @Override
    public void log(Level level, Throwable exception) {
        log(LOG_REACTOR, level, String.valueOf(exception), exception);
    }

    /**
     * Sets the level of every log whose name ends with the suffix; a whole name is its own suffix.
     * A null level removes the setting.
     */
    @Override
    public void setLevel(String suffix, Level level) {
        if (level == null) {
            levels.remove(suffix);
        } else {
            levels.put(suffix, level);
        }
    }

    @Override
    public boolean isLoggable(String logName, Level level) {
        if (level == null || level == Level.OFF) {
            return false;
        }
        Level threshold = FusionLoggerServiceHook.FR_DEBUG ? Level.ALL : Level.INFO;
        // Starting at -1 lets even an empty suffix, which matches every name, take effect.
        int matched = -1;
        for (Map.Entry<String, Level> entry : levels.entrySet()) {
            // The longest matching suffix wins. With "jdbc" at FINE and "bc" at SEVERE, the log
            // "jdbc" takes FINE. Two different keys of equal length cannot both match, so there
            // are no ties.
            if (logName.endsWith(entry.getKey()) && entry.getKey().length() > matched) {
                matched = entry.getKey().length();
                threshold = entry.getValue();
            }
        }
        // The OFF check also blocks a custom level whose value equals Integer.MAX_VALUE.
        return level.intValue() >= threshold.intValue() && threshold != Level.OFF;
    }

    @Override
    public Object getSystemMutex() {
        return mutex;
    }

    /**
     * Reopens the logs. In safe mode nothing is written to the log folder: records go to standard error.
     */
    @Override
    public void initLogging(boolean safemode) {
        synchronized (mutex) {
            // The next record to each log opens a new handler in the new mode.
            closeHandlers();
            this.safemode = safemode;
            this.running = true;
        }
    }

    /**
     * @return true: the logs are written through java.util.logging handlers
     */
    @Override
    public boolean useNewLoggers() {
        return true;
    }

    /**
     * Closes every log and renames each file {@code <name>.log} to {@code <name>-<millis>.log}, so the
     * next records start new files.
     */
    @Override
    public void rotateLogPath() {
        synchronized (mutex) {
            closeHandlers();
            // listFiles gives null when the folder does not exist or cannot be read.
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".log"));
            if (files == null) {
                return;
            }
            long stamp = System.currentTimeMillis();
            for (File file : files) {
                // Files ending in a digit are skipped, so a second rotation does not rename them
                // again. A log whose own name ends in a digit is skipped as well.
                if (endsNumeric(file)) {
                    continue;
                }
                // This drops the four characters of ".log".
                String base = file.getName().substring(0, file.getName().length() - 4);
                File rotated = new File(folder, base + "-" + stamp + ".log");
                // When the stamped name is taken, later millisecond values are tried: if
                // "reactor-1000.log" exists, "reactor-1001.log" is used.
                for (long n = stamp + 1; rotated.exists(); n++) {
                    rotated = new File(folder, base + "-" + n + ".log");
                }
                // A rename that fails leaves the file under its own name, and the next record
                // appends to it.
                file.renameTo(rotated);
            }
        }
    }

    /**
     * Empties the file of the named log.
     */
    @Override
    public void truncateLogFile(String logfile) {
        synchronized (mutex) {
            // The handler is closed first. The next record reopens the file and writes the head
            // line again.
            close(logfile);
            File file = getLogfile(logfile);
            if (file.exists()) {
                try {
                    // Opening the file without append empties it.
                    new FileOutputStream(file).close();
                } catch (IOException e) {
                    // the log stays as it was
                }
            }
        }
    }

    /**
     * Closes every log; later records are dropped until {@link #initLogging(boolean)}.
     */
    @Override
    public void shutdown() {
        synchronized (mutex) {
            running = false;
            closeHandlers();
        }
    }

    /**
     * Appends the named log's text to the result: the whole file, or only its last {@value #TAIL_LIMIT}
     * bytes when cut off. A log with no file appends nothing.
     */
    @Override
    public void getLogTail(String log, StringBuffer result, boolean cutoff) {
        File file = getLogfile(log);
        synchronized (mutex) {
            if (!file.isFile()) {
                return;
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                // With a 100000-byte file and cutoff, reading starts at byte 34464. A cut inside a
                // multi-byte character decodes to a replacement character.
                long start = cutoff ? Math.max(0, in.length() - TAIL_LIMIT) : 0;
                byte[] bytes = new byte[(int) (in.length() - start)];
                in.seek(start);
                in.readFully(bytes);
                result.append(new String(bytes, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // nothing more can be read
            }
        }
    }

    /**
     * @return true when the file name, without its extension, ends with a digit, as rotated logs do
     */
    @Override
    public boolean endsNumeric(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "reactor-1000.log" gives true and "reactor.log" gives false. When the only dot is at
        // index 0, the whole name is used as the base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        return !base.isEmpty() && Character.isDigit(base.charAt(base.length() - 1));
    }

    @Override
    public void logFromSource(String logName, String clazz, String method, String message) {
        Thread current = Thread.currentThread();
        logFromSource(logName, clazz, method, message, current.getName(), current.getId());
    }

    @Override
    public void logFromSource(String logName, String clazz, String method, String message, String threadName, Long id) {
        log(logName, false, Level.INFO, clazz + "." + method + ": " + message, null, threadName, id);
    }

    @Override
    public File getLogfile(String logName) {
        return new File(folder, logName + ".log");
    }

    /**
     * Closes the named log and deletes its file.
     *
     * @return true when a file was deleted
     */
    @Override
    public boolean deleteLog(String logName) {
        synchronized (mutex) {
            close(logName);
            return getLogfile(logName).delete();
        }
    }

    /**
     * @return the message as one quoted field: backslashes and quotes escaped, line breaks as \n; "-" for null
     */
    @Override
    public String toLogQuotedString(String message) {
        if (message == null) {
            return "-";
        }
        // Backslashes are escaped first, so those added before quotes are not doubled. a"b becomes
        // "a\"b".
        return "\"" + message.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("\\R", "\\\\n") + "\"";
    }

    /**
     * @return the message on one line (line breaks become spaces); "-" for null
     */
    @Override
    public String toLogString(String message) {
        // \R treats \r\n as one break, so it becomes a single space.
        return message == null ? "-" : message.replaceAll("\\R", " ");
    }

    @Override
    public String toLogString(Integer number) {
        return number == null ? "-" : number.toString();
    }

    @Override
    public String toLogString(Long number) {
        return number == null ? "-" : number.toString();
    }

    /** Opens the log's handler on first use; null when shut down or the file cannot be opened. */
    private Handler handler(String logName) {
        // After shutdown, nothing is opened again until initLogging.
        if (!running) {
            return null;
        }
        Handler handler = handlers.get(logName);
        if (handler == null) {
            if (safemode) {
                handler = new ConsoleHandler();
                // In safe mode each line starts with the log name, and no head line is written.
                handler.setFormatter(new LineFormatter(logName + ": ", null));
            } else {
                try {
                    // If the folder cannot be made, opening the file throws and the record is
                    // dropped.
                    folder.mkdirs();
                    // Append mode keeps earlier records. The head line is written again each time
                    // a log is reopened.
                    handler = new StreamHandler(new FileOutputStream(getLogfile(logName), true),
                            new LineFormatter("", "# " + logName + " log, format version " + LOG_VERSION));
                    handler.setEncoding("UTF-8");
                } catch (IOException e) {
                    return null;
                }
            }
            // The handler takes every level. Filtering is done only by isLoggable.
            handler.setLevel(Level.ALL);
            // A handler that failed to open is not cached, so the next record tries again.
            handlers.put(logName, handler);
        }
        return handler;
    }

    private void close(String logName) {
        Handler handler = handlers.remove(logName);
        if (handler != null) {
            handler.close();
        }
    }

    private void closeHandlers() {
        for (Handler handler : handlers.values()) {
            handler.close();
        }
        handlers.clear();
    }

    /** Time, level and message on one line, then the stack trace if any. */
    private static final class LineFormatter extends Formatter {

        private final String prefix;

        private final String head;

        LineFormatter(String prefix, String head) {
            this.prefix = prefix;
            this.head = head;
        }

        @Override
        public String getHead(Handler h) {
            return head == null ? "" : head + System.lineSeparator();
        }

        @Override
        public String format(LogRecord record) {
            StringWriter out = new StringWriter();
            // %<t reuses the same millis for the time, so a line reads date, then hh:mm:ss.mmm,
            // then level name, then message. %n is the platform line separator.
            out.write(String.format("%s%tF %<tT.%<tL %s %s%n", prefix, record.getMillis(), record.getLevel().getName(),
                    record.getMessage()));
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(new PrintWriter(out));
            }
            return out.toString();
        }
    }
}
