package com.valbevan.fusionreactor.sdk.trace.span;

import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.trace.Span;

import java.management.fusionreactor.ITrackedSpan;
import java.util.concurrent.TimeUnit;

/**
 * The span of a transaction, as held by the transaction and reached from instrumented code. It
 * remembers a rename so the attribute mappers keep a name chosen by the instrumentation.
 */
public class TrackedSpan implements ITrackedSpan {

    private final Span span;
    /**
     * Volatile because instrumented code may rename on one thread while the transaction closes on
     * another.
     */
    private volatile boolean updatedSpanName;

    public TrackedSpan(Span span) {
        this.span = span;
    }

    @Override
    public Object getSpan() {
        return span;
    }

    /**
     * @param time epoch milliseconds
     */
    @Override
    public void end(long time) {
        span.end(time, TimeUnit.MILLISECONDS);
    }

    @Override
    public void updateSpanName(String spanName) {
        span.updateName(spanName);
        // Set only after the rename, so a set flag always means the name is in place.
        updatedSpanName = true;
    }

    @Override
    public void setPathParameterAttribute(String key, String value) {
        // Each path parameter gets its own attribute key, built from the parameter name.
        span.setAttribute(AttributeConstants.HTTP_PATH_PARAMS_KEY.getAttributeKey(key), value);
    }

    public boolean hasUpdatedSpanName() {
        return updatedSpanName;
    }
}
