package com.valbevan.fusionreactor.agent.service;

/**
 * The agent's own services, reachable from the transformer at start and from advice lookups at run
 * time.
 */
public class ServiceRegistry {

    /**
     * Created once when the class is initialised and shared by every caller.
     */
    private static final AdviceFactoryService adviceFactoryService = new AdviceFactoryService();

    public static AdviceFactoryService getAdviceFactoryService() {
        return adviceFactoryService;
    }
}
