package java.mixins.fusionreactor.api.coldfusion.monitor;

/**
 * Holds the ColdFusion plug-in's request-monitoring switch on the boot class path, where code merged
 * into ColdFusion's classes can read it. Off until the plug-in sets it from its configuration.
 */
public class MonitoringStateHolder {
	/**
	 * Volatile, so a change made on the plug-in's thread is seen by other threads without locking.
	 */
	public static volatile boolean requestMonitoringConfigEnabled = false;

	public static void setRequestMonitoringConfigEnabled(final boolean enabled) {
		requestMonitoringConfigEnabled = enabled;
	}
}
