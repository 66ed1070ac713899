package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;

/**
 * A {@link TransactionAdvice} whose transaction is a tracing transaction with a span, started under
 * a given parent trace context or the current one.
 */
public class TracingAdvice extends TransactionAdvice {

    public TracingAdvice(Object[] args) {
        super(args);
    }

    @Override
    public void start(Object[] args) {
        start(args, null);
    }

    /**
     * Must not call {@link #start(Object[])}, which subclasses override to call this.
     */
    public void start(Object[] args, Object parentContext) {
        // Null when no transaction was opened, and then no span is started either.
        BaseTransaction transaction = open(args);
        ITransactionFactory factory = Management.getTransactionFactory();
        if (transaction == null || factory == null) {
            return;
        }
        // A null wrapper skips only the span; the transaction stays open and finish still closes
        // it.
        ITransaction txn = factory.wrapTransaction(transaction);
        if (txn != null) {
            Management.getTracesAPIWrapper().startSpan(txn, parentContext, true, null);
        }
    }

    @Override
    protected BaseTransaction createTransaction(String flavor) {
        return new TracingTransaction(flavor, null, false, true);
    }
}
