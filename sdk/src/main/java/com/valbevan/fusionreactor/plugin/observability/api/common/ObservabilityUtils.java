package com.valbevan.fusionreactor.plugin.observability.api.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.osgi.service.log.LogService;

/**
 * Helpers shared by the observability signals.
 */
public class ObservabilityUtils {

    /**
     * The signal whose labels are parsed, named in the log messages.
     */
    public enum ObservabilityType {
        TRACE,
        LOG
    }

    /**
     * Parses user labels such as "team:web,tier:front" into an ordered map. An entry without a
     * key, a value or the key-value separator is skipped, and entries past the maximum are
     * dropped; both are logged.
     *
     * @return the labels, empty when there are none
     */
    public static Map<String, String> parseCustomerLabels(String labels, int maximum, String listSeparator,
            String keyValueSeparator, ObservabilityType type, LogService logger) {
        Map<String, String> result = new LinkedHashMap<>();
        // Null or blank input gives an empty map, never null.
        if (labels == null || labels.trim().isEmpty()) {
            return result;
        }
        // Pattern.quote makes the separators literal, so "|" or "." split as written. split drops
        // trailing empty entries, so "a:b," logs nothing for the last comma.
        for (String entry : labels.split(Pattern.quote(listSeparator))) {
            String[] pair = entry.split(Pattern.quote(keyValueSeparator), 2);
            String key = pair[0].trim();
            if (pair.length < 2 || key.isEmpty() || pair[1].trim().isEmpty()) {
                log(logger, LogService.LOG_WARNING, "Ignoring malformed " + type + " label: " + entry);
                continue;
            }
            // Checked after the malformed test, so bad entries do not count toward the maximum. A
            // maximum of 0 or less drops every entry.
            if (result.size() >= maximum) {
                log(logger, LogService.LOG_WARNING, "More than " + maximum + " " + type + " labels, ignoring: " + entry);
                continue;
            }
            // A repeated key overwrites the earlier value but keeps its first position.
            result.put(key, pair[1].trim());
        }
        return result;
    }

    /**
     * A null logger drops the message.
     */
    private static void log(LogService logger, int level, String message) {
        if (logger != null) {
            logger.log(level, message);
        }
    }
}
