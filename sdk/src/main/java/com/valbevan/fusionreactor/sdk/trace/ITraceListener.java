package com.valbevan.fusionreactor.sdk.trace;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.context.Context;

/**
 * Interface to implement to react to traces being processed.
 *
 */
public interface ITraceListener {
    /**
     * Called when a trace has started.
     *
     * @param txn          the txn representing the current trace
     * @param spanContext  the span context for this trace
     */
    default void onStart( final BaseTransaction txn, Context spanContext ) {
    }

    /**
     * Called when a trace has ended.
     *
     * @param txn the txn representing the current trace
     * @param attr the attributes associated with this trace
     * @param spanContext  the span context for this trace
     */
    default void onEnd( final BaseTransaction txn, Attributes attr, Context spanContext ) {
    }
}
