package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

/**
 * The second half of a "classRegex@enterMethodRegex@exitMethodRegex@flavor" definition: when a
 * matching method returns or throws, the transaction its enter pointcut opened on the thread is
 * closed.
 */
public class UserDefinedTransactionOnMethodExitPointCut extends UserDefinedTransactionPointCut {

    private final UserDefinedTransactionOnMethodEnterPointCut enterPointCut;

    public UserDefinedTransactionOnMethodExitPointCut(String classRegex, String methodRegex, UserDefinedTransactionOnMethodEnterPointCut enterPointCut) {
        // Takes the flavour and tracking from the enter definition, so both halves describe the
        // same kind of transaction.
        super(classRegex, methodRegex, enterPointCut.flavor, enterPointCut.tracked);
        this.enterPointCut = enterPointCut;
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void finish(Object[] args) {
                // On a normal return nothing is trapped. On a thread with no open transaction this
                // does nothing.
                enterPointCut.closeTransaction(null);
            }

            @Override
            public void error(Object[] args) {
                // The throwable carried in the advice arguments is trapped on the transaction
                // before it is closed.
                enterPointCut.closeTransaction(PointCutUtil.getThrowable(args));
            }
        };
    }

    /**
     * Unique per enter pointcut, so each exit finds its own.
     */
    @Override
    public String getPointCutName() {
        return super.getPointCutName() + ">" + enterPointCut.getPointCutName();
    }
}
