package java.mixins.fusionreactor.api.jersey;

/**
 * Helpers for the Jersey templates, which run inside Jersey's own classes.
 */
public class JerseyUtils {
	/**
	 * Gives a path segment one leading slash and no trailing slash, so segments join into a route,
	 * e.g. "api/" gives "/api"; null, "" and "/" give "".
	 */
	public static String normalisePath(final String path) {
		if (path == null) {
			return "";
		}
		int end = path.length();
		// Strips every trailing slash, e.g. "/a//" gives "/a".
		while (end > 0 && path.charAt(end - 1) == '/') {
			--end;
		}
		if (end == 0) {
			return "";
		}
		final String trimmed = path.substring(0, end);
		// Adds a slash only when it is missing, so "/a" stays as it is.
		return trimmed.charAt(0) == '/' ? trimmed : "/" + trimmed;
	}
}
