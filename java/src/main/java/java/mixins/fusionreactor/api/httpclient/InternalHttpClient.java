package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.List;

/**
 * Template merged into HttpClient 4.3+'s InternalHttpClient, so the client pointcut reads the
 * client's cookies; the Proxy type stands for org.apache.http.client.CookieStore.
 */
@ClassMatcher(
	value = "org/apache/http/impl/client/InternalHttpClient",
	interfaceType = InternalHttpClient.IFRInternalHttpClient.class
)
public abstract class InternalHttpClient {

	// Placeholder bound to the target's own field after merging.
	private Proxy$CookieStore cookieStore;

	/**
	 * The cookies are copied into a new list, so later changes to the store do not show in it. A
	 * client with no cookie store gives null.
	 */
	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/InternalHttpClient$Proxy$CookieStore", newName = "org/apache/http/client/CookieStore"))
	public List<Object> $fr$getCookies() {
		// Read once into a local so that the null check and the getCookies call see the same
		// store.
		final Proxy$CookieStore store = cookieStore;
		return store == null ? null : new ArrayList<Object>(store.getCookies());
	}

	public interface Proxy$CookieStore {
		List getCookies();
	}

	/**
	 * Interface the merged client exposes to the client pointcut.
	 */
	public interface IFRInternalHttpClient {
		List<Object> $fr$getCookies();
	}
}
