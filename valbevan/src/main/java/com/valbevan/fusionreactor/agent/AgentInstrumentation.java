package com.valbevan.fusionreactor.agent;

import java.lang.instrument.Instrumentation;

/**
 * Registers instrumentation helpers by name in {@link Agent#getAgentInstrumentation()}, and hands
 * out the JVM's {@link Instrumentation}.
 */
public class AgentInstrumentation {

    public static void add(String name, Object instrumentation) {
        // The backing ConcurrentHashMap refuses null values; a repeated name replaces the earlier
        // helper.
        if (instrumentation != null) {
            Agent.getAgentInstrumentation().put(name, instrumentation);
        }
    }

    /**
     * @return the agent's Instrumentation, or null before premain
     */
    public static Instrumentation getInstrumentation() {
        return Agent.getInstrumentation();
    }
}
