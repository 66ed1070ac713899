package com.valbevan.fusionreactor.agent.service;

import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Advice factories by the pointcut name the instrumented code carries. Read concurrently by every
 * instrumented method.
 */
public class AdviceFactoryService {

    private final Map<String, IAdviceFactory> factories = new ConcurrentHashMap<>();

    public void addAdviceFactory(String name, IAdviceFactory factory) {
        // A later registration under the same name replaces the earlier one; ConcurrentHashMap
        // rejects a null name or factory with an exception.
        factories.put(name, factory);
    }

    /**
     * @return the factory registered under name, or null
     */
    public IAdviceFactory getAdviceFactory(String name) {
        return factories.get(name);
    }
}
