package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * The adapter of pointcuts that do not choose their own: the advice is asked for with a null proxy
 * and method, so the one-argument getAdvice builds it and its constructor runs start; finish and
 * error follow as in {@link FullAdviceAdapter}.
 */
public class DefaultAdviceAdapter extends FullAdviceAdapter {

    public DefaultAdviceAdapter(ClassNode cn, int api, MethodVisitor methodVisitor, String className, int access, String name, String desc,
                                IPointCut pointCut) {
        super(cn, api, methodVisitor, className, access, name, desc, pointCut);
        // Read later in onMethodEnter, where it turns the proxy argument of the lookup into null
        // and drops the emitted start call.
        this.adviceStartsItself = true;
    }
}
