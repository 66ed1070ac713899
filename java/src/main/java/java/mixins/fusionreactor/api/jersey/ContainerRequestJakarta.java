/*
 * Builds the same templated route and path-parameter map as ContainerRequest, step for step, for
 * the same target class. The differences are that its Mapping entries name jakarta/ws/rs/core
 * types and its method names end in Jakarta. The route is the normalised base path followed by the
 * matched templates in reverse list order. The map joins multiple values per key with ", ". Each
 * method returns null when the uri info is not a Proxy$1 or has no templates or parameters.
 */
package java.mixins.fusionreactor.api.jersey;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ClassMatcher (
	value="org/glassfish/jersey/server/ContainerRequest",
	interfaceType = ContainerRequestJakarta.$fr$IContainerRequest.class
)
public class ContainerRequestJakarta {

	public URI getBaseUri() {
		return null;
	}

	public Proxy$4 getUriInfo() {
		return null;
	}

	@MixinMethod (
                mappings = {
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequestJakarta$Proxy$1", newName="org/glassfish/jersey/server/ExtendedUriInfo"),
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequestJakarta$Proxy$4", newName="jakarta/ws/rs/core/UriInfo"),
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequestJakarta$Proxy$2", newName="org/glassfish/jersey/uri/PathTemplate"),
                }
        )
	public String $fr$getTemplatedRouteJakarta() {
		Proxy$4 uriInfo = getUriInfo();
		// A null or non-Proxy$1 uri info ends the lookup with null, before any cast can throw.
		if (uriInfo == null || !(Proxy$1.class.isInstance(uriInfo))) {
			return null;
		}
		// List<org.glassfish.jersey.uri.PathTemplate> uriInfo.getMatchedTemplates()
		Proxy$1 extendedUriInfo = (Proxy$1)uriInfo;
		List<Proxy$2> matchedTemplates = extendedUriInfo.getMatchedTemplates();
		// No route is produced without at least one matched template, even when a base path
		// exists.
		if (matchedTemplates == null || matchedTemplates.isEmpty()) {
			return null;
		}

		StringBuilder route = new StringBuilder();
		URI baseUri = getBaseUri();
		if (baseUri != null) {
			// The base path is optional. When it is null, the route starts directly with the first
			// template appended.
			route.append(JerseyUtils.normalisePath(baseUri.getPath()));
		}
		// Reverse order: for matched templates ["/{id}", "/orders"], "/orders" is appended before
		// "/{id}".
		for (int i = matchedTemplates.size() - 1; i >= 0; --i) {
			route.append(JerseyUtils.normalisePath(matchedTemplates.get(i).getTemplate()));
		}
		return route.toString();
	}

	@MixinMethod (
                mappings = {
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequestJakarta$Proxy$1", newName="org/glassfish/jersey/server/ExtendedUriInfo"),
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequestJakarta$Proxy$4", newName="jakarta/ws/rs/core/UriInfo"),
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequestJakarta$Proxy$3", newName="jakarta/ws/rs/core/MultivaluedMap"),
                }
        )
	public Map<String,String> $fr$getTemplatePathParamsJakarta() {
		Proxy$4 uriInfo = getUriInfo();
		if (uriInfo == null || !(Proxy$1.class.isInstance(uriInfo))) {
			return null;
		}

		Proxy$1 extendedUriInfo = (Proxy$1)uriInfo;
		// Returns MultivaluedMap
		Proxy$3 pathParameters = extendedUriInfo.getPathParameters(); 
		// Null for a missing or empty parameter map. An empty map can still be returned if every
		// entry is skipped.
		if (pathParameters == null || pathParameters.isEmpty()) {
			return null;
		}

		Map<String,String> templateVariablesKeyValueMap = new HashMap<String,String>();
		for (Map.Entry<String,List<String>> pathParameter : pathParameters.entrySet()) {
			String key = pathParameter.getKey();
			List<String> values = pathParameter.getValue();
			// Skips keys that are null or empty and value lists that are null or empty.
			if (key == null || key.isEmpty() || values == null || values.isEmpty()) {
				continue;
			}

			StringBuilder sb = new StringBuilder();

			// Joins values with ", " in list order, so ["a", "b", "c"] becomes "a, b, c".
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(values.get(i));
			}
			// A value list holding only one empty string produces nothing, so that key is left out
			// of the map.
			if (sb.length() > 0) {
				templateVariablesKeyValueMap.put(key, sb.toString());
			}
		}
		
		// A HashMap, so the order of entries does not follow the parameter map.
		return templateVariablesKeyValueMap;
	}

	public interface Proxy$4{

	}

	public interface Proxy$3 extends Map<String, List<String>> {

	}

	public class Proxy$2 {
		public String getTemplate() {
			return null;
		}
	}

	// Lists the two calls made on the uri info once it passes the isInstance check.
	public interface Proxy$1 {
		public List<Proxy$2> getMatchedTemplates();
		public Proxy$3 getPathParameters();
	}

	// ClassMatcher names this as the interfaceType, so it must match the Jakarta-suffixed
	// MixinMethod signatures.
	public interface $fr$IContainerRequest {
		String $fr$getTemplatedRouteJakarta();
		Map<String,String> $fr$getTemplatePathParamsJakarta();
	}
}
