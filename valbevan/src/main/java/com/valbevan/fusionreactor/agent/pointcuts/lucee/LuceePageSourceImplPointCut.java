/*
 * Publishes the display path of the Lucee page being loaded to LuceeMixinUtils for the duration of
 * PageSourceImpl.loadPhysical. LuceePhysicalClassLoaderPointCut reads that same value when it
 * rewrites class bytes, and this pointcut shares its ENABLED flag, so both run or neither does.
 * start stores the trimmed path. finish and error both remove it, so it is not left behind after
 * the call returns or throws. Problems reading the path are swallowed silently rather than logged.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.FullAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.mixins.fusionreactor.api.lucee.LuceeMixinUtils;
import java.mixins.fusionreactor.api.lucee.LuceePageSourceImplMixin;

public class LuceePageSourceImplPointCut extends AbstractPointCut{

    @Override
    public boolean isActive() {
        return LuceePhysicalClassLoaderPointCut.ENABLED;
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "lucee/runtime/PageSourceImpl".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, 
                           ClassReader classReader, 
                           Class<?> clazz, 
                           String className, 
                           int access, 
                           String name, 
                           String desc, 
                           String signature, 
                           String[] exceptions) 
    {
        // Only the overload taking a PageContext and a Page and returning a Page is matched, and
        // other loadPhysical signatures stay untouched.
        return "loadPhysical".equals(name)
                && "(Llucee/runtime/PageContext;Llucee/runtime/Page;)Llucee/runtime/Page;".equals(desc);
    }

    @Override
    public IAdvice getAdvice(final Object[] args, boolean start){

        return new AbstractAdvice(args,start){

            @Override
            public void start(Object[] args) {

                try {
                    final Object target = PointCutUtil.getTarget(args);
                    // An uninstrumented target publishes nothing, yet doEnd still removes the
                    // value on exit.
                    if (!(target instanceof LuceePageSourceImplMixin.IFRLuceePageSourceImpl)) {
                        return;
                    }
                    final LuceePageSourceImplMixin.IFRLuceePageSourceImpl pageSourceImpl = (LuceePageSourceImplMixin.IFRLuceePageSourceImpl) target;
                    final String displayPath = pageSourceImpl.getDisplayPath();
                    if (displayPath == null) {
                        return;
                    }
                    // Surrounding whitespace is stripped, so " /app/index.cfm " is published as
                    // "/app/index.cfm", while a blank path is never published.
                    final String trimmed = displayPath.trim();
                    if (trimmed.isEmpty()) {
                        return;
                    }
                    LuceeMixinUtils.setFullFileName(trimmed);

                } catch (Throwable t) {
                    // we may encounter NPEs here
                    // no need to log an exception
                }
            }

            @Override
            public void finish(Object[] args) {
                doEnd();

            }

            @Override
            public void error(Object[] args) {
                doEnd();
            }

            // Removal runs even when start published nothing, which clears any value left over
            // from earlier.
            private void doEnd() {
                try {
                    LuceeMixinUtils.removeFullFileName();
                } catch (Throwable t) {
                    // we may encounter NPEs here
                    // no need to log an exception
                }
            }

        };

    }


    @Override
    public Object getAdapter(ClassNode cn, 
                           MethodVisitor methodVisitor, 
                           String className, 
                           int access, 
                           String name, 
                           String desc) 
    {
        // The full adapter is what weaves this pointcut's start, finish and error advice into
        // loadPhysical.
        return new FullAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this);
    }
}
