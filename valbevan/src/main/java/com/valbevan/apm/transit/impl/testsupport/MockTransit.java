package com.valbevan.apm.transit.impl.testsupport;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.DefaultTxnConfigurationImpl;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * In-memory ITransit, the agent's running transit: one master transaction per thread, a unique id
 * for each opened transaction (found by id while open or in the history list), and a flat history
 * list. Operations nothing drives throw UnsupportedOperationException, so a caller that reaches
 * one fails loudly instead of getting a silent default.
 */
public class MockTransit implements ITransit {

	/**
	 * Static, so every MockTransit in the same JVM reports the same domain and session ids until
	 * the class is reloaded.
	 */
	private static final UUID domain = UUID.randomUUID();
	private static final UUID session = UUID.randomUUID();
	/**
	 * The open master transaction of each thread; a thread without one has no entry. txnOpen and
	 * txnClose keep it, and getActiveTransaction walks down from the current thread's.
	 */
	private final Map<Thread, BaseTransaction> masters = new ConcurrentHashMap<>();
	/**
	 * Open transactions by id, so getTransaction finds them before they reach the history.
	 */
	private final Map<Long, BaseTransaction> open = new ConcurrentHashMap<>();
	private final AtomicLong lastId = new AtomicLong();
	private final Map<String, AtomicLong> lastFlavorIds = new ConcurrentHashMap<>();
	/**
	 * Naming stub with a fixed default application name and auto-naming off. The transaction-level
	 * setters write the name straight onto the transaction, while the global setters are no-ops.
	 */
	private IApplicationNamingService applicationNamingService = new IApplicationNamingService() {
		ApplicationName defaultAppName = new ApplicationName( "MyApplication", ApplicationName.Source.DEFAULT );

		public void setDefaultApplicationName( ApplicationName defaultApplicationName ) {
		}

		@Override
		public void setApplicationName( final String applicationName, final ApplicationName.Source source )
				throws IllegalStateException {

		}

		@Override
		public void setApplicationName( final BaseTransaction transaction, final String applicationName,
										final ApplicationName.Source source )
				throws IllegalArgumentException {
			transaction.setApplicationName( new ApplicationName( applicationName, source ) );
		}

		@Override
		public void setApplicationName( final BaseTransaction transaction, final ApplicationName applicationName )
				throws IllegalArgumentException {
			transaction.setApplicationName( applicationName );
		}

		@Override
		public void updateApplicationName( final String applicationName, final ApplicationName.Source source )
				throws IllegalStateException {

		}

		@Override
		public void updateApplicationName( final BaseTransaction transaction, final String applicationName,
										   final ApplicationName.Source source )
				throws IllegalArgumentException {
			transaction.setApplicationName( new ApplicationName( applicationName, source ) );
		}

		@Override
		public void updateApplicationName( final BaseTransaction transaction, final ApplicationName applicationName )
				throws IllegalArgumentException {
			transaction.setApplicationName( applicationName );
		}

		@Override
		public ApplicationName getDefaultApplicationName() {
			return defaultAppName;
		}

		@Override
		public boolean isAutoNamingEnabled() {
			return false;
		}
	};
	/**
	 * Naming stub: the transaction-level setters write the name straight onto the transaction, the
	 * global setter is a no-op, and the default name is the same for every transaction.
	 */
	private ITransactionNamingService transactionNamingService = new ITransactionNamingService() {
		@Override public void setTransactionName( final String transactionName,
												  final TransactionName.Source source )
				throws IllegalStateException {
		}

		TransactionName defaultTransactionName = new TransactionName( "Ungrouped", TransactionName.Source.DEFAULT );

		@Override
		public void setTransactionName( final BaseTransaction transaction, final String transactionName,
										final TransactionName.Source source )
				throws IllegalArgumentException {
			transaction.setTransactionName( new TransactionName( transactionName, source ) );
		}

		@Override
		public void setTransactionName( final BaseTransaction transaction,
										final TransactionName transactionName )
				throws IllegalArgumentException {
			transaction.setTransactionName( transactionName );
		}

		@Override
		public TransactionName getDefaultTransactionName( final BaseTransaction transaction ) {
			return defaultTransactionName;
		}

		@Override
		public boolean isAutoNamingEnabled() {
			return false;
		}
	};

	@Override
	public UUID getDomainId() {
		return domain;
	}

	@Override
	public UUID getSessionId() {
		return session;
	}

	@Override
	public BaseTransaction getActiveMasterTransaction( Thread forThread ) {
		return masters.get( forThread );
	}

	@Override
	public BaseTransaction getActiveMasterTransaction() {
		return getActiveMasterTransaction( Thread.currentThread() );
	}

	@Override
	public BaseTransaction getActiveTransaction() {
		// With no master open on this thread there is no active transaction, so this returns null
		// instead of dereferencing.
		final BaseTransaction currentMaster = getActiveMasterTransaction();
		if( currentMaster != null ) {
			return currentMaster.getDeepestActiveChild();
		}
		return null;
	}

	@Override
	public int getCurrentActiveMasterCount() {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public BaseTransaction getTransaction( long id ) {
		// Open transactions first, then a linear search over history, in insertion order.
		final BaseTransaction openTransaction = open.get( id );
		if( openTransaction != null ) {
			return openTransaction;
		}
		for( BaseTransaction transaction : history ) {
			if( transaction.getTransactionId() == id ) {
				return transaction;
			}
		}
		return null;
	}

	@Override
	public List<BaseTransaction> query( String flavor, short queryFlags ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public List<BaseTransaction> query( String flavor, short queryFlags, Comparator<BaseTransaction> comparator,
										IVisitorCustomizer customizer ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public Set<String> getFlavors( short queryFlags ) {
		// Returns null rather than an empty set, so callers must check for null.
		return null;
	}

	@Override
	public Set<String> getSubFlavors( short queryFlags, String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public void setPerMasterTransactionLimit( int subTransactions ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public void setPerMasterTransactionLimit( String flavor, int storedTransactions ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public List<BaseTransaction> locateByProperty( String idPath, Object value, short queryFlags ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public List<BaseTransaction> locateByProperty( String query, short queryFlags ) throws TransitFilterSyntaxException {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public void txnOpen( BaseTransaction transaction ) {
		txnOpen( transaction, ETransactionStatus.OPEN );
	}

	@Override
	public void txnOpen( BaseTransaction transaction, ETransactionStatus initialStatus ) {
		// The transaction is registered with the given status, so one opened without the gate runs as OPEN.
		if( transaction.getStatus() != initialStatus ) transaction._setStatus( initialStatus );
		final long id = lastId.incrementAndGet();
		transaction._setTransactionIdentification( domain, session, id,
				lastFlavorIds.computeIfAbsent( transaction.getFlavor(), flavor -> new AtomicLong() ).incrementAndGet() );
		open.put( id, transaction );
		// The first transaction opened on a thread while no master is present becomes its master,
		// and it is given no parent or master link.
		final BaseTransaction currentMaster = masters.putIfAbsent( Thread.currentThread(), transaction );
		if( currentMaster == null ) {
			return;
		}

		// Each later transaction nests under the deepest active child of the thread's master.
		// Opening A, then B, then C gives the chain A > B > C if B is still active when C opens. An
		// inactive master has no active child, so the transaction nests under the master itself.
		final BaseTransaction active = getActiveTransaction();
		final BaseTransaction activeTxn = active != null ? active : currentMaster;
		// The child is attached on both sides and counted against the master's per-flavor
		// sub-transaction count, so the tree and the counters stay consistent.
		activeTxn._addChildTransaction( transaction );
		transaction._setParentTransaction( activeTxn );
		transaction._setMasterTransaction( currentMaster );
		currentMaster._incrementSubTransactionCount( transaction.getFlavor() );
	}

	@Override
	public BaseTransaction buildTransaction( String flavour, String subflavour, boolean tracked ) {
		// Built unstarted, like the tracing form; the flag selects a tracked transaction.
		final BaseTransaction baseTransaction = tracked ? new TrackedTransaction( flavour, false, false ) : new BaseTransaction( flavour, false, false );
		baseTransaction.setSubFlavour( subflavour );
		return baseTransaction;
	}

	@Override
	public TracingTransaction buildTracingTransaction( final String flavour, final String subFlavour,
													   final boolean tracked, final boolean setActive ) {
		TracingTransaction transaction = new TracingTransaction( flavour, subFlavour, false, tracked, setActive );
		return transaction;
	}

	@Override
	public void txnClose( BaseTransaction transaction ) {
		// Only closing a master clears its thread's state, whichever thread closes it. Closing a
		// child leaves the master alone, so getActiveTransaction still starts from the master and
		// relies on getDeepestActiveChild to skip the closed child.
		open.remove( transaction.getTransactionId(), transaction );
		masters.values().remove( transaction );
	}

	/**
	 * Insertion order is kept and duplicates are allowed; remove drops only the first equal entry.
	 */
	private List<BaseTransaction> history = new ArrayList<>();

	@Override
	public void removeFromHistory( BaseTransaction transaction ) {
		history.remove( transaction );
	}

	@Override
	public void addToHistory( BaseTransaction transaction ) {
		history.add( transaction );
	}

	@Override
	public void txnAddChild( long pid, BaseTransaction child ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public int getPerMasterTxnLimit() {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public int getPerMasterTxnFlavorLimit( String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public int getPerFlavorSlowThreshold( String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public ITransactionRenderer getRenderer( BaseTransaction transaction ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public ITransactionRenderer getRenderer( String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public IContextRenderer getRenderer( Context context ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public InputStream getInterposedInputStream( InputStream inputStream, String mimeType ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public OutputStream getInterposedOutputStream( OutputStream outputStream, String mimeType ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public ISystemLoad getSystemLoad() {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public ISystemLoad getSystemLoad( String flavor, short queryFlags ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public void runGateChain( BaseTransaction transaction )
			throws GateRejectionException, GateTimeoutException {
		// Every transaction passes the gate, so gate exceptions are never thrown.
		return;
	}

	@Override
	public IStorageStrategy getStorageStrategyForFlavour( String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public IStorageStrategy getStorageStrategyFromId( final String id ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public IApplicationNamingService getApplicationNamingService() {
		return applicationNamingService;
	}

	@Override
	public ITransactionNamingService getTransactionNamingService() {
		return transactionNamingService;
	}

	public void setApplicationNamingService( final IApplicationNamingService applicationNamingService ) {
		this.applicationNamingService = applicationNamingService;
	}

	public void setTransactionNamingService( final ITransactionNamingService transactionNamingService ) {
		this.transactionNamingService = transactionNamingService;
	}

	/**
	 * The whiteboard: a plug-in adds its listeners to the lists that the two getters below return,
	 * and removes them when it stops.
	 */
	private final List<ITransactionLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
	private final List<ITransactionClosedListener> closedListeners = new CopyOnWriteArrayList<>();

	@Override
	public Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners() {
		return lifecycleListeners;
	}

	@Override
	public List<ITransactionClosedListener> getClosedListeners() {
		return closedListeners;
	}

	@Override
	public void addAsyncTransaction( final Object key, final BaseTransaction baseTransaction ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public BaseTransaction getAsyncTransaction( final Object key ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public ITxnConfiguration getConfiguration() {
		// A new default configuration on each call, so changes made to the result are not kept.
		return new DefaultTxnConfigurationImpl();
	}

	@Override
	public void processTxnPostClosedEvent( final BaseTransaction transaction ) {

	}

	@Override
	public void fireTransactionErrorEvent( final BaseTransaction transaction, final Throwable throwable,
										   final Object detail ) {

	}

	/**
	 * The whiteboard listeners hear of the opening as a change from no status to the transaction's
	 * own; one that answers true is removed.
	 */
	@Override
	public void fireTransactionOpenedEvent( final BaseTransaction txn ) {
		for( ITransactionLifecycleListener listener : lifecycleListeners ) {
			try {
				if( listener.lifecycleStateWillChange( txn, null, txn.getStatus() ) ) {
					lifecycleListeners.remove( listener );
				}
			} catch( RuntimeException e ) {
				// a failing listener must not stop the transaction's start
				FusionLoggerServiceHook.getLogger().log( Level.WARNING, "Transaction lifecycle listener failed", e );
			}
		}
	}

}
