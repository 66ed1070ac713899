package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Applies to ColdFusion 2021's in-memory monitoring service. No methods are added: the interface
 * only exposes the service's own switches, so the ColdFusion plug-in can turn memory monitoring on
 * and off without ColdFusion types.
 */
@ClassMatcher(value = "coldfusion/monitor/InMemoryMonitoringServiceImpl", interfaceType = InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin.class)
public class InMemoryMonitoringServiceImplMixin {
	/**
	 * The method names match the service's own methods, so the merged class implements them with
	 * no added code; renaming one breaks that.
	 */
	public interface $fr$IInMemoryMonitoringServiceImplMixin {
		void enableMemoryMonitoring();

		void disableMemoryMonitoring();
	}
}
