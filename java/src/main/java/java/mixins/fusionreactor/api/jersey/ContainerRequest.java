/*
 * Derives a templated route string and a map of path parameters from a request's uri info. Both
 * only work when that object is a Proxy$1, which offers matched templates and path parameters. The
 * route is the normalised base path followed by each matched template, from last to first, each
 * passed through JerseyUtils.normalisePath. The parameter map joins multiple values per key with
 * ", ". Both methods return null when there is nothing to report, and $fr$IContainerRequest
 * exposes them to callers.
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
	interfaceType = ContainerRequest.$fr$IContainerRequest.class
)
public class ContainerRequest {

	public URI getBaseUri() {
		return null;
	}

	public Proxy$4 getUriInfo() {
		return null;
	}

	@MixinMethod (
                mappings = {
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$1", newName="org/glassfish/jersey/server/ExtendedUriInfo"),
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$4", newName="javax/ws/rs/core/UriInfo"),
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$2", newName="org/glassfish/jersey/uri/PathTemplate"),
                }
        )
	public String $fr$getTemplatedRoute() {
		Proxy$4 uriInfo = getUriInfo();
		// Any other uri info type cannot supply matched templates, so the method gives up with
		// null instead of failing on the cast.
		if (uriInfo == null || !(Proxy$1.class.isInstance(uriInfo))) {
			return null;
		}
		// List<org.glassfish.jersey.uri.PathTemplate> uriInfo.getMatchedTemplates()
		Proxy$1 extendedUriInfo = (Proxy$1)uriInfo;
		List<Proxy$2> matchedTemplates = extendedUriInfo.getMatchedTemplates();
		// No matched templates means no route at all. The base path alone is not returned.
		if (matchedTemplates == null || matchedTemplates.isEmpty()) {
			return null;
		}

		StringBuilder route = new StringBuilder();
		URI baseUri = getBaseUri();
		if (baseUri != null) {
			route.append(JerseyUtils.normalisePath(baseUri.getPath()));
		}
		// Walks the list backwards. For templates ["/{id}", "/users"] and base "/api", the route
		// is normalised "/api", then "/users", then "/{id}".
		for (int i = matchedTemplates.size() - 1; i >= 0; --i) {
			route.append(JerseyUtils.normalisePath(matchedTemplates.get(i).getTemplate()));
		}
		return route.toString();
	}

	@MixinMethod (
                mappings = {
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$1", newName="org/glassfish/jersey/server/ExtendedUriInfo"),
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$4", newName="javax/ws/rs/core/UriInfo"),
                        @Mapping(oldName="java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$3", newName="javax/ws/rs/core/MultivaluedMap"),
                }
        )
	public Map<String,String> $fr$getTemplatePathParams() {
		Proxy$4 uriInfo = getUriInfo();
		// Same guard as for the route: null unless the uri info is a Proxy$1.
		if (uriInfo == null || !(Proxy$1.class.isInstance(uriInfo))) {
			return null;
		}

		Proxy$1 extendedUriInfo = (Proxy$1)uriInfo;
		// Returns MultivaluedMap
		Proxy$3 pathParameters = extendedUriInfo.getPathParameters(); 
		// Null here, but the map returned below can still be empty if every entry is skipped, so
		// callers must handle both.
		if (pathParameters == null || pathParameters.isEmpty()) {
			return null;
		}

		Map<String,String> templateVariablesKeyValueMap = new HashMap<String,String>();
		for (Map.Entry<String,List<String>> pathParameter : pathParameters.entrySet()) {
			String key = pathParameter.getKey();
			List<String> values = pathParameter.getValue();
			// Drops entries with null or empty keys and null or empty value lists instead of
			// storing empty strings.
			if (key == null || key.isEmpty() || values == null || values.isEmpty()) {
				continue;
			}

			StringBuilder sb = new StringBuilder();

			// Joins values in list order: key "id" with ["1", "2"] maps to "1, 2". A null element
			// is appended as "null".
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(values.get(i));
			}
			// A single empty value leaves the builder empty, so the key is skipped. Two empty
			// values give ", " and the key is kept.
			if (sb.length() > 0) {
				templateVariablesKeyValueMap.put(key, sb.toString());
			}
		}
		
		return templateVariablesKeyValueMap;
	}

	public interface Proxy$4{

	}

	// Typed as a map from name to list of strings, so the loop above can iterate entries directly.
	public interface Proxy$3 extends Map<String, List<String>> {

	}

	public class Proxy$2 {
		public String getTemplate() {
			return null;
		}
	}

	// Declares the only two calls the mixin methods make on the uri info.
	public interface Proxy$1 {
		public List<Proxy$2> getMatchedTemplates();
		public Proxy$3 getPathParameters();
	}

	// Named as interfaceType in ClassMatcher. Its signatures must match the two MixinMethod
	// methods.
	public interface $fr$IContainerRequest {
		String $fr$getTemplatedRoute();
		Map<String,String> $fr$getTemplatePathParams();
	}
}
