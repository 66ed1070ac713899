package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Template merged into Apache HttpClient responses, so the client pointcut reads the status,
 * protocol and headers through IFRHttpResponse; the Proxy types stand for org.apache.http classes
 * and are renamed by the mappings.
 */
@ClassMatcher(
	implementz = "org/apache/http/HttpResponse",
	packageRestraint = "org/apache/http",
	interfaceType = HttpResponse.IFRHttpResponse.class
)
public abstract class HttpResponse {

	// Placeholders bound to the target's own methods after merging.
	public Proxy$StatusLine getStatusLine() {
		return null;
	}

	public Proxy$ProtocolVersion getProtocolVersion() {
		return null;
	}

	public Proxy$Header[] getAllHeaders() {
		return null;
	}

	/**
	 * Returns Integer rather than int so that a missing status line can come back as null.
	 * Otherwise the code is boxed, e.g. 200.
	 */
	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$StatusLine", newName = "org/apache/http/StatusLine"))
	public Integer $fr$getStatusCode() {
		final Proxy$StatusLine statusLine = getStatusLine();
		return statusLine == null ? null : statusLine.getStatusCode();
	}

	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$ProtocolVersion", newName = "org/apache/http/ProtocolVersion"))
	public String $fr$getProtocolVersion() {
		// ProtocolVersion prints as e.g. "HTTP/1.1".
		final Proxy$ProtocolVersion version = getProtocolVersion();
		return version == null ? null : version.toString();
	}

	/**
	 * The headers pass through as Object[] so that the pointcut needs no HttpClient types. The
	 * result is null when the target returns null.
	 */
	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$Header", newName = "org/apache/http/Header"))
	public Object[] $fr$getAllHeaders() {
		return getAllHeaders();
	}

	/**
	 * An interface, so getStatusCode becomes an interface call on StatusLine after renaming.
	 */
	public interface Proxy$StatusLine {
		int getStatusCode();
	}

	// A class, so toString is a virtual call remapped to ProtocolVersion.
	public class Proxy$ProtocolVersion {
	}

	/**
	 * Never called on; it exists only so that the array type above can be renamed to Header[].
	 */
	public interface Proxy$Header {
	}

	/**
	 * Interface the merged response exposes to the client pointcut.
	 */
	public interface IFRHttpResponse {
		Integer $fr$getStatusCode();
		String $fr$getProtocolVersion();
		Object[] $fr$getAllHeaders();
	}
}
