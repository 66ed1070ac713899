package com.valbevan.fusionreactor.agent.transformer;

import java.lang.instrument.ClassFileTransformer;

/**
 * A class file transformer of the agent, added to the Instrumentation when active.
 */
public interface ITransformer extends ClassFileTransformer {

    /**
     * Decides whether this transformer is added; false means it never sees a class.
     */
    boolean isActive();
}
