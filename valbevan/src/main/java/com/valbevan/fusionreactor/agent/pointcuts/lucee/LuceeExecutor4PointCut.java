/*
 * Copies the FusionReactor transaction and parent context from a Lucee tag's http object onto the
 * context passed to Executor4 or Executor41 execute, then clears them from that context
 * afterwards. start reads the target's "http" field through reflection. When that field carries
 * the Lucee HTTP mixin and the first method argument is an IFRHttpContext, both values are written
 * onto that argument. finish nulls both values on the same argument, undoing what start set.
 * Failures in either step are only debug-logged and never reach the executed call.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.apache.http.HttpContext;
import java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin;

public class LuceeExecutor4PointCut extends AbstractPointCut{

    @Override
    public boolean classMatches(String className, 
    		ClassReader classReader, 
    		Class<?> classBeingRedefined, 
    		ClassLoader loader) 
    {
        return "lucee/runtime/tag/Executor4".equals(className) || "lucee/runtime/tag/Executor41".equals(className);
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
         // Only the method name is checked, so every execute overload on these two classes is
         // advised.
         return name.equals("execute");
    }

    @Override
    public IAdvice getAdvice(Object[] args){
 
        return new AbstractAdvice(args){

            @Override
            public void start(Object args[]) {
            	
                try {
                    // The base advice runs first, so its start behaviour is kept even if the
                    // copying below fails.
                    super.start(args);
                    Object context = PointCutUtil.getMethodArgument(args, 0);
                    Object target = PointCutUtil.getTarget(args);
                    
                    // A null field, or an object lacking the mixin interface, skips the copying
                    // entirely.
                    Object http = Reflection.castGetField("http", target);
                    if (http instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin) {
                        final LuceeHTTPMixin.$fr$ILuceeHTTPMixin httpMixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin)http;
                        final ITransaction txn = httpMixin.$fr$getTransaction();
                        // The transaction is read before the context type is known; if the
                        // argument is not an IFRHttpContext, it is simply dropped.
                        if (context instanceof HttpContext.IFRHttpContext) {
                            final HttpContext.IFRHttpContext httpContext = (HttpContext.IFRHttpContext) context;
                            httpContext.$fr$setTransaction(txn);
                            httpContext.$fr$setParentContext(httpMixin.$fr$getParentContext());
                        }
                    }
                    
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    // The base finish runs before the cleanup, and an exception from it skips the
                    // cleanup because both share one try.
                    super.finish(args);
                    Object context = PointCutUtil.getMethodArgument(args, 0);
                    if (context instanceof HttpContext.IFRHttpContext) {
                        final HttpContext.IFRHttpContext httpContext = (HttpContext.IFRHttpContext) context;
                        // Clearing runs whether or not start copied anything, so a context that
                        // start skipped is still reset.
                        httpContext.$fr$setTransaction(null);
                        httpContext.$fr$setParentContext(null);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }


        };

    }
}
