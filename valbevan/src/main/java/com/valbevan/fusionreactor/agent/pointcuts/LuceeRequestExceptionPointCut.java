/*
 * Hooks the static `exe` method of Lucee's `lucee/runtime/engine/Request` class, matched by its
 * exact descriptor (PageContext, short, two booleans, void return), and weaves it with a
 * `FullAdviceAdapter`. Each advice instance overrides only `error`. It takes the thrown value and
 * needs an active transit transaction. It then stores that value as the transaction's trapped
 * throwable. Before storing it, app-listener exceptions get their Lucee stack trace recorded and
 * are swapped for their root cause, while page exceptions get their tag context processed. The
 * system property read in `isActive` switches the whole pointcut on or off.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.FullAdviceAdapter;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.lang.reflect.Modifier;
import java.mixins.fusionreactor.api.lucee.LuceeModernAppListenerExceptionMixin;
import java.mixins.fusionreactor.api.lucee.LuceePageExceptionImplMixin;

/**
 * Instrumentation for `Request.exe(PageContext pc, short arg1, boolean arg2, boolean arg3)` allows us to see full stack
 * traces and tag contexts.
 *
 * <p>
 * This can be disabled by setting the system property `fr.lucee.exception.request.enabled=false`
 */
public class LuceeRequestExceptionPointCut extends AbstractPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    return "lucee/runtime/engine/Request".equals(className);
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name,
      String desc, String signature, String[] exceptions) {
    return "exe".equals(name) && Modifier.isStatic(access) && "(Llucee/runtime/PageContext;SZZ)V".equals(desc);
  }

  @Override
  public IAdvice getAdvice(final Object[] args, boolean start) {
    // The advice is built the same way whether `start` is true or false. `start` and `finish` are
    // not overridden, so they keep `AbstractAdvice`'s behaviour and only the error path does extra
    // work.
    return new AbstractAdvice(args, false) {

      @Override
      public void error(Object[] args) {
        try {
          Object throwable = PointCutUtil.getReturnedValue(args);
          if (throwable == null) {
            return;
          }
          ITransit transit = AgentImplementationHook.getTransit();
          if (transit == null) {
            return;
          }
          BaseTransaction txn = transit.getActiveTransaction();
          if (txn == null) {
            return;
          }
          // A value that is not a Throwable fails this cast. The outer catch then swallows the
          // failure, so nothing is recorded.
          Throwable toRecord = (Throwable) throwable;
          if (toRecord instanceof LuceeModernAppListenerExceptionMixin.IFRLuceeModernAppListenerException) {
            ((LuceeModernAppListenerExceptionMixin.IFRLuceeModernAppListenerException) toRecord).$fr$recordLuceeStackTrace();
            // The stack trace is recorded on the wrapper first. After that the root cause, when
            // present, becomes what the transaction stores, so the underlying exception is
            // reported instead of the listener wrapper.
            Throwable rootCause = ((LuceeModernAppListenerExceptionMixin.IFRLuceeModernAppListenerException) toRecord).getRootCause();
            if (rootCause != null) {
              toRecord = rootCause;
            }
          } else if (toRecord instanceof LuceePageExceptionImplMixin.IFRPageExceptionImpl) {
            ((LuceePageExceptionImplMixin.IFRPageExceptionImpl) toRecord).$fr$processTagContext();
          }
          // Only one throwable is set per error call. Any null along the way (thrown value,
          // transit or transaction) returns earlier and records nothing.
          txn.setTrappedThrowable(toRecord);
        } catch (Throwable e) {
          // nothing we can do if this doesn't work, lets not show it in the users log
        }
      }
    };
  }

  @Override
  public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
    return new FullAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this);
  }

  @Override
  public boolean isActive() {
    // `Boolean.parseBoolean` is true only for "true" in any case. A property value such as "yes"
    // or "1" therefore disables the pointcut, and leaving the property unset keeps it enabled.
    return Boolean.parseBoolean(System.getProperty("fr.lucee.exception.request.enabled",
        "true"));
  }
}
