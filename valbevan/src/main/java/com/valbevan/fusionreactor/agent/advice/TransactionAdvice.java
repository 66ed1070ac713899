package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

/**
 * Advice that opens a transaction of flavour {@link #getFlavor(Object[])} when the method starts
 * and closes it when the method returns or throws (a throwable is trapped first). Nothing is opened
 * without a transit, or when the active transaction has the same flavour and
 * {@link #canBeARecursiveSubTransaction()} is false.
 */
public class TransactionAdvice extends AbstractAdvice {

    // No initializer: start runs inside the super constructor, before field initializers would.
    private BaseTransaction transaction;

    public TransactionAdvice(Object[] args) {
        super(args);
    }

    @Override
    public void start(Object[] args) {
        open(args);
    }

    /**
     * Opens the transaction, unless the rules above say no; returns it or null.
     */
    protected BaseTransaction open(Object[] args) {
        ITransit transit = AgentImplementationHook.getTransit();
        // A set transaction means open already ran on this advice, so a second start opens nothing
        // and returns null.
        if (transit == null || transaction != null) {
            return null;
        }
        String flavor = getFlavor(args);
        if (!canBeARecursiveSubTransaction()) {
            BaseTransaction active = transit.getActiveTransaction();
            // getFlavor must not return null here, as it is the receiver of equals; an active
            // transaction of a different flavour does not block opening.
            if (active != null && flavor.equals(active.getFlavor())) {
                return null;
            }
        }
        // Kept in the field so finish and error close this same transaction.
        transaction = createTransaction(flavor);
        return transaction;
    }

    /**
     * Builds and starts the transaction.
     */
    protected BaseTransaction createTransaction(String flavor) {
        return new BaseTransaction(flavor, true, true);
    }

    @Override
    public void finish(Object[] args) {
        // When open declined, finish does nothing.
        if (transaction != null) {
            transaction.close();
        }
    }

    @Override
    public void error(Object[] args) {
        Throwable throwable = PointCutUtil.getThrowable(args);
        // A null throwable still leads to finish below, which closes the transaction without a
        // trapped throwable.
        if (transaction != null && throwable != null) {
            transaction.setTrappedThrowable(throwable);
        }
        // Subclasses read the throwable in slot 9 from their finish, so error ends there too.
        finish(args);
    }

    public BaseTransaction getTransaction() {
        return transaction;
    }

    public String getFlavor(Object[] args) {
        return "Transaction";
    }

    public boolean canBeARecursiveSubTransaction() {
        return true;
    }
}
