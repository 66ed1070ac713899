package com.valbevan.fusionreactor.plugin.lucee;

import com.valbevan.fusionreactor.agent.transformer.lucee.LuceeLinePerformanceTransformer;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

import java.lang.instrument.Instrumentation;

/**
 * STAND-IN for Lucee line timing, which is not among this project's parts: it keeps state that
 * nothing reads and measures nothing.
 * <p>
 * Lucee line performance: keeps the Lucee core's class loader and, per thread, when the current
 * request entered Lucee. The per-line timing itself (the page transformer and its reports) is not
 * part of this agent, so nothing is measured per line.
 */
public class LuceeLinePerformanceInstrumentation implements ILinePerformanceInstrumentation {

    private static volatile ClassLoader classLoader;

    private final ThreadLocal<Long> requestStart = new ThreadLocal<>();

    private LuceeLinePerformanceInstrumentation() {
    }

    public static LuceeLinePerformanceInstrumentation createInstance(Instrumentation instrumentation, LuceeLinePerformanceTransformer transformer) {
        return new LuceeLinePerformanceInstrumentation();
    }

    public static void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }

    @Override
    public void initializeThreadTracker() {
        requestStart.set(System.nanoTime());
    }

    @Override
    public void finishThreadTracker(long nanoTime) {
        requestStart.remove();
    }
}
