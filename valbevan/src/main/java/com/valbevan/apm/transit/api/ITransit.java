package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Central registry and hub for transaction events. Updates global state
 * for the entire system.
 *
 */
public interface ITransit
{
	/**
	 * Characters matching INVALID_CHARACTER are meant to be replaced by REPLACE_CHARACTER, because
	 * slash is the separator in the tracker paths.
	 */
	String REPLACE_CHARACTER = ".";
	String INVALID_CHARACTER = "/";

	/**
	 * The query flags are distinct powers of two so they can be combined with bitwise OR in the
	 * short filter argument, for example QUERY_ACTIVE | QUERY_ERROR gives 17. A short holds bits
	 * up to 16384.
	 */
	short QUERY_ACTIVE = 1;
	short QUERY_HISTORICAL = 2;
	short QUERY_MASTER = 4;
	short QUERY_SUB = 8;

	short QUERY_ERROR = 16;
	short QUERY_EVENT_SNAPSHOT = 32;
	short QUERY_LONGEST = 64;
	short QUERY_SLOW = 128;
	short QUERY_MEMORY = 256;

	public UUID getDomainId();
	public UUID getSessionId();

	/**
	 * Get the current master transaction of the given thread or null if none.
	 *
	 * @return Current active master transaction in the thread.
	 */
	BaseTransaction getActiveMasterTransaction(Thread currentThread);
	/**
	 * This is the form without an explicit thread, taking the current thread's master transaction.
	 */
	BaseTransaction getActiveMasterTransaction();
	BaseTransaction getActiveTransaction();

	public int getCurrentActiveMasterCount();

	public BaseTransaction getTransaction(long correlationId);

	public List<BaseTransaction> query(String priority, short filter);

	public List<BaseTransaction> query(String priority, short filter, Comparator<BaseTransaction> sortComparator, IVisitorCustomizer filterCustomizer);

	/**
	 * Get the set of active persistence flavors.
	 *
	 * @param filter A filter to constrain the active query
	 * @return The active master flavors.
	 */
	public Set<String> getFlavors(short filter);

	/**
	 * Find sub-flavors
	 *
	 * @param filter A filter to constrain the active query
	 * @param flavorLike A pattern to match flavors.
	 * @return A list of sub flavors for this or their parent(s)
	 */
	public Set<String> getSubFlavors(short filter, String flavorLike);

	/**
	 * Set the number of master transactions retained per flavor. This limit only applies to master transactions.
	 */

	public void setPerMasterTransactionLimit(int limit);
	/**
	 * This is a per-flavour override of the general master limit, read back through
	 * getPerMasterTxnFlavorLimit.
	 */
	public void setPerMasterTransactionLimit(String flavour, int limit);


	public List<BaseTransaction> locateByProperty(final String match, final Object valueMatch, final short filter);

	/**
	 * This is the string-filter form. A malformed propertyFilter throws
	 * TransitFilterSyntaxException rather than returning an empty list.
	 */
	public List<BaseTransaction> locateByProperty(String propertyFilter, final short filter) throws TransitFilterSyntaxException;

	/**
	 * Record a transaction as active. This is called when people create a nested transaction
	 * so that all nested operations know what the current active context is.
	 */
	public void txnOpen(BaseTransaction txn);

	/**
	 * Register a transaction with a certain status. Useful for management of concurrency as parallel transactions
	 * get registered but have no bearing on thread locals.
	 */
	public void txnOpen(BaseTransaction txn, ETransactionStatus status);


	/**
	 * Start a new BaseTransaction of the specified type.
	 */
	public BaseTransaction buildTransaction(String name, String flavor, boolean requiresOwnTxn);
	/**
	 * The sampled argument is passed at build time, so the sampling decision is fixed when the
	 * transaction is created.
	 */
	public TracingTransaction buildTracingTransaction(String name, String flavor, boolean requiresOwnTxn, boolean sampled);

	/**
	 * Transaction has closed.
	 */
	public void txnClose(BaseTransaction txn);


	/**
	 * Manual removal of transaction from history
	 */
	void removeFromHistory(BaseTransaction txn);


	/**
	 * Manual addition of transaction into history
	 */
	void addToHistory(BaseTransaction txn);


	/**
	 * Obtain the whole world/system lifecycle whiteboard listeners.
	 */
	Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners();

	/**
	 * This pairs with ITransactionClosedListener, whose priority() determines ordering among these
	 * listeners.
	 */
	List<ITransactionClosedListener> getClosedListeners();

	void fireTransactionErrorEvent(BaseTransaction txn, Throwable throwable, Object message);

	/**
	 * Attach an async child transaction to a parent.
	 */
	void txnAddChild(long parentTxnIdentifier, BaseTransaction txnChild);

	/**
	 * The number of master transactions allowed per inherent flavor.
	 */
	public int getPerMasterTxnLimit();


	/**
	 * The number of sub/master transactions allowed per specific flavor.
	 */
	public int getPerMasterTxnFlavorLimit(String flavour);


	/**
	 * Get the flavor slow threshold
	 */
	public int getPerFlavorSlowThreshold(String flavour);


	/**
	 * The transaction retriever defined by the master transaction
	 */
	public ITransactionRenderer getRenderer(BaseTransaction txn);

	/**
	 * Return the appropriate renderer for this flavour.
	 */
	public ITransactionRenderer getRenderer(String flavour);

	/**
	 * This overload picks a renderer by Context rather than by transaction or flavour, and returns
	 * an IContextRenderer instead.
	 */
	public IContextRenderer getRenderer(Context context);


	/**
	 * Handle interception of inbound streams.
	 */
	public InputStream getInterposedInputStream(InputStream inputStream, String type);

	/**
	 * The type argument selects which interception applies to the stream, mirroring the
	 * input-stream method.
	 */
	public OutputStream getInterposedOutputStream(OutputStream outputStream, String type);


	public ISystemLoad getSystemLoad();


	/**
	 * activeQuery takes the same QUERY_ bit flags as query().
	 */
	public ISystemLoad getSystemLoad(String flavour, short activeQuery);


	/**
	 * The gate chain can reject a transaction or time out. Both surface as checked exceptions that
	 * callers must handle.
	 */
	public void runGateChain(BaseTransaction txn) throws GateRejectionException, GateTimeoutException;

	/**
	 *
	 * Get the storage strategy used by the supplied flavour. In some cases the flavour will be in the box of the parent, in this case,
	 * the parent storage strategy should be returned.
	 */
	public IStorageStrategy getStorageStrategyForFlavour(final String flavour);

	public IStorageStrategy getStorageStrategyFromId(String id);

	public IApplicationNamingService getApplicationNamingService();

	public ITransactionNamingService getTransactionNamingService();


	/**
	 * Async transactions are stored under a caller-chosen key, and getAsyncTransaction must be
	 * given the same key to find them.
	 */
	public void addAsyncTransaction(Object aKey, BaseTransaction baseTransaction);

	public BaseTransaction getAsyncTransaction(Object aKey);

	ITxnConfiguration getConfiguration();

	/**
	 * This is the post-close step, separate from txnClose.
	 */
	void processTxnPostClosedEvent(BaseTransaction txn);

	public void fireTransactionOpenedEvent(BaseTransaction txn);
}
