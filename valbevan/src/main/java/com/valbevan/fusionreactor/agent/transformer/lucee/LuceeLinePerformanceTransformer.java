package com.valbevan.fusionreactor.agent.transformer.lucee;

import com.valbevan.fusionreactor.agent.transformer.ITransformer;

import java.security.ProtectionDomain;

/**
 * STAND-IN for the page transformer of Lucee line timing, which is not among this project's parts:
 * it is never active and changes no class.
 * <p>
 * The transformer that would add line timing to compiled Lucee pages. Line performance is not part
 * of this agent: it changes no class and is never active.
 */
public class LuceeLinePerformanceTransformer implements ITransformer {

    /**
     * Returning null leaves every class as the JVM loaded it.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) {
        return null;
    }

    @Override
    public boolean isActive() {
        // Never active, so this transformer is not added to the Instrumentation.
        return false;
    }
}
