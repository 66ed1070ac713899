package java.mixins.fusionreactor.api.micronaut;

import java.util.Map;

/**
 * Holds the interface a Micronaut response exposes to the routing pointcut. Like
 * {@link MicronautHttpRequest} it is not merged into any class, since without the request side
 * the routing pointcut has nothing to record.
 */
public abstract class MicronautHttpResponse {

	/**
	 * The response's status code, headers, and whether its body is a reactive Publisher.
	 */
	public interface IFRMicronautHttpResponse {
		/**
		 * Named code rather than $fr$code, so a response's own int code() method satisfies it.
		 */
		int code();
		Map<String, String> $fr$getHeaderMap();
		/**
		 * True when the body is a reactive Publisher.
		 */
		boolean $fr$bodyIsPublisherInstance();
	}
}
