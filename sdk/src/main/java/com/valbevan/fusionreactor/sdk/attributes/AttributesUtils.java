package com.valbevan.fusionreactor.sdk.attributes;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;

@SuppressWarnings("unused")
public class AttributesUtils {

    /**
     * Integer.getInteger falls back to 1024 when the property is absent or not a valid integer,
     * and the value is fixed at class load, so later property changes have no effect.
     */
    private static final int limit = Integer.getInteger("fr.observability.trace.value.limit", 1024);

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; any other
     * value or absence gives false.
     */
    public static final boolean OBFUSCATE_SEMANTIC_ATTRIBUTES =
            Boolean.getBoolean("fr.observability.trace.attributes.semantics.obfuscation.enabled");

    /**
     * Cuts the value down to the configured length limit, marking the cut with "...".
     */
    public static String trim(final String source) {
        if (source == null) {
            return null;
        }

        // Strings at or under the limit come back unchanged. With limit 1024, a 1030-character
        // string becomes its first 1024 characters plus "...", 1027 in all.
        if (limit >= source.length()) {
            return source;
        }

        return source.substring(0, limit) + "...";
    }

    public static String getTxnPropString(final BaseTransaction transaction,
                                          final String propertyPath) {
        final Object prop = transaction.getPropertyUnsafe(propertyPath);
        return prop == null ? null : prop.toString();
    }

    public static String getTxnPropString(final BaseTransaction transaction,
                                          final String propertyPath,
                                          final boolean secure) {
        // The secure flag only chooses which accessor reads the property; the null handling and
        // toString conversion are the same either way.
        final Object prop = secure ? transaction.getSecurePropertyUnsafe(propertyPath)
                : transaction.getPropertyUnsafe(propertyPath);
        return prop == null ? null : prop.toString();
    }

    public static Integer getTxnPropInt(final BaseTransaction transaction,
                                        final String propertyPath) {
        final Object prop = transaction.getPropertyUnsafe(propertyPath);
        // The cast throws ClassCastException if the stored value is not an Integer; unlike the
        // string getters, no toString conversion happens.
        return prop != null ? (Integer) prop : null;
    }

    public static Long getTxnPropLong(final BaseTransaction transaction,
                                      final String propertyPath) {
        final Object prop = transaction.getPropertyUnsafe(propertyPath);
        return prop != null ? (Long) prop : null;
    }

    public static String getTxnInternalPropString(final BaseTransaction transaction,
                                                  final String property) {
        final Object prop = transaction.getInternalProperty(property);
        return prop != null ? (String) prop : null;
    }

    public static Long getTxnInternalPropLong(final BaseTransaction transaction,
                                              final String property) {
        final Object prop = transaction.getInternalProperty(property);
        return prop != null ? (Long) prop : null;
    }

    public static Integer getTxnInternalPropInt(final BaseTransaction transaction,
                                                final String property) {
        final Object prop = transaction.getInternalProperty(property);
        return prop != null ? (Integer) prop : null;
    }

    public static void addAttribute(final Span span,
                                    final AttributeKey<Long> key,
                                    final Integer value) {
        // A null value sets no attribute at all rather than writing a default.
        if (value == null) return;

        // Span has an overload taking an int for a long key, which widens it, so 42 is stored as
        // 42L.
        span.setAttribute(key, value.intValue());
    }

}
