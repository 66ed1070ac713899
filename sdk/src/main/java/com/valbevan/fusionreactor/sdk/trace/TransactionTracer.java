package com.valbevan.fusionreactor.sdk.trace;

import com.valbevan.apm.transit.api.ETransactionSampledState;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.fusionreactor.sdk.ISdkProvider;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;
import com.valbevan.fusionreactor.sdk.attributes.ImplementedTransactionFlavour;
import com.valbevan.fusionreactor.sdk.attributes.datapack.DefaultAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.HttpSemanticAttributes;
import com.valbevan.fusionreactor.sdk.trace.span.TrackedSpan;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;

import java.lang.reflect.Method;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITraceInjector;
import java.management.fusionreactor.ITrackedSpan;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.jms.IFRJmsMessage;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.osgi.service.log.LogService;

/**
 * The agent's transactions as spans of the SDK's tracer, and their trace context carried by the SDK's
 * propagator. While SdkComponent is active this is the agent's {@link ITraceAPIWrapper} and
 * {@link ITraceInjector}, and a listener of the transit: each transaction gets its span when the
 * transit reports it opened (a tracing transaction gets its span from its creator, which sets its
 * parent and timing first), and each span ends with its flavour's attributes when its transaction
 * closes.
 */
public class TransactionTracer implements ITraceAPIWrapper, ITraceInjector, ITransactionClosedListener, ITransactionLifecycleListener {

    /**
     * Reads a header of an incoming request, or a string property of a received JMS message.
     */
    private static final TextMapGetter<Object> GETTER = new TextMapGetter<Object>() {
        // Propagators that look up fixed header names only call get, so no keys are listed; one
        // that iterates keys finds none.
        @Override
        public Iterable<String> keys(Object carrier) {
            return Collections.emptyList();
        }

        @Override
        public String get(Object carrier, String key) {
            // A JMS message is read through its string properties; any other carrier through a
            // public getHeader(String), and one without that method reads as null.
            Object value = carrier instanceof IFRJmsMessage ? ((IFRJmsMessage) carrier).getStringProperty(key)
                    : invoke(carrier, "getHeader", key);
            // A non-string value is read through its toString.
            return value == null ? null : value.toString();
        }
    };

    private final ISdkProvider sdk;
    private final ITransit transit;
    private final Collection<ITraceListener> listeners;
    private final LogService logger;
    /**
     * The context extracted on this thread: the parent of the next span started on it.
     */
    private final ThreadLocal<Context> extracted = new ThreadLocal<>();
    /**
     * The transaction whose span was last made current on this thread; while it is open it is the
     * current one, else the transit's active transaction is.
     */
    private final ThreadLocal<BaseTransaction> current = new ThreadLocal<>();

    private TransactionTracer(ISdkProvider sdk, ITransit transit, Collection<ITraceListener> listeners, LogService logger) {
        this.sdk = sdk;
        this.transit = transit;
        this.listeners = listeners;
        this.logger = logger;
        // the HTTP attributes read these lists; no header is recorded unless they name it
        HttpSemanticAttributes.updateRequestHeaderNames("");
        HttpSemanticAttributes.updateResponseHeaderNames("");
    }

    /**
     * Sets a tracer over the SDK into Management and onto the transit's listeners.
     *
     * @return what gives Management back the no-op wrapper and injector and takes the tracer off the
     *         transit again
     */
    public static Runnable install(ISdkProvider sdk, ITransit transit, Collection<ITraceListener> listeners, LogService logger) {
        // Management gets the tracer before the transit's listeners do. The runnable undoes both,
        // putting no-op implementations back rather than the ones that were there before.
        TransactionTracer tracer = new TransactionTracer(sdk, transit, listeners, logger);
        Management.setTracesAPIWrapper(tracer);
        Management.setTraceInjector(tracer);
        transit._getTransactionLifecycleWhiteboardListeners().add(tracer);
        transit.getClosedListeners().add(tracer);
        return () -> {
            Management.setTracesAPIWrapper(new NoopTraceAPIWrapper());
            Management.setTraceInjector(new NoopTraceInjector());
            transit._getTransactionLifecycleWhiteboardListeners().remove(tracer);
            transit.getClosedListeners().remove(tracer);
        };
    }

    @Override
    public void startSpan(ITransaction txn, Object parentContext, boolean makeCurrent, String spanKind) {
        // A transaction that does not unwrap to a BaseTransaction gets no span. A kind must be an
        // exact SpanKind constant name, or valueOf throws IllegalArgumentException.
        Object transaction = txn == null ? null : txn.unwrap();
        if (transaction instanceof BaseTransaction) {
            start((BaseTransaction) transaction, parentContext instanceof Context ? (Context) parentContext : null, makeCurrent,
                    spanKind == null ? null : SpanKind.valueOf(spanKind));
        }
    }

    /**
     * The parent is the given context, else one extracted on this thread, else the span of the
     * nearest enclosing transaction that has one.
     */
    private void start(BaseTransaction txn, Context parent, boolean makeCurrent, SpanKind kind) {
        // The extracted context is used up by this start even when a parent is given, so it can
        // never parent a later span on this thread.
        Context incoming = extracted.get();
        extracted.remove();
        if (parent == null) {
            parent = incoming;
        }
        if (parent == null) {
            // The search starts at the transaction's own parent, else at the current transaction;
            // the new transaction has no span yet, so it is never its own parent.
            TrackedSpan enclosing = nearestSpan(txn.getParent() != null ? txn.getParent() : currentTransaction());
            parent = enclosing == null ? Context.current() : Context.current().with((Span) enclosing.getSpan());
        }
        // Named by description, else flavour; hasClosed renames it if the description comes later.
        SpanBuilder builder = sdk.getOTelTracer().spanBuilder(txn.getDescription() != null ? txn.getDescription() : txn.getFlavor())
                .setParent(parent)
                .setSpanKind(kind != null ? kind : ImplementedTransactionFlavour.getSpanKind(txn));
        // Only a positive start time is used, as epoch milliseconds; otherwise the span starts
        // now.
        if (txn.getStartTime() > 0) {
            builder.setStartTimestamp(txn.getStartTime(), TimeUnit.MILLISECONDS);
        }
        Span span = builder.startSpan();
        // The ids and the sampled state come from the started span, so the transaction follows the
        // sampler's decision.
        txn._setTrackedSpan(new TrackedSpan(span));
        SpanContext spanContext = span.getSpanContext();
        txn._setTraceID(spanContext.getTraceId());
        txn._setSpanID(spanContext.getSpanId());
        txn._setSampledState(spanContext.isSampled() ? ETransactionSampledState.SAMPLED : ETransactionSampledState.UNSAMPLED);
        if (makeCurrent) {
            current.set(txn);
        }
        for (ITraceListener listener : listeners) {
            // Listeners get the parent context with the new span in it.
            listener.onStart(txn, parent.with(span));
        }
    }

    /**
     * Told of each opened transaction (no old status): it gets a span, INTERNAL where the attribute
     * library does not map its flavour.
     */
    @Override
    public boolean lifecycleStateWillChange(BaseTransaction txn, ETransactionStatus oldStatus, ETransactionStatus newStatus) {
        try {
            // A null old status marks an opening transaction. A tracing transaction is left to its
            // creator, and one that already has a span is not given a second one.
            if (oldStatus == null && !(txn instanceof TracingTransaction) && txn._getTrackedSpan() == null) {
                start(txn, null, true, null);
            }
        } catch (RuntimeException e) {
            // A failure is only logged, so the status change goes ahead without a span.
            logger.log(LogService.LOG_DEBUG, "No span for a " + txn.getFlavor() + " transaction: " + e, e);
        }
        return false;
    }

    /**
     * The span takes its flavour's attributes, the trace listeners hear of it, and it ends at the
     * transaction's end time.
     */
    @Override
    public void hasClosed(BaseTransaction txn) {
        // A span set by another ITrackedSpan implementation is not ended here.
        if (!(txn._getTrackedSpan() instanceof TrackedSpan)) {
            return;
        }
        TrackedSpan tracked = (TrackedSpan) txn._getTrackedSpan();
        Span span = (Span) tracked.getSpan();
        try {
            // the description is often set after the span started; the flavour's mapping may rename it
            if (!tracked.hasUpdatedSpanName() && txn.getDescription() != null) {
                span.updateName(txn.getDescription());
            }
            // Default attributes go first; the flavour's attributes are set after and replace any
            // with the same key.
            DefaultAttributes.addDefaultAttributes(txn, span, AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES);
            Attributes attributes = ImplementedTransactionFlavour.getSemanticAttributes(txn, span);
            span.setAllAttributes(attributes);
            for (ITraceListener listener : listeners) {
                listener.onEnd(txn, attributes, Context.current().with(span));
            }
        } catch (RuntimeException e) {
            logger.log(LogService.LOG_DEBUG, "Span attributes of a " + txn.getFlavor() + " transaction: " + e, e);
        } finally {
            // The span ends even when the attributes fail. An unset end time becomes now.
            tracked.end(txn.getEndTime() > 0 ? txn.getEndTime() : System.currentTimeMillis());
        }
    }

    @Override
    public ITrackedSpan getCurrentSpan() {
        return nearestSpan(currentTransaction());
    }

    @Override
    public Object getCurrentContext() {
        TrackedSpan tracked = nearestSpan(currentTransaction());
        return tracked == null ? null : Context.current().with((Span) tracked.getSpan());
    }

    @Override
    public ITrackedSpan getTrackedSpan(Object txn) {
        // Null for anything that is not a transaction, or whose span is not an ITrackedSpan.
        Object tracked = txn instanceof BaseTransaction ? ((BaseTransaction) txn)._getTrackedSpan() : null;
        return tracked instanceof ITrackedSpan ? (ITrackedSpan) tracked : null;
    }

    @Override
    public void extract(Object request) {
        // Extracted onto the root context, so nothing current on this thread ends up in the
        // parent.
        Context context = sdk.getPropagator().extract(Context.root(), request, GETTER);
        // only a context that names a span becomes a parent
        if (Span.fromContext(context).getSpanContext().isValid()) {
            extracted.set(context);
        } else {
            // An earlier extraction on this thread is dropped too, so it cannot parent the next
            // span.
            extracted.remove();
        }
    }

    @Override
    public void extractMessagingContext(Object message) {
        // GETTER tells a JMS message from a request, so both share one path.
        extract(message);
    }

    @Override
    public void injectCurrentContext(Object request) {
        Object context = getCurrentContext();
        // Without a current span nothing is injected. A carrier without a public setHeader(String,
        // String) is passed over without an error.
        if (context != null) {
            sdk.getPropagator().inject((Context) context, request, (carrier, key, value) -> invoke(carrier, "setHeader", key, value));
        }
    }

    private BaseTransaction currentTransaction() {
        BaseTransaction txn = current.get();
        // A finished transaction left in the thread local gives way to the transit's active one.
        return txn != null && !txn.isFinished() ? txn : transit.getActiveTransaction();
    }

    /**
     * @return the span of the transaction or of its nearest ancestor that has one, or null
     */
    private static TrackedSpan nearestSpan(BaseTransaction txn) {
        // A transaction without a span takes the span of its nearest ancestor that has one.
        for (BaseTransaction t = txn; t != null; t = t.getParent()) {
            if (t._getTrackedSpan() instanceof TrackedSpan) {
                return (TrackedSpan) t._getTrackedSpan();
            }
        }
        return null;
    }

    /**
     * Calls the carrier's public method of that name with string arguments (the library's types are
     * not visible here); null when it has none or the call fails.
     */
    private static Object invoke(Object carrier, String name, String... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            // Only public methods, inherited ones included, whose parameters are exactly String; a
            // method taking Object does not match.
            Method method = carrier.getClass().getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(carrier, (Object[]) args);
        } catch (Exception e) {
            return null;
        }
    }
}
