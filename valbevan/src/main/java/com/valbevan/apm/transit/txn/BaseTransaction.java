package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.DefaultTxnConfigurationImpl;
import com.valbevan.apm.transit.api.ETransactionSampledState;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.factory.CpuTimeManager;
import com.valbevan.apm.transit.factory.MemorySnapshotFactory;
import com.valbevan.apm.transit.factory.ThreadMemorySnapshotFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This represents a transaction. The full transaction id is formed from the transaction domain, the session and the
 * transaction id.
 */
public class BaseTransaction {

    private static final boolean ALWAYS_CASCADE_CLOSE = Boolean.getBoolean("fr.txn.alwayscascadeclose");

	// These represent values for when fields are unset.
	public static final short TIME_UNSET = -1;
	public static final long HEAP_UNSET = -1L;
	public static final long THREAD_CPU_UNSET = -1L;

	public static final short LIMIT_FIRST_N = 0;
	public static final short LIMIT_SLOWEST_N = 1;
	public static final short LIMIT_FASTEST_N = 2;
	public static final short LIMIT_SLOW_X = 3;

	static protected enum ETxnType {
		UNTRACKED, TRACKED
	};

	private boolean isTracked = false;

	private boolean synthetic = false;

	private boolean flaggedAsError = false;

	/**
	 * Constructor variant that accepts an enum for tracking particular transactions and sets the active state.
	 * 
	 * @param flavor
	 *            The flavour of transaction.
	 * @param autostart
	 *            Whether we automatically start it or not.
	 * @param dummy
	 *            Only used to distinguish this overload.
	 * @param type
	 *            <code>TRACKED</code> if this transaction tracks itself, <code>UNTRACKED</code> if it does not.
	 * @param setActive
	 *            The active state of this transaction, set before it is started.
	 */
	protected BaseTransaction(String flavor, boolean autostart, boolean dummy, ETxnType type, boolean setActive) {
		this.isTracked = (type == ETxnType.TRACKED);
		setFlavour(flavor);
		_setInvariants();
		_setActive(setActive);

		if (autostart) {
			try {
				_startTransaction(true);
			} catch (GateException e) {
			}
		}
	}

	// Duration at or above which a stack trace is recorded automatically
	private long stackTraceRecordingThreshold = Long.MAX_VALUE;

	/**
	 * Constructor variant for tracked and untracked transactions; the flavor is the class name.
	 */
	protected BaseTransaction(ETxnType type) throws GateException {
		this.isTracked = (type == ETxnType.TRACKED);
		this.flavor = this.getClass().getName();
		this.completeFlavor = new CompleteTransactionFlavor(flavor, subFlavor);
		_setInvariants();
		_startTransaction();
	}

	/**
	 * Creates and starts a transaction whose flavor is the class name.
	 */
	public BaseTransaction() throws GateException {
		this.flavor = this.getClass().getName();
		this.completeFlavor = new CompleteTransactionFlavor(flavor, subFlavor);
		_setInvariants();
		_startTransaction();
	}

	public Map<String, Object> getErrorResponse() {
		// The error response is kept as an internal property and is only returned when it is a
		// Map.
		Object error_response = getInternalProperty("status_error_response");
		if (error_response == null)
			return null;
		if (error_response instanceof Map) {
			return (Map<String, Object>) error_response;
		}

		return null;
	}

	public void addToErrorResponse(String key, Object value) {
		Map<String, Object> errorResponse = getErrorResponse();

		if (errorResponse != null) {
			errorResponse.put(key, value);
		} else {
			// The new map is registered before the first entry is added.
			HashMap<String, Object> hashMap = new HashMap<>();
			setInternalProperty("status_error_response", hashMap);
			hashMap.put(key, value);
		}
	}

	/**
	 * @param flavor
	 *            The flavor of this transaction
	 */
	public BaseTransaction(String flavor) throws GateException {
		setFlavour(flavor);
		_setInvariants();
		_startTransaction();
	}

	/**
	 * This is a constructor variant that allows designation of transaction tracking state
	 */
	protected BaseTransaction(String flavor, ETxnType type) throws GateException {
		this.isTracked = (type == ETxnType.TRACKED);
		setFlavour(flavor);
		_setInvariants();
		_startTransaction();
	}

	/**
	 * @param flavor
	 *            The flavor of this transaction
	 * @param autostart
	 *            <code>false</code> to suppress construction-time start of the transaction
	 */
	public BaseTransaction(String flavor, boolean autostart) throws GateException {
		setFlavour(flavor);
		_setInvariants();

		if (autostart) {
			_startTransaction();
		}
	}

	/**
	 * Constructor variant for tracked and untracked transactions
	 * 
	 * @param flavor
	 * @param autostart
	 * @param type
	 */
	protected BaseTransaction(String flavor, boolean autostart, ETxnType type) throws GateException {
		this.isTracked = (type == ETxnType.TRACKED);
		setFlavour(flavor);
		_setInvariants();

		if (autostart) {
			_startTransaction();
		}
	}

	/**
	 * Variant that starts the transaction bypassing the gate.
	 * 
	 * @param flavor
	 * @param autostart
	 * @param dummy
	 */
	public BaseTransaction(String flavor, boolean autostart, boolean dummy) {
		setFlavour(flavor);
		_setInvariants();

		if (autostart) {
			try {
				_startTransaction(true);
			} catch (GateException e) {
			}
		}
	}

	/**
	 * Constructor variant for tracked and untracked transactions
	 * 
	 * @param flavor
	 * @param autostart
	 * @param dummy
	 * @param type
	 */
	protected BaseTransaction(String flavor, boolean autostart, boolean dummy, ETxnType type) {
		this.isTracked = (type == ETxnType.TRACKED);
		setFlavour(flavor);
		_setInvariants();

		if (autostart) {
			try {
				_startTransaction(true);
			} catch (GateException e) {
			}
		}
	}

	/**
	 * @param transit
	 *            The transit this transaction is registered with. The flavor is the class name.
	 */
	public BaseTransaction(ITransit transit) throws GateException {
		this.transit = transit;
		this.flavor = this.getClass().getName();
		this.completeFlavor = new CompleteTransactionFlavor(flavor, subFlavor);

		_setInvariants();
		_startTransaction();
	}

	/**
	 * @param transit
	 *            The transit this transaction is registered with
	 * @param flavor
	 *            The flavor of this transaction
	 */
	public BaseTransaction(ITransit transit, String flavor) throws GateException {
		this.transit = transit;
		setFlavour(flavor);
		_setInvariants();
		_startTransaction();
	}

	/**
	 * Constructor variant for tracked and untracked transactions
	 * 
	 * @param transit
	 * @param type
	 */
	protected BaseTransaction(ITransit transit, ETxnType type) throws GateException {
		this.isTracked = (type == ETxnType.TRACKED);
		this.transit = transit;
		this.flavor = this.getClass().getName();
		this.completeFlavor = new CompleteTransactionFlavor(flavor, subFlavor);

		_setInvariants();
		_startTransaction();
	}

	/**
	 * @return the tracked state of this transaction.
	 */
	public boolean isTracked() {
		return isTracked;
	}

	/**
	 * @param flavor
	 *            set the flavour for this type of transaction. Any "/" is replaced by ".".
	 */
	private void setFlavour(String flavor) {
		// Slashes are replaced with dots. For example, "a/b/c" is stored as "a.b.c". A null flavor
		// throws a NullPointerException here.
		if (flavor.contains("/")) {
			flavor = flavor.replace("/", ".");
		}
		this.flavor = flavor;
		completeFlavor = new CompleteTransactionFlavor(this.flavor, subFlavor);
	}

	/**
	 * @param subFlavor
	 *            set the sub-flavour for this type of transaction. A string indicating what sub flavour we currently
	 *            are; in the case of http/servlet spec this could be "get /foobar.html" or similar
	 */
	public void setSubFlavour(String subFlavor) {
		// completeFlavor must already exist, so setting a sub-flavour before any constructor has
		// set the flavour fails.
		this.subFlavor = subFlavor;
		completeFlavor.setSubFlavor(subFlavor);
	}

	/**
	 * @return get the transaction unique TX domain id
	 */
	final public UUID getTransactionDomainId() {
		return txDomain;
	}

	/**
	 * @return get the transaction unique session id
	 */
	final public UUID getSessionId() {
		return txSession;
	}

	/**
	 * @return get the transaction id
	 */
	public long getTransactionId() {
		return txId;
	}

	/**
	 * @return Gets the the transaction id for this flavor type. To better understand, the
	 *         Nth MyBookStoreServletController transaction.
	 */
	public long getPerFlavorTransactionId() {
		return perFlavorTxId;
	}

	/**
	 * @return get the full transaction id in the form domain/session/id
	 */
	final public String getFullTransactionId() {
		return fullTxId;
	}

	/**
	 * @return get the flavour of this transaction.
	 */
	public String getTransactionFlavor() {
		return flavor;
	}

	/**
	 * @return the parent transaction, or <code>null</code> for a master transaction
	 */
	public BaseTransaction getParent() {
		return parentTransaction;
	}

	/**
	 * @return if this is a master transaction (no parent) return <code>true</code>
	 */
	public boolean isMasterTransaction() {
		return getParent() == null;
	}

	/**
	 * Gets the TX start time.
	 */
	public long getStartTime() {
		return dtsStart;
	}

	/**
	 * Gets the TX start nano time.
	 */
	public long getNanoStartTime() {
		return nanoStart;
	}

	public long getNanoEndTime() {
		return nanoEnd;
	}

	/**
	 * @return get the TX end time (or -1 if the transaction has not finished)
	 */
	final public long getEndTime() {
		return dtsEnd;
	}

	/**
	 * @return duration of this transaction in nanoseconds.
	 */
	final public long getDurationNanos() {
		// Duration is 0 when the start is unset (-1). An open transaction reports elapsed time up
		// to now, so repeated calls grow until close.
		if (dtsStart == -1) {
			return 0;
		} else if (nanoEnd == -1) {
			return System.nanoTime() - nanoStart;
		} else {
			return nanoEnd - nanoStart;
		}
	}

	/**
	 * @return duration of this transaction. An unclosed transaction will return the amount of time <i>since it
	 *         started</i>.
	 */
	public long getDuration() {
		long r;
		if (dtsStart == -1) {
			r = 0;
		} else if (dtsEnd == -1) {
			r = System.currentTimeMillis() - dtsStart;
		} else {
			r = dtsEnd - dtsStart;
		}
		return r;
	}

	/**
	 * @return the status of this transaction.
	 */
	public ETransactionStatus getStatus() {
		return status;
	}

	/**
	 * @return Retrieve the local (to this process) ID of the thread involved with this transaction.
	 */
	final public long getThreadId() {
		return threadId;
	}

	/**
	 * @return Retrieve the name of the thread involved with this transaction.
	 */
	final public String getThreadName() {
		return threadName;
	}

	/**
	 * Internal method to retrieve the "current thread" this transaction was running on.
	 */
	public Thread _getThread() {
		return thread;
	}

	/**
	 * @return This transaction's flavor.
	 */
	final public String getFlavor() {
		return flavor;
	}

	/**
	 * @return this transaction's sub flavor
	 */
	public String getSubFlavour() {
		return completeFlavor.getSubFlavor();
	}

	public CompleteTransactionFlavor getCompleteTransactionFlavour() {
		return completeFlavor;
	}

	/**
	 * Start the transaction. Called implicitly by constructor unless otherwise constrained. Note that the signature
	 * takes into account that we may need to refuse to admit a transaction request
	 */
	public void start() throws GateException {
		_startTransaction();
	}

	/**
	 * Start a transaction, bypassing the gate (if any) for events like materialization.
	 */
	public void startBypassGate() {
		try {
			_startTransaction(true);
		} catch (GateException g) {
		}
	}

	/**
	 * Explicitly stop the transaction. An unfinished transaction is closed as finished, otherwise it keeps its
	 * status.
	 */
	public void close() {
        try {
            // Only an unfinished status is replaced with FINISHED. A status that is already
            // finished is kept. Any throwable raised during close is printed and swallowed.
            this.close(!getStatus().isFinished() ? ETransactionStatus.FINISHED : getStatus());
        } catch ( Throwable t) {
            t.printStackTrace();
        }
    }

    private void fireClosedEvent() {
        ITransit transit = this.transit;
	    if(transit == null) return;
        List<ITransactionClosedListener> closedListeners = transit.getClosedListeners();
        // Listener exceptions do not stop the remaining listeners from being notified.
        for( ITransactionClosedListener closedListener : closedListeners ) {
            try {
                closedListener.hasClosed( this );
            } catch ( Exception p ) {
                // listener failures are ignored
            }
        }
	}

	/**
	 * Explicitly close the transaction with a given status.
	 * 
	 * @param withStatus
	 *            a passed-in status. Mostly used for suspended transactions.
	 */
	public void close(ETransactionStatus withStatus) {
        _closeTransaction(withStatus);
    }

	/**
	 * @param id
	 *            Get the aggregate with the specified id for this transaction
	 */
	public Aggregate getAggregate(String id) {
		synchronized (aggregates) {
			return aggregates.get(id);
		}
	}

	/**
	 * @return a copy of the collection of aggregates for this transaction. Aggregates added to children are also
	 *         merged into their parents.
	 */
	public List<Aggregate> getAggregates() {
		synchronized (aggregates) {
			return new ArrayList(aggregates.values());
		}
	}

	/**
	 * @param id
	 *            The aggregate identifier based on a simple string.
	 * @param value
	 *            Add an aggregateable (containing a numeric value) data item
	 */
	public void addAggregate(String id, double value) {
		addAggregate(id, Double.valueOf(value));
	}

	/**
	 * @param id
	 *            The aggregate identifier based on a simple string.
	 * @param value
	 *            Add an aggregateable (containing a numeric value) data item
	 */
	public void addAggregate(String id, long value) {
		addAggregate(id, Long.valueOf(value));
	}

	private void addAggregate(String id, Number value) {
		addAggregate(new Aggregate(id, value));
	}

	/**
	 * Add an aggregate directly. This is most useful if you want to tailor the aggregation logic a bit using an extended
	 * version of {@link Aggregate}
	 */
	public void addAggregate(Aggregate aggregate) {
		// Each aggregate is copied on first insert, so later changes to the caller's instance do
		// not alter the stored one. Every add is also replayed up the parent chain, so each
		// ancestor holds the sum of its subtree.
		synchronized (aggregates) {
			Aggregate existingAggregate = aggregates.get(aggregate.getId());
			if (existingAggregate == null) {
				existingAggregate = new Aggregate(aggregate);
				aggregates.put(aggregate.getId(), existingAggregate);
			} else {
				existingAggregate.update(aggregate);
			}
		}

		// Now propagate the aggregate up to the parent, unless we have none
		if (getParent() != null && getParent() != this) {
			BaseTransaction parent = getParent();
			parent.addAggregate(aggregate);
		}
	}

	private List<ITransactionCallback> callbacks = new LinkedList<ITransactionCallback>();

	/**
	 * @param callback
	 *            Add a callback for close of this Tx. Note that we will simulate Java "set" semantics for the
	 *            addition
	 */
	public void addCallback(ITransactionCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/**
	 * @return get the standard callbacks installed for this transaction.
	 */
	public List<ITransactionCallback> getCallbacks() {
		return callbacks;
	}

	/**
	 * @param path
	 *            set a context property on a tree-structured path. Missing intermediate elements are created as maps;
	 *            if an intermediate element is not a map a {@link PathException} is thrown.
	 * @param object
	 *            set the object in the context map at path.
	 */
	public void setProperty(String path, Object object) throws PathException {
		_propSet(path, object);
	}

	/**
	 * @param path
	 *            Set a context property at the path specified
	 * @param object
	 *            Set the object in the context map at path. Suppress checked exceptions of {@link #setProperty}.
	 */
	public void setPropertyUnsafe(String path, Object object) {
		try {
			setProperty(path, object);
		} catch (PathException e) {
		}
	}

	/**
	 * @return the secured description; by default the description.
	 */
	public String getSecureDescription() {
		return getDescription();
	}

	public Object getSecurePropertyUnsafe(String path) {
		try {
			return getSecureProperty(path);
		} catch (PathException p) {
			return null;
		}
	}

	public Object getSecureProperty(String path) throws PathException {

		try {
			// use reflection to call a getSecure<name> or isSecure<name> accessor
			Object target = this;
			Class<?>[] paramTypes = null;
			Object[] params = null;
			Method mtd = null;

			try {
				// Reflection looks for a public getSecure<name> method, then isSecure<name>, and
				// only then falls back to the raw property. Reflection errors are printed and give
				// null.
				mtd = target.getClass().getMethod("getSecure" + path, paramTypes);
				return mtd.invoke(target, params);

			} catch (NoSuchMethodException e1) {
				// now try calling a is<field>
				try {
					mtd = target.getClass().getMethod("isSecure" + path, paramTypes);
					return mtd.invoke(target, params);
				} catch (NoSuchMethodException e2) {
					// no 'Secure' accessor found so return the property value
					return getProperty(path);
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * @param path
	 *            Get a context property. Allow checked exceptions indicating a malformed path
	 */
	public Object getProperty(String path) throws PathException {
		return _propGet(path);

	}

	/**
	 * @param path
	 *            Get a context property, hushing checked exceptions
	 */
	public Object getPropertyUnsafe(String path) {
		try {
			return getProperty(path);
		} catch (PathException e) {
			return null;
		}
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Keeps a separate list of internal properties.
	 */
	public Object setInternalProperty(String key, Object value) {
		return internalProperties.put(key, value);
	}

	/**
	 * Use this to fetch internal properties.
	 * 
	 * @param key
	 * @return the internal property value, or <code>null</code>
	 */
	public Object getInternalProperty(String key) {
		return internalProperties.get(key);
	}

	/**
	 * Use this the remove internal properties.
	 * 
	 * @param key
	 */
	public void removeInternalProperty(String key) {
		internalProperties.remove(key);
	}

	/**
	 * @return Get memory snapshot taken at transaction start (if any).
	 *         Note that some implementations will be lazy, so the object may or may not be fully committed.
	 */
	public MemorySnapshot getGlobalHeapStart() {
		return heapGlobalStart;
	}

	/**
	 * @return The heap at the end of the transaction.
	 *         Note that some implementations will be lazy, so the object may or may not be fully committed.
	 */
	public MemorySnapshot getGlobalHeapEnd() {
		return heapGlobalEnd;
	}

	/**
	 * @return The heap difference between end (or, if active, now) and start.
	 *         Note that some implementations will be lazy, so the object may or may not be fully committed.
	 */
	public MemorySnapshot getGlobalHeapDelta() {
		if (heapGlobalDelta == null) {
			return new MemorySnapshot().delta(getGlobalHeapStart());
		}
		return heapGlobalDelta;
	}

	/**
	 * @return the allocatedBytesStart
	 *         return the memorySnapshot if one as been taken at the start of the transaction.
	 */
	public ThreadMemorySnapshot getThreadMemorySnapshotStart() {
		return allocatedBytesStart;
	}

	/**
	 * @return the allocatedBytesEnd
	 *         return the memorySnapshot if one has been taken at the end of the transaction.
	 */
	public ThreadMemorySnapshot getThreadMemorySnapshotEnd() {
		return allocatedBytesEnd;
	}

	/**
	 * @return the memory allocation of the thread between between the start and the end
	 *         return the delta memory if one has been taken and the end bytes are available
	 *         otherwise return a memorySnapshot or the allocation between the current state and the start memory
	 *         snapshot
	 */
	public ThreadMemorySnapshot getThreadMemorySnapshotDelta() {
		if (allocatedBytesDelta == null) {
			Thread current = thread;
			if (current != null) {
				return new ThreadMemorySnapshot(current).delta(allocatedBytesStart);
			}
		}
		return allocatedBytesDelta;
	}

	/**
	 * @return the currently active, deepest BaseTransaction (not always instrumented!) touched by the master txn of
	 *         this transaction.
	 */
	public BaseTransaction getDeepestActiveChild() {
		// A flat transaction never consults the deepest-active pointer. It reports itself when it
		// is a master, otherwise its parent.
		if (isFlat()) {
			return isMasterTransaction() ? this : getParent() == null ? this : getParent();
		} else {
			// A non-flat child reads the pointer from its master. A null master here throws a
			// NullPointerException.
			return isMasterTransaction() ? _getDeepestActiveTransaction() : getMasterTransaction()
					._getDeepestActiveTransaction();
		}
	}

	private boolean flat = false;

	private BaseTransaction deepestActiveTransaction;

	private BaseTransaction masterTransaction;

	private BaseTransaction parentTransaction;

	private ITransit transit;

	/**
	 * @return <code>true</code> if this transaction is flat, <code>false</code> otherwise.
	 */
	public boolean isFlat() {
		return flat;
	}

	/**
	 * Set a transaction flat value to <code>true</code> if you want this transaction to be flat.
	 * 
	 * @param flat
	 *            The flat value of this transaction.
	 */
	public void setFlat(boolean flat) {
		this.flat = flat;
	}

	/**
	 * @return Get the direct child transactions. Notice that it returns a copy of the internal list, so you can modify
	 *         it without affecting the transaction itself.
	 */
	public List<BaseTransaction> getDirectChildren() {
		synchronized (children) {
			return new LinkedList<BaseTransaction>(children);
		}
	}

	/**
	 * @return Get the directly linked transactions. Notice that it returns a copy of the internal list, so you can
	 *         modify it without affecting the transaction itself.
	 */
	public List<BaseTransaction> getDirectLinks() {
		synchronized (linked) {
			return new LinkedList<BaseTransaction>(linked);
		}
	}

	/**
	 * @param flavor
	 *            Get the linked transaction of the specified flavor
	 * @return the list of linked transactions with the specified flavor
	 */
	public List<BaseTransaction> getDirectLinks(String flavor) {
		List<BaseTransaction> flavorLinks = new ArrayList<>();
		for (BaseTransaction baseTransaction : getDirectLinks()) {
			if (baseTransaction.getFlavor().equals(flavor)) {
				flavorLinks.add(baseTransaction);
			}
		}
		return flavorLinks;
	}

	/**
	 * @param flavor
	 *            find all of the children of this transaction that match the flavor
	 * @return the list of child transactions matching the flavor passed
	 */
	public List<BaseTransaction> getChildren(String flavor) {
		List<BaseTransaction> flavorChildren = new ArrayList<>();
		for (BaseTransaction baseTransaction : getDirectChildren()) {
			if (baseTransaction.getFlavor().equals(flavor)) {
				flavorChildren.add(baseTransaction);
			}
		}
		return flavorChildren;
	}

	/**
	 * Visitor pattern to visit all of the child transactions This will traverse all of the child transactions, and allow
	 * an IVisitor to visit them, returning a status <code>false</code> to indicate that the visit should stop, else
	 * <code>true</code> to continue the visiting on this childe's children.
	 * 
	 * @param visitor
	 *            Visitor interface implementation class.
	 */
	public void visitChildrenRecursive(IVisitor<Collection<BaseTransaction>, ?> visitor) {
		// The children lock is held for the whole recursion. If the visitor returns false, the
		// walk stops at this level only; siblings already queued at the caller's level still
		// proceed.
		synchronized (children) {
			if (!visitor.visit(children)) {
				return;
			}
			for (BaseTransaction txn : children) {
				txn.visitChildrenRecursive(visitor);
			}
		}
	}

	/**
	 * @return true if this transaction has been finished
	 */
	public boolean isFinished() {
		return status.isFinished();
	}

	@Override
	public String toString() {
		return _toString();
	}

	public boolean hasChildren() {
		synchronized (children) {
			return children.size() != 0;
		}
	}

	public boolean hasLinks() {
		synchronized (linked) {
			return linked.size() != 0;
		}
	}

	public boolean isLeadingLink() {
		return isLeadingLink;
	}

	public BaseTransaction getActiveTransaction() {
		ITransit transit = AgentImplementationHook.getTransit();
		if (transit == null) {
			return null;
		}
		return transit.getActiveTransaction();
	}

	public boolean hasParent() {
		return this.getParent() != null;
	}

	public static class PathException extends Exception {
		public PathException(String s) {
			super(s);
		}
	}

	/**
	 * @return the cpu associated with this transaction or -1 if the transaction has not closed no cpu information is
	 *         available or cpu tracking is not support
	 */
	public long getTransactionCPUTime() {
		// A closed total wins. Otherwise, while the transaction is open, the value is the live
		// difference, or -1 when getThreadCPUTime no longer gives a reading.
		if( threadCpuTotal > -1 ) return threadCpuTotal;
        if (threadCpuStart == -1) return -1;
        final long threadCpuNow = getThreadCPUTime();
        return threadCpuNow == -1 ? -1 : threadCpuNow - threadCpuStart;
	}

	/**
	 * @return number of sub transactions
	 */
	public int getSubTransactionCount() {
		return subTransactionCount;
	}

	/**
	 * @param seriesId
	 *            Add a series to monitor using within-the-transaction wrapping.
	 */
	public void addCustomMetroSeries(String seriesId) {
		synchronized (customMetroSeries) {
			if (!customMetroSeries.contains(seriesId))
				customMetroSeries.add(seriesId);
		}
	}

	/**
	 * @return the list of custom series.
	 */
	public List<String> getMetroSeries() {
		return customMetroSeries;
	}

	public List<Context> getContexts() {
	    List<Context> clist = new LinkedList<Context>();

	    synchronized(contexts) {
	        clist.addAll(contexts.values());
	    }

	    return clist;
	}

	public Context getContext(String id) {
		synchronized (contexts) {
			return contexts.get(id);
		}
	}

	/**
	 * @param context
	 *            an instance of a context object to be saved to the txn
	 * @throws NullPointerException
	 *             if the context is null
	 */
	public void addContext(Context context) throws NullPointerException {
		if (context == null) {
            throw new NullPointerException("You must pass a non-null context.");
        }

		synchronized (contexts) {
			contexts.put(context.getId(), context);
		}
	}

	/**
	 * Remove a named context
	 *
	 * @param id the id of the context to remove
     * @throws IllegalArgumentException if {@code id} is {@code null}
	 */
	public void removeContext(String id) {
        if(id == null) {
            throw new IllegalArgumentException("id is null.");
        }

        synchronized (contexts) {
            contexts.remove(id);
        }
    }

	/**
	 * @return the throwable that was trapped during this transaction or null;
	 */
	public Throwable getTrappedThrowable() {
		return trappedThrowable;
	}

	/**
	 * @param throwable
	 *            Save off a Throwable for the transaction, unless it is already the trapped one.
	 */
	public void setTrappedThrowable(Throwable throwable) {
		// Setting the same throwable again is ignored, so the error event fires once per distinct
		// throwable. Setting null clears the throwable but leaves the error flag set.
		if (this.trappedThrowable != throwable) {
            setTrappedThrowable(throwable, null);
        }
	}

    /**
     * Save off a Throwable and context object for the transaction. A non-null throwable flags the transaction as
     * being in error.
     *
     * @param throwable
     * @param context The context we were running at the time.
     */
    public void setTrappedThrowable(Throwable throwable, Object context) {
        this.trappedThrowable = throwable;
        if( trappedThrowable != null ) {
            setFlaggedAsError( true );
        }

        // read the field once so a concurrent change cannot null it between check and use
        ITransit t = transit;
        if( t != null ) {
            t.fireTransactionErrorEvent( this, throwable, context );
        }
    }

	private boolean isFlaggedAsError() {
		return flaggedAsError;
	}

	public void setFlaggedAsError(boolean flaggedAsError) {
		this.flaggedAsError = flaggedAsError;
	}

	/**
	 * Callback invoked when a TX closes.
	 */
	public interface ITransactionCallback {
		void txnClose(BaseTransaction txn);
	}

	// Timing transient data
	public long nanoStart = System.nanoTime();

	public long nanoEnd = -1L;

	private UUID txDomain; // transaction domain

	private UUID txSession; // session within the domain

	protected long txId; // the transaction ID

	/** The transaction ID per flavor */
	protected long perFlavorTxId;

	/**
	* This list holds the child transactions.
	*/
	private LinkedList<BaseTransaction> children = new LinkedList<BaseTransaction>();

	/**
	* This list is for all transactions that are linked to this, although the link hasn't been formed directly this is
	* linked to this. A practical example is async requests - each request will be a standalone transaction, however this
	* allows them to be linked together.
	*/
	private List<BaseTransaction> linked = new LinkedList<BaseTransaction>();

	/**
	* determine if this transaction is the first of the linked transactions
	*/
	private boolean isLeadingLink = false;

	/**
	* if this transaction was linked then keep a reference to the leading link
	*/
	private BaseTransaction leadingLink;

	/**
	* Aggregated statistics of this transaction.
	*
	* @see #addAggregate
	*/
	private Map<String, Aggregate> aggregates = new HashMap<String, Aggregate>();

	/** This is the flavor of transaction: http, servlet, EJB, aspect, etc. */
	private String flavor;

	/**
	* This is an additional flavor attaching additional meaning to the transaction, such as a URI, SQL query or EJB
	* method call signature.
	*/
	private String subFlavor = null;

	/**
	* This is a convenience member for the complete flavor data
	*/
	private CompleteTransactionFlavor completeFlavor;

	/** The thread id this transaction started under. */
	private long threadId = -1L;

	/** The name of the thread we started under */
	private String threadName;

	/** transaction start time in UTC ms. */
	protected long dtsStart = System.currentTimeMillis();

	/** transaction end time in UTC ms. */
	protected long dtsEnd = -1;

	/** The full TX ID. */
	private String fullTxId;

	/** The status of this transaction. */
	private ETransactionStatus status = ETransactionStatus.NASCENT;

	/**
	 * Tree of context properties, nested by path.
	 * 
	 * @see #setProperty
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * This is a map for holding "internal" properties.
	 */
	private Map<String, Object> internalProperties = new HashMap<String, Object>();

	/**
	 * Cached result of {@link #toString()}.
	 */
	private String cachedToString = null;

	// Thread Cpu Times
	private long threadCpuStart = -1L;

	private long threadCpuEnd = -1L;

	private long threadCpuTotal = -1L;

	private static final ThreadMXBean tmxBean = ManagementFactory.getThreadMXBean();

	/**
	 * CPU timing needs both JVM support and the fr.txn.cpu.enabled system property, which defaults
	 * to true.
	 */
	private static final boolean cpuThreadSupported = tmxBean.isCurrentThreadCpuTimeSupported()
			&& Boolean.parseBoolean(System.getProperty("fr.txn.cpu.enabled", "true"));

    // Hashes

	private int subTransactionCount = -1;

	private int totalChildCount = 0;

	private Map<String, Integer> subTransactionFlavorCount = new HashMap<String, Integer>();

	private Map<String, Integer> totalSubTransactionFlavorCount = new HashMap<String, Integer>();

    // Dependent collections
	private List<String> customMetroSeries = new LinkedList<String>();

    private final Map<String, Context> contexts = new LinkedHashMap<String, Context>();

	// Transient attributes
	private Thread thread;

	private Throwable trappedThrowable = null;

	// Transit Configuration
	private ITxnConfiguration txnConfig;

	private MemorySnapshot heapGlobalStart;

	private MemorySnapshot heapGlobalEnd;

	private MemorySnapshot heapGlobalDelta;

	private ThreadMemorySnapshot allocatedBytesStart;

	private ThreadMemorySnapshot allocatedBytesEnd;

	private ThreadMemorySnapshot allocatedBytesDelta;

	private boolean inhibitExtendedMetrics = false;

	//database and API time and counts
	private long databaseTime = 0L;
	private long apiTime = 0L;
	private int databaseTxnCount = 0;
	private int apiTxnCount = 0;

	public void _updateDatabaseTime(long databaseTime) {
		this.databaseTime += databaseTime;
	}
	public void _updateDatabaseTxnCount(int databaseTxnCount) {
		this.databaseTxnCount += databaseTxnCount;
	}

	public void _updateApiTime(long apiTime) {
		this.apiTime += apiTime;
	}
	public void _updateApiTxnCount(int apiTxnCount) {
		this.apiTxnCount += apiTxnCount;
	}

	public long getDatabaseTime() {
		// Finished transactions report only the accumulated counter. An open database transaction
		// reports its own elapsed time minus API time, and other open transactions sum their
		// children recursively.
		if (this.getStatus().isFinished()) {
			return this.databaseTime;
		}
		if (this.isDatabaseTransaction()) {
			return this.getDuration() - apiTime;
		}
		long activeDatabaseTime = this.databaseTime;
		for (BaseTransaction txn : this.getDirectChildren()) {
			activeDatabaseTime += txn.getDatabaseTime();
		}
		return activeDatabaseTime;
	}

	public int getDatabaseTxnCount() {
		if (this.getStatus().isFinished()) {
			return this.databaseTxnCount;
		}
		// An open database transaction counts as exactly one, whatever its children hold.
		if (this.isDatabaseTransaction()) {
			return 1;
		}
		int activeDatabaseTxnCount = this.databaseTxnCount;
		for (BaseTransaction txn : this.getDirectChildren()) {
			activeDatabaseTxnCount += txn.getDatabaseTxnCount();
		}
		return activeDatabaseTxnCount;
	}

	public long getApiTime() {
		if (this.getStatus().isFinished()) {
			return this.apiTime;
		}
		// An open API transaction reports its whole elapsed duration as API time.
		if (this.isApiTransaction()) {
			return this.getDuration();
		}
		long activeApiTime = this.apiTime;
		for (BaseTransaction txn : this.getDirectChildren()) {
			activeApiTime += txn.getApiTime();
		}
		return activeApiTime;
	}

	public int getApiTxnCount() {
		if (this.getStatus().isFinished()) {
			return this.apiTxnCount;
		}
		if (this.isApiTransaction()) {
			return 1;
		}
		int activeApiTxnCount = this.apiTxnCount;
		for (BaseTransaction txn : this.getDirectChildren()) {
			activeApiTxnCount += txn.getApiTxnCount();
		}
		return activeApiTxnCount;
	}

	public boolean isApiTransaction() {
		// The match is exact and case-sensitive on the flavor, after setFlavour has replaced "/"
		// with ".".
		switch (this.getFlavor()) {
			case "CFHTTP":
			case "HttpClient":
			case "OkHttp":
			case "Micronaut":
			case "Vertx":
				return true;
			default:
				return false;
		}
	}

	public boolean isDatabaseTransaction() {
		switch (this.getFlavor()) {
			case "JDBCRequest":
			case "MongoDB":
			case "ReadOperation":
			case "QueryBatch":
			case "MongoDBConnection":
			case "MongoDBCommand":
			case "Redis":
			case "Elasticsearch":
			case "Cassandra":
				return true;
			default:
				return false;
		}
	}

	/**
	 * Whether this transaction is active; only active transactions update the deepest active transaction.
	 */
	private boolean isActive = true;

	/**
	 * This is a stack trace that can be recorded.
	 */
	protected StackTraceElement[] stackTrace = null;

	public void _setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean _isActive() {
		return isActive;
	}

	/** The traceID of this transaction. */
	private String traceID;

	/**
	 * The spanID of this transaction.
	 */
	private String spanID;

	/**
	 * The sampled state of this transaction.
	 */
	private ETransactionSampledState sampledState = ETransactionSampledState.UNSAMPLED;

	/**
	 * The tracked span associated with this transaction.
     */
	private Object trackedSpan;


	public void _setTraceID(String traceID) {
		this.traceID = traceID;
	}

	public String getTraceID() {
		return traceID;
	}

	public void _setSpanID(String spanID) {
		this.spanID = spanID;
	}

	public String getSpanID() {
		return spanID;
	}

	public void _setSampledState(ETransactionSampledState sampledState) {
		this.sampledState = sampledState;
	}

	public ETransactionSampledState getSampledState() {
		return sampledState;
	}

	private long getThreadCPUTime() {
		if (!cpuThreadSupported)
			return -1L;
		if (tmxBean == null)
			return -1L;
		if (!CpuTimeManager.canTrackTime(this))
			return -1L;

		// ThreadMXBean reports nanoseconds; dividing by 1,000,000 yields whole milliseconds, for
		// example 2,500,000 ns becomes 2 ms.
		return tmxBean.getThreadCpuTime(getThreadId()) / (1000 * 1000); // ns to ms
	}

	public void _setTrackedSpan(Object trackedSpan) {
		this.trackedSpan = trackedSpan;
	}

	public Object _getTrackedSpan() {
		return trackedSpan;
	}

	public int getTotalChildCount() {
		return totalChildCount;
	}

	/**
	 * Recursion on paths. Please see the JavaDoc for {@link #setProperty}
	 */
	final protected void _propSet(String path, Object object) throws PathException {
		// Leading slashes are stripped and the rest is split on "/". For example, "//a/b" becomes
		// [a, b]. An empty path yields [""], so the value is stored under the empty key.
		String pathElements[] = normalizeAndSplit(path);

		// Property reads and writes lock on this instance. getProperties returns the live map,
		// which has no such lock.
		synchronized (this) {

			Map<String, Object> currentMap = properties; // start at the root, as always

			for (int i = 0; i < pathElements.length; i++) {
				boolean isLastElement = (i == pathElements.length - 1);
				String element = pathElements[i];

				// Missing intermediate maps are created on the way down. A non-map intermediate
				// aborts with a PathException, and any maps already created stay in place.
				if (isLastElement) {
					currentMap.put(element, object);
					return;
				} else {
					Object val = currentMap.get(element);
					if (val == null) {
						Map<String, Object> newMap = new HashMap<String, Object>();
						currentMap.put(element, newMap);
						currentMap = newMap;
					} else if (val instanceof Map) {
						currentMap = (Map<String, Object>) val;
					} else {
						throw new PathException("Element " + element + " of path " + path + " was not a map, rather a "
								+ val.getClass().getName());
					}
				}
			}
			/* Never get here */
		} /* synchronized(this) */
	}

	final protected Object _propGet(String path) throws PathException {

		String pathElements[] = normalizeAndSplit(path);

		synchronized (this) {

			Map<String, Object> currentMap = properties; // start at the root, as always

			for (int i = 0; i < pathElements.length; i++) {
				boolean isLastElement = (i == pathElements.length - 1);
				String element = pathElements[i];

				if (isLastElement) {
					return currentMap.get(element);
				} else {
					Object val = currentMap.get(element);
					if (val instanceof Map) {
						currentMap = (Map<String, Object>) val;
					} else if (val == null) {
						return null;
					} else {
						throw new PathException("Element " + element + " of path " + path + " was not a map, rather a "
								+ val.getClass().getName());
					}
				}
			}
			return null;

		} /* synchronized(this) */

	}

	private String _toString() {
		// The string is cached on first use and dropped when the status or ids change.
		if (cachedToString == null) {
			cachedToString = String.format("{%s:%s:%d:%d/%s Status: %s}", this.getTransactionDomainId(),
					this.getSessionId(), this.getTransactionId(), this.getPerFlavorTransactionId(),
					this.getTransactionFlavor(), this.getStatus().toString());
		}
		return cachedToString;
	}

	/**
	 * create a normalized path array - there are some things we don't want to see...
	 */
	final protected static String[] normalizeAndSplit(String path) {
		/* trim leading slash */
		while (path.startsWith("/")) {
			// Only leading slashes are trimmed. Trailing empty segments are dropped by
			// String.split, so "a/b/" reads the same as "a/b".
			path = path.substring(1);
		}
		return path.split("/");
	}

	protected void _startTransaction() throws GateException {
		_startTransaction(false);
	}

	private boolean invariantsSet = false;

	/**
	 * Similar to _startTransaction, however this sets the thread, configuration and heap snapshot for the transaction
	 * prior to actually running the gates in the {@link #_startTransaction(boolean)} method.
	 */
	protected void _setInvariants() {
		// Thread identity is captured only on the first call. Later calls still refresh the
		// transit, the configuration and the start heap snapshot.
		if (!invariantsSet) {
			this.threadName = Thread.currentThread().getName();
			this.threadId = Thread.currentThread().getId();
			this.thread = Thread.currentThread();
		}

		// When no transit is reachable, a default configuration is used so getTransitConfiguration
		// never returns null after this call.
		if (!transitIsAvailable()) {
			this.transit = AgentImplementationHook.getTransit();
			if(!transitIsAvailable()) {
				this.txnConfig = new DefaultTxnConfigurationImpl();
			}
			else {
				this.txnConfig = transit.getConfiguration();
			}
		}
		else {
			this.txnConfig = transit.getConfiguration();
		}
		heapGlobalStart = MemorySnapshotFactory.createMemorySnapshot(this);

		invariantsSet = true;
	}

	/**
	 * Order matters here. The transit is resolved and names are set before the gates run, and
	 * timing starts only after txnOpen and the gate chain, so time spent in the gates is not
	 * counted in the duration.
	 */
	protected void _startTransaction(boolean bypassGate) throws GateException {

		if (!transitIsAvailable()) {
			this.transit = AgentImplementationHook.getTransit();
		}

		if (transitIsAvailable()) {
			setApplicationName(this.transit.getApplicationNamingService().getDefaultApplicationName());
			setTransactionName(this.transit.getTransactionNamingService().getDefaultTransactionName(this));
		}

		if (transitIsAvailable()) {
			// Without a bypass, a GateException from runGateChain leaves the status NASCENT and
			// stops the start. Timings, the open event and the deepest-active update are then
			// skipped.
			if (!bypassGate) {
				transit.txnOpen(this, ETransactionStatus.NASCENT);
				transit.runGateChain(this);
				_setStatus(ETransactionStatus.OPEN);
			} else {
				// On the bypass path the status is not moved to OPEN here.
				transit.txnOpen(this);
			}

			this.dtsStart = System.currentTimeMillis();
			this.nanoStart = System.nanoTime();
			this.threadCpuStart = getThreadCPUTime();

			transit.fireTransactionOpenedEvent(this);
		} /* End of transitIsAvailable */
		else {
			this.dtsStart = System.currentTimeMillis();
			this.nanoStart = System.nanoTime();
			this.threadCpuStart = getThreadCPUTime();
		}

		allocatedBytesStart = ThreadMemorySnapshotFactory.createThreadMemorySnapshot(this, Thread.currentThread());

		if(!hasStackTrace()) {
			if(requiresStackTrace()) {
				recordStackTrace();
			}
		}

		// update the tx stack
		if (_isActive()) {
			if (isMasterTransaction()) {
				_setDeepestActiveTransaction(this);
			} else {
				getMasterTransaction()._setDeepestActiveTransaction(this);
			}
		}
	}

	private boolean closed = false;

	/**
	 * Close runs at most once: the closed flag is tested and set under the instance lock, so a
	 * second or concurrent close returns at once and listeners, callbacks and the cascade never
	 * fire twice.
	 */
	protected void _closeTransaction(ETransactionStatus status) {
        synchronized (this) {
			// The flag is set before any close work, so a callback or listener that calls close
			// again on this transaction returns here without recursing.
			if (closed)
				return;
			closed = true;
		}

		ApplicationName.trackName(getApplicationName().getName());

		// The status is set before the timings are captured and before the callbacks run, so
		// callbacks and the transit already see the final status.
		_setStatus(status);

		// A synthetic transaction keeps its existing end times, CPU totals and heap snapshots.
		// Only a natural close stamps them.
		if(!this.isSynthetic()) {
			// Only change the overall tx timings if this transaction is not synthetic
			_closeNaturalTransaction();
		}

        // service observers
		for (ITransactionCallback callback : callbacks) {
			callback.txnClose(this);
		}

        // freeze context
        synchronized(contexts) {
            for ( Context context : contexts.values() ) {
                context.freeze();
            }
        }

        // Clean up current Transaction
        thread = null;

		if(transit != null) {
			transit.txnClose(this);
		}

		// Children are iterated over a snapshot because a closing child may be jettisoned from
		// this list, which would otherwise break the iteration.
		List<BaseTransaction> childCopy = new ArrayList(children);

        // Cascade close in-context active child transactions
        for ( BaseTransaction txn : childCopy ) {
            // Only active children are force-closed unless the fr.txn.alwayscascadeclose system
            // property is true. Inactive children are left open for their own close.
            if(txn != null && (txn._isActive() || ALWAYS_CASCADE_CLOSE))
                txn.close(ETransactionStatus.CASCADE_FORCED_FINISHED);
        }

        // this must be last
        if (isMasterTransaction()) {
            _setDeepestActiveTransaction(null);
        } else {
            if (getMasterTransaction() != null) {
                getMasterTransaction()._setDeepestActiveTransaction(getParent());
            }
        }

        fireClosedEvent();

		if(this.transit != null) {
			transit.processTxnPostClosedEvent(this);
		}
    }

	private void _closeNaturalTransaction() {
		this.dtsEnd = System.currentTimeMillis();
		this.nanoEnd = System.nanoTime();
		this.threadCpuEnd = getThreadCPUTime();
		// CPU time is only derived when the end reading is available. The total is clamped to the
		// range 0 to the wall duration; for example, start 40 ms, end 95 ms and duration 30 ms
		// gives a total of 30 ms, not 55 ms.
		if (this.threadCpuEnd > -1) {
			this.threadCpuTotal = this.threadCpuEnd - this.threadCpuStart;
			this.threadCpuTotal = this.threadCpuTotal < 0 ? 0 : this.threadCpuTotal;
			this.threadCpuTotal = this.threadCpuTotal > this.getDuration() ? this.getDuration() : this.threadCpuTotal;
		}

		heapGlobalEnd = MemorySnapshotFactory.createMemorySnapshot(this);
		// heapGlobalStart may be null after _clearForMaterialized. The delta is then taken against
		// null, with whatever behaviour MemorySnapshot gives that case.
		heapGlobalDelta = heapGlobalEnd.delta(heapGlobalStart);

		// The thread allocation delta is only computed when a start snapshot exists. The end
		// snapshot is taken on the closing thread, which may differ from the starting thread.
		if (allocatedBytesStart != null) {
			allocatedBytesEnd = ThreadMemorySnapshotFactory.createThreadMemorySnapshot(this, Thread.currentThread());
			allocatedBytesDelta = allocatedBytesEnd.delta(allocatedBytesStart);
		}

		if(!hasStackTrace()) {
			if(requiresStackTrace()) {
				recordStackTrace();
			}
		}

	}

	/**
	 * @return <code>true</code> if the transit ivar is non-null
	 */

	public final boolean transitIsAvailable() {
		return (transit != null);
	}

	/**
	 * The total child counts only grow. Decrements affect the live counts, but
	 * _getSubTransactionFlavourCount still reads the total.
	 */
	public final synchronized void _incrementSubTransactionCount(String flavor) {
		subTransactionCount++;
        totalChildCount++;
		Integer count = subTransactionFlavorCount.get(flavor);
		if (count == null) {
			subTransactionFlavorCount.put(flavor, 1);
		} else {
			subTransactionFlavorCount.put(flavor, count + 1);
		}
		
		count = totalSubTransactionFlavorCount.get(flavor);
		if (count == null) {
			totalSubTransactionFlavorCount.put(flavor, 1);
		} else {
			totalSubTransactionFlavorCount.put(flavor, count + 1);
		}
	}

	public int _getSubTransactionFlavourCount(String flavor) {
		Integer count = totalSubTransactionFlavorCount.get(flavor);
		if (count == null)
			return 0;
		return count;
	}

	public final synchronized void _decrementSubTransactionCount(String flavor) {
		// The count never goes below 0, and a missing flavor entry is created as 0 rather than -1.
		subTransactionCount = subTransactionCount > 0 ? subTransactionCount - 1 : 0;
		Integer count = subTransactionFlavorCount.get(flavor);
		if (count == null) {
			subTransactionFlavorCount.put(flavor, 0);
		} else if (count > 0) {
			subTransactionFlavorCount.put(flavor, count - 1);
		}
	}

	public final synchronized int _countDeepChildren(String flavor) {
		if (flavor == null) {
			return subTransactionCount;
		} else {
			Integer count = subTransactionFlavorCount.get(flavor);
			return count == null ? 0 : count;
		}
	}

	// Delegates

	public final void _setMasterTransaction(BaseTransaction transaction) {
		this.masterTransaction = transaction;
	}

	public final BaseTransaction _getMasterTransaction() {
		return masterTransaction;
	}

	public final BaseTransaction getMasterTransaction() {
		return _getMasterTransaction();
	}

	public final void setLeadingLink(BaseTransaction transaction) {
		this.leadingLink = transaction;
	}

	public final BaseTransaction getLeadingLink() {
		return leadingLink;
	}

	/**
	 * Sets the parent transaction of this tx
	 * 
	 * @param transaction
	 *            The parent transaction
	 */
	public final void _setParentTransaction(BaseTransaction transaction) {
		this.parentTransaction = transaction;
	}

	/**
	 * The deepest active transaction lives only on the master. Calling this on a child throws, so
	 * callers route through getMasterTransaction.
	 */
	private void _setDeepestActiveTransaction(BaseTransaction transaction) {
		if (!isMasterTransaction()) {
			throw new RuntimeException("deepestActiveTransaction is only maintained on the master transaction");
		}
		this.deepestActiveTransaction = transaction;
	}

	// do NOT use in app code

	private BaseTransaction _getDeepestActiveTransaction() {
		if (!isMasterTransaction()) {
			throw new RuntimeException("deepestActiveTransaction is only maintained on the master transaction");
		}
		return this.deepestActiveTransaction;
	}

	public final void _addChildTransaction(BaseTransaction transaction) {
        synchronized (children) {
			if (this._getInhibitExtendedMetrics()) {
				transaction._inhibitExtendedMetrics();
			}
			this.children.add(transaction);
        }
	}

	/**
	 * Add link using an id
	 * 
	 * @param id
	 *            The id of the transaction to be linked to
	 */
	public final void _addLink(long id) {
		ITransit transit = getTransit();
		if (transit == null) {
			return;
		}
		BaseTransaction transaction = transit.getTransaction(id);
		if (transaction == null) {
			return;
		}
		this._addLink(transaction);
	}

	/**
	 * Add link using a transaction object
	 * 
	 * @param transaction
	 *            The transaction to be linked to
	 */
	public final void _addLink(BaseTransaction transaction) {
		// This becomes the leading link when it started before the linked transaction. The flag is
		// never cleared once set.
		if (!isLeadingLink && this.getNanoStartTime() < transaction.getNanoStartTime()) {
			isLeadingLink = true;
		}

		synchronized (linked) {
			if (this.isLeadingLink()) {
				transaction.setLeadingLink(this);
			}

			this.linked.add(transaction);
		}

		ApplicationName linkedAppName = transaction.getApplicationName();
		// A linked transaction with only a default application name inherits this one's name.
		if (linkedAppName.source == ApplicationName.Source.DEFAULT) {
			ApplicationName appName = this.getApplicationName();
			transaction.setApplicationName(appName);
		}
	}

	/**
	 * Detach all the children, the master and the parent transaction
	 */

	public final void _clearTransactionReferences() {
		synchronized (children) {
			this.children.clear();
		}
		this.masterTransaction = null;
		this.parentTransaction = null;
	}

	/**
	 * Sets the ids related to this transaction
	 * 
	 * @param domain
	 *            Domain of the transaction set
	 * @param session
	 *            The session id of the transaction
	 * @param id
	 *            The actual id of the transaction
	 * @param pfid
	 *            The flavor id
	 */
	public final void _setTransactionIdentification(UUID domain, UUID session, long id, long pfid) {

		this.txDomain = domain;
		this.txSession = session;
		this.txId = id;
		this.perFlavorTxId = pfid;
		this.fullTxId = txDomain + "/" + txSession + "/" + id;
		this.cachedToString = null;
	}

	/**
	 * Jetisons the child and decrements the sub transaction count
	 * 
	 * @param child
	 *            The child to be removed
	 */
	public final void _jettisonChild(BaseTransaction child) {
		// The common case removes the most recent child cheaply from the tail. An empty list makes
		// getLast throw NoSuchElementException.
		synchronized (children) {
			BaseTransaction baseTransaction = children.getLast();
			if (baseTransaction == child) {
				children.removeLast();
			} else {
				children.remove(child);
			}

			// A jettisoned child is uncounted on the master, which must be set for non-master
			// parents.
			BaseTransaction master = this.isMasterTransaction() ? this : this.masterTransaction;
			master._decrementSubTransactionCount(child.getFlavor());
		}
	}

	/**
	 * Jetisons the link
	 * 
	 * @param link
	 *            The link to be removed
	 */
	public final void jettisonLink(BaseTransaction link) {
		synchronized (linked) {
			// This cast relies on linked always being a LinkedList, as it is initialised.
			LinkedList<BaseTransaction> list = (LinkedList<BaseTransaction>) linked;
			BaseTransaction baseTransaction = list.getLast();
			if (baseTransaction == link) {
				list.removeLast();
			} else {
				list.remove(link);
			}
		}
	}

	/**
	 * @param flavor
	 * @return count for immediate children of this flavor
	 */
	public final int _countImmediateChildren(String flavor) {
		synchronized (children) {
			if (flavor == null)
				return children.size();
			int i = 0;
			for (BaseTransaction txn : children) {
				if (txn.getFlavor().equals(flavor))
                    i++;
             }
			return i;
		}
	}

	/**
	 * Check that this transaction can be stored on it's parent
	 */
	public final void _checkIsStorableOnParent() {
		if (transit == null) {
			return;
		}

		// A child is kept only while the master stays under the transit's per-master limit and the
		// flavor's storage strategy accepts it. Otherwise the parent drops it.
		if (this._getMasterTransaction().getSubTransactionCount() < getTransit().getPerMasterTxnLimit()) {
			IStorageStrategy storageStrategy = getStorageStrategy(false);
			if (!storageStrategy.shouldStore(this, false)) {
                getParent()._jettisonChild(this);
			}
		} else {
			getParent()._jettisonChild(this);
		}
	}

	/**
	 * check that the link can be stored on the lead transaction
	 */
	public final void checkLinkIsStorableOnLeadingLink() {
		if (transit == null) {
			return;
		}

		// Links follow the same rule, counted against the leading link's current link list.
		if (getLeadingLink().getDirectLinks().size() < getTransit().getPerMasterTxnLimit()) {
			IStorageStrategy storageStrategy = getStorageStrategy(true);
			if (!storageStrategy.shouldStore(this, true)) {
                getLeadingLink().jettisonLink(this);
			}
		} else {
			getLeadingLink().jettisonLink(this);
		}
	}

	private IStorageStrategy getStorageStrategy(boolean linkTransaction) {
		BaseTransaction superTransaction = linkTransaction ? getLeadingLink() : _getMasterTransaction();

		// The chosen strategy id is cached on the master or leading link per flavor, so all
		// siblings of one flavor use the same strategy.
		String stratId = (String) superTransaction.getInternalProperty("/storage/strategy/" + this.getFlavor());

		IStorageStrategy storageStrategy;
		if (stratId == null) {
			storageStrategy = transit.getStorageStrategyForFlavour(flavor);
			superTransaction.setInternalProperty("/storage/strategy/" + this.getFlavor(), storageStrategy.getId());
		} else {
			storageStrategy = transit.getStorageStrategyFromId(stratId);
		}

		return storageStrategy;
	}

	// Transaction lifecyle

	private final Collection<ITransactionLifecycleListener> ourLifeCycleListeners = new CopyOnWriteArrayList<ITransactionLifecycleListener>();

	/**
	 * the application name associated with this transaction; kept on the master transaction.
	 */
	private ApplicationName applicationName = new ApplicationName();

	/**
	 * the name of the transaction; kept on the master transaction.
	 */
	private TransactionName transactionName = new TransactionName();

	/**
	 * add a listener for the transaction lifecycle events.
	 * 
	 * @param listener
	 *            The listener to be added
	 */
	public void addLifecycleListener(ITransactionLifecycleListener listener) {
		ourLifeCycleListeners.add(listener);
	}

	/**
	 * remove a listener for the transaction lifecycle events
	 * 
	 * @param listener
	 *            The listener to be removed
	 */
	public void removeLifecycleListener(ITransactionLifecycleListener listener) {
		ourLifeCycleListeners.remove(listener);
	}

	/**
	 * Sets the status of the transaction.
	 * 
	 * @param status
	 *            Sets the statue of the transaction
	 */
	public final void _setStatus(ETransactionStatus status) {
		// The listener set is copy-on-write, so a listener may remove itself while the loop runs.
		// A throwing listener is logged and skipped, and the change still happens.
		Iterator<ITransactionLifecycleListener> iterator = ourLifeCycleListeners.iterator();
		while (iterator.hasNext()) {
			ITransactionLifecycleListener listener = iterator.next();

			try {
				boolean remove = listener.lifecycleStateWillChange(this, this.status, status);
				if (remove) {
					ourLifeCycleListeners.remove(listener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this._notifyWhiteboardParticipants(status);

		// The new status is stored only after all listeners have been notified.
		this.status = status;
		this.cachedToString = null;
	}

	private void _notifyWhiteboardParticipants(ETransactionStatus status) {
		if (this.transit == null) {
			transit = AgentImplementationHook.getTransit();
		}

		if(this.transit == null) {
			return;
		}

		Collection<ITransactionLifecycleListener> whiteboardListeners = transit._getTransactionLifecycleWhiteboardListeners();

		Iterator<ITransactionLifecycleListener> iterator = whiteboardListeners.iterator();
		while (iterator.hasNext()) {
			ITransactionLifecycleListener listener = iterator.next();

			try {
				// Listeners are notified before the status field changes, so this.status is still
				// the old status.
				boolean remove = listener.lifecycleStateWillChange(this, this.status, status);
				if (remove) {
					// A removal request from a whiteboard listener is applied to the transit's
					// collection, which the listener was registered in.
					whiteboardListeners.remove(listener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the start and end time of the transaction.
	 * 
	 * @param start
	 *            The start time to be set
	 * @param finish
	 *            The finish time of the txn
	 */
	public final void _setTiming(long start, long finish) {
		this.dtsStart = start;
		this.dtsEnd = finish;
	}

	/**
	 * set the end time
	 * 
	 * @param finish
	 *            The finish time of the txn
	 */
	public final void _setEndTiming(long finish) {
		this.dtsEnd = finish;
	}

	/**
	 * Sets the start and end nanotime of the transaction.
	 * 
	 * @param start
	 *            The nanotime to be set
	 * @param end
	 *            The finish nanotime of the txn
	 */
	public final void _setTimingNano(long start, long end) {
		this.nanoStart = start;
		this.nanoEnd = end;
	}

	/**
	 * give a txn the end nanotime
	 * 
	 * @param end
	 *            the end nanotime
	 */
	public final void _setEndTimingNano(long end) {
		this.nanoEnd = end;
	}

	/**
	 * Clean up a Tx in preparation for materialization - here we reset the cpu, heap and nano timing ivars and take
	 * the thread information from the parent
	 */
	public final void _clearForMaterialized() {
		threadCpuEnd = -1L;
		threadCpuStart = -1L;
		threadCpuTotal = -1L;

		heapGlobalStart = null;
		heapGlobalEnd = null;
		heapGlobalDelta = null;

		// Nano timings are set to 0, not -1. getDurationNanos then reports 0 unless a start was
		// set by _setTimingNano.
		this.nanoStart = 0;
		this.nanoEnd = 0;

		// Thread identity is copied from the parent so a materialized transaction reports the
		// parent's thread.
		BaseTransaction parent = getParent();

		if (parent != null) {
			threadName = parent.getThreadName();
			threadId = parent.getThreadId();
		}
	}

	final public void _addToTransitHistory() {
		if (this.transit == null) {
			transit = AgentImplementationHook.getTransit();
		}

		if(this.transit == null) {
			return;
		}

		transit.addToHistory(this);
	}

	public final void _removeFromHistory() {
		if (this.transit == null) {
			transit = AgentImplementationHook.getTransit();
		}

		if(this.transit == null) {
			return;
		}

		transit.removeFromHistory(this);
	}

	/**
	 * @return <code>false</code> unless overriden
	 */
	public boolean kill() {
		return false;
	}

	/**
	 * @param string
	 */
	public void setDescription(String string) {
		try {
			setProperty("description", string);
		} catch (PathException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return a standard descripion by looking at the description property in the transaction context
	 */
	public String getDescription() {
		try {
			return (String) getProperty("description");
		} catch (PathException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Inhibits extended metrics for this transaction and its unfinished children
	 */
	public void _inhibitExtendedMetrics() {
		this.inhibitExtendedMetrics = true;

        // Inhibition cascades only to unfinished children. New children inherit it in
        // _addChildTransaction.
        synchronized (children) {
			for (BaseTransaction child : children) {
				if (!child.isFinished())
					child._inhibitExtendedMetrics();
			}
		}
	}

	/**
	 * @return <code>true</code> when detailed metric capture is not required for the transaction or one of it's
	 *         children and <code>false</code> when detailed metrics do need to be captured - heap, thread memory,
	 *         stacktraces, gc information etc
	 */
	public boolean _getInhibitExtendedMetrics() {
		return this.inhibitExtendedMetrics;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BaseTransaction)) {
			return false;
		}
		BaseTransaction txn = (BaseTransaction) obj;
		// Equality uses the transaction id; a transaction whose id is unset (0) equals only itself.
		return txn == this || (txn.getTransactionId() == this.getTransactionId() && this.getTransactionId() != 0);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(getTransactionId());
	}

	/**
	 * This will not always be set.
	 * 
	 * @return The transit represented
	 */
	public ITransit getTransit() {
		return transit;
	}

	/**
	 * Record the stack trace (i.e. "freeze" it)
	 */
	public void recordStackTrace() {
		recordStackTrace(getStackTraceFilters());
	}

	/**
	 * Record the stack trace (i.e. "freeze" it), but paring it down <i>at time of recording</i> so that unwanted
	 * classes don't get recorded!
	 * 
	 * @param patterns
	 *            Comma-separated list of frame patterns to keep
	 */
	public void recordStackTrace(String patterns) {
		if (patterns != null) {
			recordStackTrace(new Vector<String>(Arrays.asList(patterns.split(","))));
		} else {
			recordStackTrace((Vector<String>) null);
		}
	}

	/**
	 * Record the stack trace (i.e. "freeze" it), using a list of strings to define the frames to keep.
	 * 
	 * @param patterns
	 *            List of strings that are patterns of stack frame elements to keep
	 */
	public void recordStackTrace(List<String> patterns) {
		// The recorded trace includes this method and its callers within this class at the top,
		// unless the patterns filter them out.
		this.stackTrace = filterStackTrace(new Throwable().getStackTrace(), patterns);
	}

	/**
	 * @return true if this transaction duration has reached the stack trace recording threshold.
	 */
	public boolean requiresStackTrace() {
		// With the default threshold of Long.MAX_VALUE, no stack trace is recorded automatically.
		return getDuration() >= getStackTraceRecordingThreshold();
	}

	/**
	 * @return Get transaction duration which can trip a stack trace generation event during close. By default this
	 *         is {@link Long#MAX_VALUE}, which effectively makes it so we cannot auto-trace.
	 */
	public long getStackTraceRecordingThreshold() {
		return stackTraceRecordingThreshold;
	}


	/**
	 * Set a threshold above which (inclusive) we generate a stack trace automatically.
	 * 
	 * @param stackTraceRecordingThreshold
	 */
	public void setStackTraceRecordingThreshold(long stackTraceRecordingThreshold) {
		this.stackTraceRecordingThreshold = stackTraceRecordingThreshold;
	}

	/**
	 * Set the stack trace externally (e.g. during materialization)
	 * 
	 * @param stackTrace
	 */
	public void setStackTrace(StackTraceElement[] stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * @return The stack trace recorded, or <code>null</code> if nothing was recorded
	 */
	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	/**
	 * @return true if this transaction has a stack trace
	 */
	public boolean hasStackTrace() {
		return stackTrace != null;
	}

	/**
	 * @return stack trace filtered for a vector. This can be useful to tailor what frames you want to display.
	 */
	public StackTraceElement[] getStackTrace(Vector<String> patterns) {
		return filterStackTrace(this.stackTrace, patterns);
	}

	public static StackTraceElement[] filterStackTrace(StackTraceElement[] originalStackTrace, List<String> patterns) {
		Vector<StackTraceElement> stackFrames = new Vector<StackTraceElement>();

		try {
			if (originalStackTrace == null) {
                return null; }
			// No patterns keeps the whole trace. A failure while filtering returns the frames
			// matched so far.
			if (patterns == null || patterns.size() == 0) {
                return originalStackTrace; }

			for (StackTraceElement line : originalStackTrace) {
				String stackline = line.toString();
				for (String pattern : patterns) {
					// Matching is a plain substring match against StackTraceElement.toString.
					if (stackline.indexOf(pattern) > -1) {
						stackFrames.add(line);
						break;
					}
				}
			}
		} catch (Throwable t) {
		}

		return stackFrames.toArray(new StackTraceElement[0]);
	}

	/**
	 * Override for some default behaviour about recording the stack trace - otherwise just use
	 * {@link #recordStackTrace(List)}
	 * 
	 * @return patterns of stack frames to keep. These should <emph>only</emph> be expressed in the form
	 *         {@link StackTraceElement#toString()} would output (e.g. classname and method name)
	 */
	public List<String> getStackTraceFilters() {
		return null;
	}

	/**
	 * @return <code>true</code> if this transaction is synthetic. The timings of a synthetic transaction are not
	 *         updated when it closes.
	 * 
	 * @see #setSynthetic(boolean)
	 */
	public boolean isSynthetic() {
		return synthetic;
	}

	/**
	 * Set the internal transaction synthetic status. It is not set by default.
	 */
	public void setSynthetic(boolean synthetic) {
		this.synthetic = synthetic;
	}

    public void setApplicationName(ApplicationName appName) {
        // The application and transaction names are stored on the master. A child with no master
        // set throws a NullPointerException here.
        if (this.isMasterTransaction()) {
            this.applicationName = appName;
        } else {
            this.getMasterTransaction().setApplicationName(appName);
        }
    }

    public ApplicationName getApplicationName() {
        if (this.isMasterTransaction()) {
            return this.applicationName;
        } else {
            return this.getMasterTransaction().getApplicationName();
        }
    }

    public void setTransactionName(TransactionName name) {
        if (this.isMasterTransaction()) {
            this.transactionName = name;
        } else {
            this.getMasterTransaction().setTransactionName(name);
        }
    }

    public TransactionName getTransactionName() {
        if (this.isMasterTransaction()) {
            return this.transactionName;
        } else {
            return this.getMasterTransaction().getTransactionName();
        }
    }

	///////// Transaction Error handling stuff //////////////

	private String errorString = null;
	private Throwable errorThrowable = null;

	public boolean isInError() {
        return isFlaggedAsError();
    }

	public int getErrorQuantity() {
		if (isInError()) return 1; else return 0;
	}

	/**
	 * @return the transit configuration that the transaction is running under
	 */
	public ITxnConfiguration getTransitConfiguration() {
		return txnConfig;
	}

	public boolean isSampled() {
		return sampledState != ETransactionSampledState.UNSAMPLED;
	}
}
