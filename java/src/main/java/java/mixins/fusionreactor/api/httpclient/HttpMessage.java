package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Template merged into Apache HttpClient messages, so the client pointcut reads their headers
 * through IFRHttpMessage; the Proxy type stands for org.apache.http.Header.
 */
@ClassMatcher(
	implementz = "org/apache/http/HttpMessage",
	packageRestraint = "org/apache/http",
	interfaceType = HttpMessage.IFRHttpMessage.class
)
public abstract class HttpMessage {

	// Placeholder bound to the target's own method after merging.
	public Proxy$Header[] getAllHeaders() {
		return null;
	}

	/**
	 * The mapping renames the proxy header type to org.apache.http.Header, so the call binds to
	 * the target's own getAllHeaders. The result is typed Object[] so callers need no HttpClient
	 * types.
	 */
	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpMessage$Proxy$Header", newName = "org/apache/http/Header"))
	public Object[] $fr$getAllHeaders() {
		return getAllHeaders();
	}

	public interface Proxy$Header {
	}

	/**
	 * Interface the merged message exposes to the client pointcut.
	 */
	public interface IFRHttpMessage {
		/**
		 * Must match the $fr$ method above by name and signature, since the merged message is used
		 * through this interface.
		 */
		Object[] $fr$getAllHeaders();
	}
}
