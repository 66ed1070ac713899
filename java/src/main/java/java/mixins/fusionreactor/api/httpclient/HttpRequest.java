package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Template merged into Apache HttpClient requests, so the client pointcut reads the method and URI
 * through IFRHttpRequest; the Proxy type stands for org.apache.http.RequestLine.
 */
@ClassMatcher(
	implementz = "org/apache/http/HttpRequest",
	packageRestraint = "org/apache/http",
	interfaceType = HttpRequest.IFRHttpRequest.class
)
public abstract class HttpRequest {

	// Placeholder bound to the target's own method after merging.
	public Proxy$RequestLine getRequestLine() {
		return null;
	}

	/**
	 * The mapping rewrites Proxy$RequestLine to RequestLine, so getRequestLine and getUri resolve
	 * against the merged class.
	 */
	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$RequestLine", newName = "org/apache/http/RequestLine"))
	public String $fr$getUri() {
		return getRequestLine().getUri();
	}

	/**
	 * Same mapping as $fr$getUri; the method comes from the same request line, e.g. "GET".
	 */
	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$RequestLine", newName = "org/apache/http/RequestLine"))
	public String $fr$getMethod() {
		return getRequestLine().getMethod();
	}

	/**
	 * Declares only the two methods called above; after renaming they bind to RequestLine's own
	 * methods.
	 */
	public interface Proxy$RequestLine {
		String getMethod();
		String getUri();
	}

	/**
	 * Interface the merged request exposes to the client pointcut.
	 */
	public interface IFRHttpRequest {
		String $fr$getUri();
		String $fr$getMethod();
	}
}
