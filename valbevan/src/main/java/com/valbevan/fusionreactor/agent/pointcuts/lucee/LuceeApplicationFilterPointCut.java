/*
 * Hooks the service method of Lucee's loader CFMLServlet, in both its javax and jakarta packages,
 * so that line-performance tracking is opened and closed around each servlet call. When matches
 * accepts a method named service, it registers a LuceeLinePerformanceInstrumentation under the key
 * "cflpi" and starts the Lucee plugin. The advice later fetches that same "cflpi" entry through
 * Agent.getAgentInstrumentation(), so the key strings must stay identical. start hands a class
 * loader to the instrumentation and initializes the thread tracker. finish and error both close
 * the tracker with the current nano time.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.AgentInstrumentation;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.transformer.lucee.LuceeLinePerformanceTransformer;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.lucee.LuceeLinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.lucee.LuceePluginStarter;

import java.lang.reflect.Field;

public class LuceeApplicationFilterPointCut extends AbstractPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Class names arrive in internal slash form, so dotted names would never match here.
        return "lucee/loader/servlet/CFMLServlet".equals(className) || "lucee/loader/servlet/jakarta/CFMLServlet".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc,
                           String signature, String[] exceptions) {

        // Registration and plugin start run as a side effect of matching, before any advice
        // executes, and repeat for every method named service that is matched; the descriptor is
        // not checked, so every service overload qualifies.
        if ("service".equals(name)) {
            AgentInstrumentation
                .add("cflpi", LuceeLinePerformanceInstrumentation.createInstance(AgentInstrumentation.getInstrumentation(),
                    new LuceeLinePerformanceTransformer()));
            LuceePluginStarter.start();
            return true;
        }
        return false;
    }

    /**
     * Reads the static double VERSION from lucee.loader.Version through the given loader and
     * returns true only when it is at least 5.0; a missing class or field, or a field that cannot
     * be read as a double, lands in the catch and yields false.
     */
    private boolean checkLuceeVersion(ClassLoader classLoader) {
        try {
            Class<?> luceeInfo = Class.forName("lucee.loader.Version", false, classLoader);
            Field versionField = luceeInfo.getDeclaredField("VERSION");
            if (!versionField.isAccessible()) {
                versionField.setAccessible(true);
            }
            double version = versionField.getDouble(null);
            // The negated comparison also rejects NaN, which a plain version < 5.0 test would let
            // through.
            if (!(version >= 5.0)) {
                return false;
            }
        } catch (Exception e) {
            if (FusionLoggerServiceHook.FR_DEBUG){
                System.out.println("LuceeApplicationFilterPointCut : " + e.getMessage());
            }
            return false;
        }

        return true;
    }

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    // The tracker uses the loader of whatever object sits at advice index 1, so a
                    // null there throws and is only printed.
                    final ClassLoader classLoader = args[1].getClass().getClassLoader();
                    LuceeLinePerformanceInstrumentation.setClassLoader(classLoader);
                    ((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).initializeThreadTracker();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void finish(Object[] args) {
                // The end time is taken before the "cflpi" lookup, so the lookup cost is not
                // counted in the timing.
                final long currentNanoTime = System.nanoTime();
                try {
                    ((ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi")).finishThreadTracker(currentNanoTime);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void error(Object[] args) {
                // Sending errors through finish closes the tracker whether the servlet call
                // returns or throws.
                finish(args);
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
