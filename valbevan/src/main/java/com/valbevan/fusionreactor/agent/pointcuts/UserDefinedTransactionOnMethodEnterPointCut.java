package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;

/**
 * The first half of a "classRegex@enterMethodRegex@exitMethodRegex@flavor" definition: entering a
 * matching method opens a transaction on the thread, unless one is already open, and leaves it
 * open for the {@link UserDefinedTransactionOnMethodExitPointCut} to close.
 */
public class UserDefinedTransactionOnMethodEnterPointCut extends UserDefinedTransactionPointCut {

    /**
     * Per thread, so a transaction opened on one thread is closed only by an exit advice running
     * on that same thread.
     */
    private final ThreadLocal<BaseTransaction> openTransaction = new ThreadLocal<>();

    public UserDefinedTransactionOnMethodEnterPointCut(String classRegex, String methodRegex, String flavor, boolean tracked) {
        super(classRegex, methodRegex, flavor, tracked);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void start(Object[] args) {
                // An already open transaction is kept, so a nested or repeated enter never
                // replaces it. Without a transit nothing is opened, and the exit then has nothing
                // to close.
                if (openTransaction.get() == null && AgentImplementationHook.getTransit() != null) {
                    BaseTransaction transaction = newTransaction(flavor);
                    describe(transaction, args);
                    openTransaction.set(transaction);
                }
            }
        };
    }

    /**
     * Closes the thread's open transaction, if any, trapping the throwable when there is one.
     */
    void closeTransaction(Throwable throwable) {
        BaseTransaction transaction = openTransaction.get();
        if (transaction != null) {
            // Cleared before closing, so the thread is ready for a new enter even if close throws.
            openTransaction.remove();
            if (throwable != null) {
                transaction.setTrappedThrowable(throwable);
            }
            transaction.close();
        }
    }
}
