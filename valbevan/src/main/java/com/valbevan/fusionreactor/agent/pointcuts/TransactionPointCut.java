package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;

/**
 * A pointcut whose advice runs the method inside a transaction of its own.
 */
public abstract class TransactionPointCut extends AbstractPointCut {

    /**
     * Narrows the return type so callers get a TransactionAdvice without casting.
     */
    @Override
    public abstract TransactionAdvice getAdvice(Object[] args);
}
