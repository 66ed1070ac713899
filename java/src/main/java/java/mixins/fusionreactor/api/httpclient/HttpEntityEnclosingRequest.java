package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Marks Apache HttpClient requests that carry a body; no methods are added.
 */
@ClassMatcher(
	implementz = "org/apache/http/HttpEntityEnclosingRequest",
	packageRestraint = "org/apache/http",
	interfaceType = HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest.class
)
public abstract class HttpEntityEnclosingRequest {

	/**
	 * Interface the merged request exposes to the client pointcut.
	 */
	public interface IFRHttpEntityEnclosingRequest {
	}
}
