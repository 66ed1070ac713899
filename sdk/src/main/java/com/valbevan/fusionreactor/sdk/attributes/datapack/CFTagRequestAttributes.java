/*
 * Copies a transaction's properties onto an OpenTelemetry span, one attribute per entry whose key
 * and value are both non-null, each keyed "properties." plus the property name. Scalar values keep
 * a matching attribute type. Lists go through handleListAttribute, which picks one array type for
 * the whole list. Anything else is stored as its toString text.
 */
package com.valbevan.fusionreactor.sdk.attributes.datapack;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Add attributes that are specific to CF Tag requests
 */
public class CFTagRequestAttributes {
    public static void addSpanAttributes(BaseTransaction txn, Span span) {
        Map<String, Object> properties = txn.getProperties();
        // A null or empty property map adds nothing to the span.
        if (properties == null || properties.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> prop : properties.entrySet()) {
            if (prop == null || prop.getKey() == null || prop.getValue() == null)
                continue;
            // For example, a property "method" with value "GET" becomes the string attribute
            // properties.method = "GET".
            String key = "properties." + prop.getKey();
            Object value = prop.getValue();
            if (value instanceof String) {
                span.setAttribute(AttributeKey.stringKey(key), (String) value);
            } else if (value instanceof Long) {
                span.setAttribute(AttributeKey.longKey(key), (Long) value);
            } else if (value instanceof Integer) {
                // Integers are widened so they share the long key type with Long values; a Float
                // below is widened to double in the same way.
                span.setAttribute(AttributeKey.longKey(key), ((Integer) value).longValue());
            } else if (value instanceof Double) {
                span.setAttribute(AttributeKey.doubleKey(key), (Double) value);
            } else if (value instanceof Float) {
                span.setAttribute(AttributeKey.doubleKey(key), ((Float) value).doubleValue());
            } else if (value instanceof Boolean) {
                span.setAttribute(AttributeKey.booleanKey(key), (Boolean) value);
            } else if (value instanceof List) {
                handleListAttribute(span, key, (List<?>) value);
            } else {
                // For any other type, convert to string
                span.setAttribute(AttributeKey.stringKey(key), value.toString());
            }
        }
    }

    /**
     * A list of numbers only, or of booleans only, keeps that type; a list starting with a string,
     * or mixing types, becomes a string array.
     */
    private static void handleListAttribute(Span span, String key, List<?> list) {
        // An empty list sets no attribute, because there is no first element to choose a type
        // from.
        if (list.isEmpty()) {
            return;
        }

        Object firstElement = list.get(0);
        // Once the first element is a String, every element goes through String.valueOf, so ["a",
        // 2, null] becomes ["a", "2", "null"].
        if (firstElement instanceof String) {
            List<String> stringList = list.stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList());
            span.setAttribute(AttributeKey.stringArrayKey(key), stringList);
        } else if (firstElement instanceof Number && list.stream().allMatch(obj -> obj instanceof Number)) {
            // A list holding a Double or Float becomes a double array, so [1.9, 2] keeps its
            // fraction; whole numbers become a long array.
            if (list.stream().anyMatch(obj -> obj instanceof Double || obj instanceof Float)) {
                List<Double> doubleList = list.stream()
                        .map(obj -> ((Number) obj).doubleValue())
                        .collect(Collectors.toList());
                span.setAttribute(AttributeKey.doubleArrayKey(key), doubleList);
                return;
            }
            // With no Double or Float present, each Number is cut to its longValue, so [1, 2L]
            // becomes the long array [1, 2].
            List<Long> longList = list.stream()
                    .map(obj -> ((Number) obj).longValue())
                    .collect(Collectors.toList());
            span.setAttribute(AttributeKey.longArrayKey(key), longList);
        } else if (firstElement instanceof Boolean && list.stream().allMatch(obj -> obj instanceof Boolean)) {
            List<Boolean> booleanList = list.stream()
                    .map(obj -> (Boolean) obj)
                    .collect(Collectors.toList());
            span.setAttribute(AttributeKey.booleanArrayKey(key), booleanList);
        } else {
            // For mixed or complex types, convert to string array
            List<String> stringList = list.stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList());
            // A null first element, or a list such as [1, "x"] or [true, 0], ends here and is
            // stored as text, for example ["1", "x"].
            span.setAttribute(AttributeKey.stringArrayKey(key), stringList);
        }
    }
}
