package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.jdbc.mixin.FRDriver;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Entry point for creating transactions through the agent. Each factory method falls back to an
 * inert MockTransaction when no transit is installed, so callers get a usable object instead of
 * null.
 */
public class TransactionFactoryImpl implements ITransactionFactory {
    public TransactionFactoryImpl() {
    }

    /**
     * Creates and returns a synthetic transaction.
     *
     * @param flavour The flavour of the transaction.
     * @param subFlavour The subflavour of the transaction.
     * @param startTime The start time (epoch millis) of the transaction.
     * @param endTime The end time (epoch millis) of the transaction.
     * @return The transaction.
     */
    public ITransaction createSyntheticTransaction(final String flavour, final String subFlavour, final long startTime, final long endTime) {
        // -1 is the sentinel for "no nano timing"; the six-argument overload then leaves nano
        // timing alone.
        return createSyntheticTransaction(flavour, subFlavour, startTime, endTime, -1L, -1L);
    }

    /**
     * Creates and returns a synthetic transaction.
     *
     * @param flavour The flavour of the transaction.
     * @param subFlavour The subflavour of the transaction.
     * @param startTime The start time (epoch millis) of the transaction.
     * @param endTime The end time (epoch millis) of the transaction.
     * @param startNanoTime The start time (nanoseconds since an arbitrary non-epoch time) of the transaction.
     * @param endNanoTime The end time (nanoseconds since an arbitrary non-epoch time) of the transaction.
     * @return The transaction.
     */
    public ITransaction createSyntheticTransaction(final String flavour, final String subFlavour,
                                                   final long startTime, final long endTime,
                                                   final long startNanoTime, final long endNanoTime) {
        //Get the transit; it is null when no agent is installed.
        final ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null) {
            return new MockTransaction();
        }

        //Build the transaction
        final BaseTransaction transaction = transit.buildTransaction(flavour, subFlavour, false);

        //Set the times
        transaction.setSynthetic(true);
        transaction._setTiming(startTime, endTime);
        // Nano timing is applied only when both values are supplied. If either is -1, only the
        // millisecond timing from _setTiming is kept.
        if (startNanoTime != -1L && endNanoTime != -1L) {
            transaction._setTimingNano(startNanoTime, endNanoTime);
        }

        //Set the application name
        final ApplicationName appName = transit.getApplicationNamingService().getDefaultApplicationName();
        // Naming is resolved after timing and synthetic flag are set, so the naming service sees a
        // fully timed transaction when it picks the default name.
        transaction.setApplicationName(appName);

        //Set the transaction name
        final TransactionName transactionName = transit.getTransactionNamingService().getDefaultTransactionName(transaction);
        transaction.setTransactionName(transactionName);

        //Fire the opened event
        transit.fireTransactionOpenedEvent(transaction);

        //Wrap and return the transaction.
        return new WrappedTransaction(transaction);
    }

    /**
     * Creates and returns a master transaction.
     *
     * @param flavour The flavour of the transaction.
     * @param tracked Whether the transaction should be a tracked transaction.
     * @return The transaction.
     */
    public ITransaction createTransaction( final String flavour, final boolean tracked ) {
        return createTransaction( flavour, null, tracked );
    }

    /**
     * Creates and returns a master transaction.
     *
     * @param flavour The flavour of the transaction.
     * @param subFlavour The subflavour of the transaction.
     * @param tracked Whether the transaction should be a tracked transaction.
     * @return The transaction.
     */
    public ITransaction createTransaction( final String flavour, final String subFlavour,
            final boolean tracked ) {
        //Get the transit; it is null when no agent is installed.
        final ITransit transit = AgentImplementationHook.getTransit();
        if( transit == null ) {
            return new MockTransaction();
        }

        // Unlike the synthetic path, this builds the transaction directly instead of through
        // transit.buildTransaction, and it does not set names or fire the opened event.
        final BaseTransaction transaction;
        if (tracked) {
            transaction = new TrackedTransaction(flavour, true, true);
        } else {
            transaction = new BaseTransaction(flavour, true, true);
        }
        // A null subflavour leaves the transaction's own default untouched instead of overwriting
        // it with null.
        if( subFlavour != null ) {
            transaction.setSubFlavour( subFlavour );
        }

        //Wrap and return the transaction.
        return new WrappedTransaction(transaction);
    }

    /**
     * Creates and returns a tracing transaction.
     *
     * @param flavour The flavour of the transaction.
     * @param subFlavour The subflavour of the transaction.
     * @param tracked Whether the transction should be counted as a tracked transaction.
     * @param setActive Whether the transaction should be set active.
     * @return The transaction.
     */
    @Override
    public ITransaction createTracingTransaction(final String flavour, final String subFlavour, final boolean tracked, final boolean setActive) {
        //Get the transit; it is null when no agent is installed.
        final ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null) {
            return new MockTransaction();
        }

        //Build and return the transaction.
        return new WrappedTransaction(new TracingTransaction(flavour, subFlavour, tracked, setActive));
    }

    /**
     * Creates and returns a synthetic tracing transaction.
     *
     * @param flavour The flavour of the transaction.
     * @param subFlavour The subflavour of the transaction.
     * @param setActive Whether the transaction should be set active.
     * @param startTime The start time (epoch millis) of the transaction.
     * @param endTime The end time (epoch millis) of the transaction.
     * @return The transaction.
     */
    @Override
    public ITransaction createSyntheticTracingTransaction(final String flavour, final String subFlavour, final boolean setActive, final long startTime, final long endTime) {
        // Delegates with -1 for both nano times, so only millisecond timing is applied.
        return createSyntheticTracingTransaction(flavour, subFlavour, setActive, startTime, endTime, -1L, -1L);
    }

    /**
     * Creates and returns a synthetic tracing transaction.
     *
     * @param flavour The flavour of the transaction.
     * @param subFlavour The subflavour of the transaction.
     * @param setActive Whether the transaction should be set active.
     * @param startTime The start time (epoch millis) of the transaction.
     * @param endTime The end time (epoch millis) of the transaction.
     * @param startNanoTime The start time (nanoseconds since an arbitrary non-epoch time) of the transaction.
     * @param endNanoTime The end time (nanoseconds since an arbitrary non-epoch time) of the transaction.
     * @return The transaction.
     */
    @Override
    public ITransaction createSyntheticTracingTransaction(final String flavour, final String subFlavour, final boolean setActive,
                                                          final long startTime, final long endTime,
                                                          final long startNanoTime, final long endNanoTime) {
        //Get the transit; it is null when no agent is installed.
        final ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null) {
            return new MockTransaction();
        }

        //Build the transaction
        final TracingTransaction transaction = transit.buildTracingTransaction(flavour, subFlavour, false, setActive);

        //Set the times
        transaction.setSynthetic(true);
        transaction._setTiming(startTime, endTime);
        // Same rule as the non-tracing synthetic path: both nano values must be supplied, or the
        // nano timing is skipped.
        if (startNanoTime != -1L && endNanoTime != -1L) {
            transaction._setTimingNano(startNanoTime, endNanoTime);
        }

        //Set the application name
        final ApplicationName appName = transit.getApplicationNamingService().getDefaultApplicationName();
        transaction.setApplicationName(appName);

        //Set the transaction name
        final TransactionName transactionName = transit.getTransactionNamingService().getDefaultTransactionName(transaction);
        transaction.setTransactionName(transactionName);

        //Fire the opened event
        transit.fireTransactionOpenedEvent(transaction);

        //Wrap and return the transaction.
        return new WrappedTransaction(transaction);
    }

    /**
     * Builds an FRDriver for a JDBC connection.
     *
     * @param url The URL of the JDBC connection.
     * @param properties The properties of the JDBC connection.
     * @param connection The JDBC connection to wrap.
     * @return The driver, or null if it could not be built.
     */
    public IFRDriver createJdbcDriverProxy(final String url, final Properties properties, final Object connection) {
        try {
            // A non-Connection argument throws ClassCastException, which is caught here as well,
            // so any failure yields null.
            return new FRDriver( url, properties, (Connection)connection );
        }
        catch( Exception e ) {
            // Logged at FINEST only, so a failed build is normally silent.
            FusionLoggerServiceHook.getLogger().log(Level.FINEST, "Could not build FRDriver." , e);
        }

        return null;
    }

    /**
     * Gets the current active transaction.
     *
     * @return The transaction, or null if no transaction is active.
     */
    @Override
    public ITransaction currentTransaction() {
        final ITransit transit = AgentImplementationHook.getTransit();
        if( transit == null ) {
            return null;
        }

        BaseTransaction activeTransaction = transit.getActiveTransaction();
        // Checked so callers get null rather than a wrapper around null.
        if( activeTransaction == null ) {
            return null;
        }

        return new WrappedTransaction(activeTransaction);
    }

    /**
     * Wraps a transaction with an ITransaction shim.
     * @param transaction The transaction to wrap.
     * @return The wrapped transaction, or null if it is not a BaseTransaction.
     */
    @Override
    public ITransaction wrapTransaction(Object transaction) {
        // Any other type, null included, yields null instead of throwing.
        if (transaction instanceof BaseTransaction) {
            return new WrappedTransaction((BaseTransaction) transaction);
        }
        return null;
    }

    /**
     * Serves as a place holder when no agent is installed, so callers
     * do not have to check for null.
     */
    private static class MockTransaction implements ITransaction {

        public Throwable getTrappedThrowable() {
            return null;
        }

        public void removeInternalProperty(String key) {

        }

        /**
         * Interface methods return null, 0 or the given default, and setters do nothing, so calls
         * on a missing agent have no effect.
         */
        @Override
        public String getDescription() {
            return null;
        }

        public <T> T getConfiguration(String key, T def) {
            return def;
        }

        @Override
        public void setTrappedThrowable(Throwable throwable) {

        }

        @Override
        public <T> T getInternalProperty(String key) {
            return null;
        }

        @Override
        public long getTransactionId() {
            return 0;
        }

        public void setSubFlavour(String subFlavour) {

        }

        @Override
        public void link(long transactionId) {
            //Do nothing
        }

        @Override
        public void link(ITransaction txn) {
            //Do nothing
        }

        public String getFlavour() {
            return null;
        }

        public String getSubFlavour() {
            return null;
        }

        public String getApplicationName() {
            return null;
        }

        public void setApplicationName(String applicationName, String source) {
            
        }

        public void setTransactionName(String transactionName, String source) {

        }

        public void addChild(long txnId) {
            //Do nothing
        }

        public void addChild(ITransaction txn) {
            //Do nothing
        }

        public void setFlat(boolean flat) {
            //Do nothing
        }

        @Override
        public void setDescription(String value) {
            //Do nothing
        }

        @Override
        public void setProperty(String key, Object value) {
            //Do nothing
        }

        @Override
        public void setInternalProperty(String key, Object value) {
            //Do nothing
        }

        /**
         * Do nothing
         */
        @Override
        public void close() {
            //Do nothing
        }

        @Override
        public void closeAndRespectSyntheticTimings() {
            //Do nothing
        }

        /**
         * Returns itself, so repeated getDeepestActiveChild calls never produce null.
         */
        @Override
        public ITransaction getDeepestActiveChild() {
            return this;
        }

        @Override
        public Object unwrap() {
            return null;
        }

        public Object getProperty(String key) {
            return null;
        }

        public void setFlaggedAsError(boolean flaggedAsError) {

        }

        public long getStartTime() {
            // A start time of -1 is distinct from the 0 returned by getEndTime and getDuration.
            return -1;
        }

        public boolean hasParentTransaction() {
            return false;
        }

        public long getEndTime() {
            return 0;
        }

        public long getDuration() {
            return 0;
        }

    }

    /**
     * Acts as a simple wrapper for a transaction
     */
    public static class WrappedTransaction implements ITransaction {

        private final BaseTransaction transaction;

        public WrappedTransaction(BaseTransaction transaction) {
            this.transaction = transaction;
        }

        public void addChild(long txnId) {
            ITransit transit = AgentImplementationHook.getTransit();
            if (transit == null) {
                return;
            }

            BaseTransaction txn = transit.getTransaction(txnId);
            // If the id is not known to the transit, txn may be null and is passed on as it is.
            transaction._addChildTransaction(txn);
        }

        public void addChild(ITransaction txn) {
            // Delegates by id, so the child is looked up through the transit again instead of
            // being taken from the given wrapper.
            this.addChild(txn.getTransactionId());
        }

        @Override
        public String getDescription() {
            return transaction.getDescription();
        }

        @Override
        public void setTrappedThrowable(Throwable throwable) {
            this.transaction.setTrappedThrowable(throwable);
        }

        @Override
        public long getTransactionId() {
            return transaction.getTransactionId();
        }

        @Override
        public void link(long transactionId) {
            transaction._addLink(transactionId);
        }

        @Override
        public void link(ITransaction txn) {
            // Only wrapped transactions can be linked by object; any other ITransaction is ignored
            // without error.
            if (txn instanceof WrappedTransaction) {
                transaction._addLink(((WrappedTransaction) txn).transaction);
            }
        }

        public void setSubFlavour(String subFlavour) {
            transaction.setSubFlavour(subFlavour);
        }

        @Override
        public void setDescription(String value) {
            transaction.setDescription(value);
        }

        @Override
        public void setProperty(String key, Object value) {
            transaction.setPropertyUnsafe(key, value);
        }

        public Object getProperty(String key) {
            return transaction.getPropertyUnsafe(key);
        }

        public void setFlaggedAsError(boolean flaggedAsError) {
            transaction.setFlaggedAsError(flaggedAsError);
        }

        public long getStartTime() {
            return transaction.getStartTime();
        }

        public long getEndTime() {
            return transaction.getEndTime();
        }

        public long getDuration() {
            return transaction.getDuration();
        }

        @Override
        public void setInternalProperty(String key, Object value) {
            this.transaction.setInternalProperty(key, value);
        }

        @Override
        public <T> T getInternalProperty(String key) {
            Object internalProperty = this.transaction.getInternalProperty(key);
            if (internalProperty == null) {
                return null;
            }

            // Unchecked cast; a wrong T fails with ClassCastException at the caller's assignment,
            // not here.
            return (T) internalProperty;
        }

        public <T> T getConfiguration(String key, T def) {
            return def;
        }

        public Throwable getTrappedThrowable() {
            return this.transaction.getTrappedThrowable();
        }

        public void removeInternalProperty(String key) {
            this.transaction.removeInternalProperty(key);
        }

        @Override
        public void close() {
            // For synthetic transactions the end time is clamped to now. If the clock reads
            // earlier than the start, the end is moved to start + 1, but only when the stored end
            // is not already after start. Example: start 1000, now 990, stored end 1000 gives end
            // 1001.
            if (this.transaction.isSynthetic()) {
                long currentTime = System.currentTimeMillis();
                long txnStartTime = this.transaction.getStartTime();

                if (currentTime >= txnStartTime) {
                    this.transaction._setEndTiming(currentTime);
                } else if (txnStartTime >= this.transaction.getEndTime()) {
                    this.transaction._setEndTiming(txnStartTime + 1);
                }

                // The same rule is applied separately to the nano timing, so the millisecond and
                // nano ends can be adjusted independently.
                long currentNanos = System.nanoTime();
                long txnNanoStartTime = this.transaction.getNanoStartTime();

                if (currentNanos >= txnNanoStartTime) {
                    this.transaction._setEndTimingNano(currentNanos);
                } else if (txnNanoStartTime >= this.transaction.getNanoEndTime()) {
                    this.transaction._setEndTimingNano(txnNanoStartTime + 1);
                }
            }

            this.transaction.close();
        }

        @Override
        public void closeAndRespectSyntheticTimings() {
            // Closes without touching the end times, keeping any synthetic timing exactly as
            // supplied.
            this.transaction.close();
        }

        public String getFlavour() {
            return transaction.getFlavor();
        }

        public String getSubFlavour() {
            return transaction.getSubFlavour();
        }

        public String getApplicationName() {
            // Throws NullPointerException if the transaction has no application name set.
            return transaction.getApplicationName().getName();
        }

        public void setApplicationName(String applicationName, String source) {
        	ITransit transit = AgentImplementationHook.getTransit();
        	if (transit == null) {
        		return;
        	}

        	IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
        	if (applicationNamingService == null) {
        		return;
        	}

        	try {
        		// valueOf requires the exact enum constant name. Unknown or null source strings
        		// throw, and the error is swallowed, leaving the name unchanged; it is logged only
        		// when FR_DEBUG is set.
        		ApplicationName.Source realSource = ApplicationName.Source.valueOf(source);
				applicationNamingService.setApplicationName(transaction, applicationName, realSource);
			}
        	catch (Exception e) {
				if (FusionLoggerServiceHook.FR_DEBUG)
					FusionLoggerServiceHook.getLogger().log("pointcuts", Level.INFO, "Could not set application name", e);
			}
        }

        public void setTransactionName(String transactionName, String source) {
        	ITransit transit = AgentImplementationHook.getTransit();
        	if (transit == null) {
        		return;
        	}

        	ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
        	if (transactionNamingService == null) {
        		return;
        	}

        	try {
        		// Same rule as setApplicationName: a source that is not an exact
        		// TransactionName.Source constant leaves the name unchanged.
        		TransactionName.Source realSource = TransactionName.Source.valueOf(source);
				transactionNamingService.setTransactionName(transaction, transactionName, realSource);
			}
        	catch (Exception e) {
				if (FusionLoggerServiceHook.FR_DEBUG)
					FusionLoggerServiceHook.getLogger().log("pointcuts", Level.INFO, "Could not set transaction name", e);
			}
        }

        public void setFlat(boolean flat) {
        	transaction.setFlat(flat);
		}

        @Override
        public ITransaction getDeepestActiveChild() {
            // Always wraps, even if the underlying child is null, so the returned wrapper may hold
            // null.
            return new WrappedTransaction(transaction.getDeepestActiveChild());
        }

        public boolean hasParentTransaction() {
            return transaction.getParent() != null;
        }

        @Override
        public Object unwrap() {
            return this.transaction;
        }
    }
}
