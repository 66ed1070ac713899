package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * A {@link DefaultAdviceAdapter} whose subclasses choose, in {@link #wrapReturnValue()}, what the
 * advice sees as the returned value (slot 9): whatever they store in returnValueIndex.
 */
public class ReturnValueWrapForAdviceAdapter extends DefaultAdviceAdapter {

    /**
     * The three trailing arguments are passed null by every caller and not used.
     */
    public ReturnValueWrapForAdviceAdapter(ClassNode cn, int api, MethodVisitor methodVisitor, String className, int access, String name,
                                           String desc, IPointCut pointCut, Object unused1, Object unused2, Object unused3) {
        super(cn, api, methodVisitor, className, access, name, desc, pointCut);
    }

    /**
     * Sends the parent's return-value store through wrapReturnValue, so a subclass can replace the
     * stored value while the default keeps the parent's behaviour.
     */
    @Override
    protected void storeReturnValue() {
        wrapReturnValue();
    }

    /**
     * Called with the returned reference on top of the stack, which must stay there; must store
     * the value for the advice in returnValueIndex. By default that is the returned value itself.
     */
    protected void wrapReturnValue() {
        // Calls super rather than storeReturnValue, which this class overrides to call back here
        // and would recurse without end.
        super.storeReturnValue();
    }
}
