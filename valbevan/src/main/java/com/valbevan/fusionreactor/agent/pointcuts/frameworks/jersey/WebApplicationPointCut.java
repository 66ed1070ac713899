package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL helpers of the Jersey pointcuts. (The web application pointcut itself is not part of this
 * agent; only these helpers, which the Grizzly pointcuts call, are.)
 */
public class WebApplicationPointCut {

  /**
   * @param query e.g. "a=1&amp;b=2&amp;a=3"
   * @return each decoded parameter name with its decoded values, in order of first appearance
   */
  public static Map<String, String[]> convertToMap(String query) {
    Map<String, String[]> parameters = new LinkedHashMap<>();
    // Empty pairs, as from "a=1&&b=2" or a trailing "&", are skipped. A null query throws
    // NullPointerException.
    for (String pair : query.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int equals = pair.indexOf('=');
      String name = decode(equals < 0 ? pair : pair.substring(0, equals));
      // A pair without "=" gets the value "", so "flag" maps to {""}. Only the first "=" splits,
      // so "a=b=c" maps "a" to {"b=c"}.
      String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
      String[] values = parameters.get(name);
      if (values == null) {
        values = new String[] {value};
      } else {
        // A repeated name grows its array by one and keeps its first position, so "a=1&b=2&a=3"
        // gives a → {"1", "3"}, then b → {"2"}.
        String[] more = new String[values.length + 1];
        System.arraycopy(values, 0, more, 0, values.length);
        more[values.length] = value;
        values = more;
      }
      parameters.put(name, values);
    }
    return parameters;
  }

  private static String decode(String text) {
    try {
      return URLDecoder.decode(text, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return text;
    }
  }

  /**
   * @return the URL without its query string
   */
  public static String removeQuery(String url) {
    // The cut is made at the first "?", so "/p?a=1?b" gives "/p". A URL without "?" is returned
    // unchanged.
    int query = url.indexOf('?');
    return query < 0 ? url : url.substring(0, query);
  }
}
