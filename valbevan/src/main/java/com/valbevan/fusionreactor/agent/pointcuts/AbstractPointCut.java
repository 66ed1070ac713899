package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.DefaultAdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Base of the pointcuts: active, named after its class, no properties, and rewritten by the
 * {@link DefaultAdviceAdapter}. A subclass gives the matching rules and one of the two getAdvice
 * forms.
 */
public abstract class AbstractPointCut implements IPointCut {

    /**
     * For pointcuts that only give the two-argument form, which their adapter asks for.
     */
    @Override
    public IAdvice getAdvice(Object[] args) {
        // Returns null unless overridden, so a subclass that overrides neither getAdvice form
        // yields null advice.
        return null;
    }

    @Override
    public IAdvice getAdvice(Object[] args, boolean start) {
        // The start flag is dropped, so the one-argument form answers for both values of start.
        return getAdvice(args);
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        return new DefaultAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this);
    }

    @Override
    public String getPointCutName() {
        // This is the fully qualified, dot-separated name used as the lookup key, so renaming or
        // moving a subclass changes its key.
        return getClass().getName();
    }

    @Override
    public Object[] getProperties() {
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String toString() {
        return getPointCutName();
    }
}
