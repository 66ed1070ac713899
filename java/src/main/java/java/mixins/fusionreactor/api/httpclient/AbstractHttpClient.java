package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.List;

/**
 * Template merged into the pre-4.3 AbstractHttpClient, so the client pointcut reads the client's
 * cookies; the Proxy type stands for org.apache.http.client.CookieStore.
 */
@ClassMatcher(
	value = "org/apache/http/impl/client/AbstractHttpClient",
	interfaceType = AbstractHttpClient.IFRAbstractHttpClient.class
)
public abstract class AbstractHttpClient {

	// Placeholder bound to the target's own method after merging.
	public Proxy$CookieStore getCookieStore() {
		return null;
	}

	/**
	 * The mapping retypes the store as the real CookieStore, so after merging the call reaches the
	 * client's own getCookieStore.
	 */
	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/AbstractHttpClient$Proxy$CookieStore", newName = "org/apache/http/client/CookieStore"))
	public List<Object> $fr$getCookiesOld() {
		final Proxy$CookieStore store = getCookieStore();
		// Returns null when the client has no store. Otherwise it returns a copy, so later changes
		// to the store leave the returned list as it was.
		return store == null ? null : new ArrayList<Object>(store.getCookies());
	}

	/**
	 * Declares only the one method this template calls on the store.
	 */
	public interface Proxy$CookieStore {
		List getCookies();
	}

	/**
	 * Interface the merged client exposes to the client pointcut.
	 */
	public interface IFRAbstractHttpClient {
		List<Object> $fr$getCookiesOld();
	}
}
