/*
 * Stand-in for ColdFusion's server class coldfusion.server.ServiceFactory (Adobe ColdFusion, which
 * no registry serves), used by tests only. It holds just the in-memory monitoring service that the
 * ColdFusion plug-in helper looks up by reflection.
 */
package coldfusion.server;

/**
 * Hands out the server's services; here only the in-memory monitoring service.
 */
public class ServiceFactory {
    private static Object inMemoryMonitoringService;

    public static Object getInMemoryMonitoringService() {
        return inMemoryMonitoringService;
    }

    /**
     * Registers the service, as the ColdFusion server does when it starts.
     */
    public static void setInMemoryMonitoringService(Object service) {
        inMemoryMonitoringService = service;
    }
}
