package com.valbevan.fusionreactor.sdk.attributes.otelsemantic;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;
import com.valbevan.fusionreactor.sdk.trace.span.TrackedSpan;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.semconv.ClientAttributes;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.HttpAttributes;
import io.opentelemetry.semconv.NetworkAttributes;
import io.opentelemetry.semconv.ServerAttributes;
import io.opentelemetry.semconv.UrlAttributes;
import io.opentelemetry.semconv.UserAgentAttributes;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Support for setting semantic attributes for http spans.
 */
public class HttpSemanticAttributes {

  /**
   * Chosen once when the class loads, so later changes to the system property have no effect on
   * routes.
   */
  private static final RouteProcessor ROUTE_PROCESSOR =
      RouteProcessor.get(System.getProperty("fr.observability.trace.attributes.route.query_params"));

  /**
   * Retrieve semantic attributes for a server http request and update the span name if it was not set already.
   * The full url is built from Request/RequestURL with the query string appended when present.
   */
  public static Attributes getWebRequestSemanticAttributes(BaseTransaction txn, Span span) {

    final AttributesBuilder attrsBuilder = Attributes.builder();

    // Query string should be read from the QueryString property instead of Request/Querystring.
    String queryString;

    if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
      attrsBuilder.put(NetworkAttributes.NETWORK_PEER_ADDRESS,
          AttributesUtils.getTxnPropString(txn, "ClientAddress"));

      final Integer clientPort =
          (Integer) txn.getPropertyUnsafe("ClientPort");
      // A port of zero or below is treated as unknown and left out.
      if (clientPort != null && clientPort > 0) {
        attrsBuilder.put(ClientAttributes.CLIENT_PORT,
            clientPort.longValue());
      }
      final Object clientHostName = txn.getPropertyUnsafe("ClientHostName");
      if (clientHostName != null) {
        attrsBuilder.put(ClientAttributes.CLIENT_ADDRESS,
            clientHostName.toString());
      }
      queryString = AttributesUtils.getTxnPropString(txn, "QueryString");
    } else {
      // From here on the masked form is used everywhere, including the route, so a tracked key
      // still shows up in the route as key=?.
      queryString = obfuscateQueryString(AttributesUtils.getTxnPropString(txn, "QueryString"));
    }

    attrsBuilder.put(HttpAttributes.HTTP_REQUEST_METHOD, getServerRequestMethod(txn));

    if (queryString != null && !queryString.isEmpty()) {
      attrsBuilder.put(UrlAttributes.URL_FULL, AttributesUtils.getTxnPropString(txn, "Request/RequestURL") + "?" + queryString);
    } else {
      attrsBuilder.put(UrlAttributes.URL_FULL, AttributesUtils.getTxnPropString(txn, "Request/RequestURL"));
    }

    HttpFlavour.setHttpFlavour(attrsBuilder, AttributesUtils.getTxnPropString(txn, "Request/Protocol"));

    // Prefer the User-Agent header, falling back to the lower-case header name.
    final String userAgentHeader = AttributesUtils.getTxnPropString(txn, "Request/Header/" + "User-Agent");
    if (userAgentHeader != null) {
      attrsBuilder.put(UserAgentAttributes.USER_AGENT_ORIGINAL, userAgentHeader);
    } else {
      attrsBuilder.put(
          UserAgentAttributes.USER_AGENT_ORIGINAL,
          AttributesUtils.getTxnPropString(txn,
              "Request/Header/" + "user-agent"));
    }

    // The route is the request URI with query parameters appended or filtered according to
    // ROUTE_PROCESSOR; with the no-op processor it is just the URI.
    final String route = ROUTE_PROCESSOR.process(
        AttributesUtils.getTxnPropString(txn, "Request/RequestURI"),
        queryString);
    attrsBuilder.put(HttpAttributes.HTTP_ROUTE, route);

    // The span is renamed only if nothing has renamed it already; a null route falls back to the
    // HTTP name built from the sub-flavour.
    if (!((TrackedSpan) txn._getTrackedSpan()).hasUpdatedSpanName()) {
      // set the name of the span:
      //   use the route, or `HTTP [method]` if there is none
      //   update only if the span name was not set already
      if (route != null) {
        span.updateName(route);
      } else {
        updateSpanNameStandard(txn.getSubFlavour(), span);
      }

    }

    // status
    handleStatusCode(txn, attrsBuilder, EStatusCodeChecker.SERVER);


    attrsBuilder.put(UrlAttributes.URL_SCHEME,
        getServerUrlScheme(txn));

    // error.type -> see handleStatusCode function

    setRequestHeaderValues(txn, attrsBuilder);
    // The content-length and content-type values below are put after the configured headers, so
    // for the same attribute key these values are the ones kept.
    setResponseHeaderValues(txn, attrsBuilder);

    final Integer requestContentLength = (Integer) txn.getPropertyUnsafe("Request/ContentLength");
    // Only a positive request length is recorded; zero is skipped.
    if (requestContentLength != null && requestContentLength > 0) {
      attrsBuilder.put(HttpAttributes.HTTP_REQUEST_HEADER.getAttributeKey("content-length"), Collections.singletonList(
          requestContentLength.toString()));
    }
    final Object requestContentType = txn.getPropertyUnsafe("Request/ContentType");
    if (requestContentType instanceof String) {
      attrsBuilder.put(HttpAttributes.HTTP_REQUEST_HEADER.getAttributeKey("content-type"), Collections.singletonList(
          (String) requestContentType));
    }
    // Response length -1 means unknown and is skipped, while zero is still recorded.
    final Number responseContentLength = (Number) txn.getPropertyUnsafe("Response/ContentLength");
    // handle the unknown value of -1
    if (responseContentLength != null && responseContentLength.longValue() != -1) {
      attrsBuilder.put(HttpAttributes.HTTP_RESPONSE_HEADER.getAttributeKey("content-length"),
          Collections.singletonList(String.valueOf(responseContentLength.longValue())));
    }
    final Object responseContentType = txn.getPropertyUnsafe("Response/ContentType");
    if (responseContentType instanceof String) {
      attrsBuilder.put(HttpAttributes.HTTP_RESPONSE_HEADER.getAttributeKey("content-type"), Collections.singletonList(
          (String) responseContentType));
    }

    return attrsBuilder.build();
  }

  public static String getServerRequestMethod(final BaseTransaction txn) {
    return AttributesUtils.getTxnPropString(txn, "Request/Method");
  }

  /**
   * Returns the url scheme of the request, or null if it is unknown.
   */
  public static String getServerUrlScheme(final BaseTransaction txn) {
    // A missing Request/Secure property gives a null scheme rather than a guess.
    final Boolean secure = (Boolean) txn.getPropertyUnsafe("Request/Secure");
    if (secure == null) {
      return null;
    }
    return secure ? "https" : "http";
  }

  /**
   * Maps a protocol string to the network.protocol.name and optional network.protocol.version
   * attributes.
   */
  private enum HttpFlavour {
    HTTP_1_0("http", "1.0"),
    HTTP_1_1("http", "1.1"),
    HTTP_2("http", "2.0"),
    SPDY("spdy", null),
    QUIC("QUIC", null);

    final String name;
    final String version;

    HttpFlavour(String name, String version) {
      this.name = name;
      this.version = version;
    }

    private static HttpFlavour getFromString(String flavour) {
      if (flavour == null) {
        return null;
      }
      // Matching is case-insensitive; for example, h2 becomes H2, maps to HTTP_2 and yields name
      // http with version 2.0.
      switch (flavour.toUpperCase()) {
        case "HTTP/1.0":
          return HTTP_1_0;
        case "HTTP/1.1":
          return HTTP_1_1;
        case "H2":
        case "HTTP/2":
        case "HTTP/2.0":
          return HTTP_2;
        case "SPDY/3.1":
        case "SPDY":
          return SPDY;
        case "QUIC":
          return QUIC;
        default:
          return null;
      }
    }

    protected static void setHttpFlavour(final AttributesBuilder attrsBuilder, final String protocol) {
      HttpFlavour httpFlv = HttpFlavour.getFromString(protocol);
      // An unknown or null protocol adds no protocol attributes at all.
      if (httpFlv == null) {
        return;
      }
      attrsBuilder.put(NetworkAttributes.NETWORK_PROTOCOL_NAME, httpFlv.name);
      // SPDY and QUIC have no version, so only the name is recorded for them.
      if (httpFlv.version != null) {
        attrsBuilder.put(NetworkAttributes.NETWORK_PROTOCOL_VERSION, httpFlv.version);
      }
    }
  }

  private static void updateSpanNameStandard(final String method,
      final Span span) {
    // A null or empty method gives just HTTP; GET gives HTTP GET.
    span.updateName("HTTP" + (method == null || method.isEmpty() ? "" : " " + method) );
  }

  /**
   * Decides which status codes count as errors: for SERVER, 503 and 99 are errors but 404 is not;
   * CLIENT also treats 404 as an error.
   */
  enum EStatusCodeChecker {

    SERVER {
      @Override
      boolean isError(final int statusCode) {
        return statusCode >= 500 || statusCode < 100;
      }
    }, CLIENT {
      @Override
      boolean isError(final int statusCode) {
        return statusCode >= 400 || statusCode < 100;
      }
    };

    abstract boolean isError(final int statusCode);

  }

  /**
   * Retrieve semantic attributes for a client http call
   */
  public static Attributes getClientSemanticAttributes(final BaseTransaction txn,
      final Span span) {

    final AttributesBuilder attrsBuilder = Attributes.builder();

    if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
      // should be set for a client http call
      final String serverAddress = AttributesUtils.getTxnInternalPropString(txn, "__txn_data_source");
      if (serverAddress != null) {
        attrsBuilder.put(ServerAttributes.SERVER_ADDRESS, serverAddress);
      }

      final Integer serverPort = (Integer) txn.getInternalProperty(
          "__txn_ds_port");
      if (serverPort != null) {
        attrsBuilder.put(ServerAttributes.SERVER_PORT, serverPort.longValue());
      }
    }

    final String queryString = AttributesUtils.getTxnPropString(txn, "QueryString");
    // Only null skips the '?', so an empty query string yields the Url followed by a bare '?'.
    if (queryString != null) {
      attrsBuilder.put(UrlAttributes.URL_FULL, AttributesUtils.getTxnPropString(txn, "Url") +
          "?" + (AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES ? obfuscateQueryString(queryString) : queryString));
    } else {
      attrsBuilder.put(UrlAttributes.URL_FULL, AttributesUtils.getTxnPropString(txn, "Url"));
    }

    // status
    handleStatusCode(txn, attrsBuilder, EStatusCodeChecker.CLIENT);

    // error.type -> see handleStatusCode function
    if (txn.getSubFlavour() != null) {
      // name the span `HTTP [method]`
      updateSpanNameStandard(txn.getSubFlavour(), span);
      // The request method is taken from the sub-flavour, the same value used to name the span.
      attrsBuilder.put(HttpAttributes.HTTP_REQUEST_METHOD, txn.getSubFlavour());
    }

    // The client protocol is read from the internal Response/Protocol property, whereas the server
    // path uses Request/Protocol.
    HttpFlavour.setHttpFlavour(attrsBuilder, AttributesUtils.getTxnInternalPropString(txn, "Response/Protocol"));

    // add request/response headers
    setRequestHeaderValues(txn, attrsBuilder);
    setResponseHeaderValues(txn, attrsBuilder);

    return attrsBuilder.build();
  }

  /**
   * Stays null until updateRequestHeaderNames is called; setRequestHeaderValues iterates it
   * directly.
   */
  private static List<String> REQUEST_HEADER_NAMES = null;

  /**
   * Stays null until updateResponseHeaderNames is called; setResponseHeaderValues iterates it
   * directly.
   */
  private static List<String> RESPONSE_HEADER_NAMES = null;

  public static List<String> parseCommaSeparatedHeadersList(String headersList) {
    if (headersList == null || headersList.isEmpty()) {
      return Collections.emptyList();
    }
    // Commas and semicolons both separate names, and empty entries and duplicates are dropped
    // without trimming; for example, Accept,,X-Id;Accept becomes [Accept, X-Id].
    return Arrays.asList(headersList.split("[,;]")).stream().filter(header -> !header.isEmpty()).distinct().collect(
        Collectors.toList());
  }

  private static void setRequestHeaderValues(final BaseTransaction txn, final AttributesBuilder attrsBuilder) {

    for (String headerName : REQUEST_HEADER_NAMES) {
      // The header is looked up with the configured name as written, but the attribute key uses
      // its lower-case form.
      final String headerValue = AttributesUtils.getTxnPropString(txn, "Request/Header/" + headerName);
      if (headerValue != null && !headerValue.isEmpty()) {
        // technically http.request.header can accept multiple string values but because we are here retrieving only one value per key
        // we send it as array of size 1
        attrsBuilder.put(HttpAttributes.HTTP_REQUEST_HEADER.getAttributeKey(headerName.toLowerCase()),
            Collections.singletonList(
                headerValue));
      }
    }
  }

  private static void setResponseHeaderValues(final BaseTransaction txn, final AttributesBuilder attrsBuilder) {

    for (String headerName : RESPONSE_HEADER_NAMES) {
      // The header is looked up with the configured name as written, but the attribute key uses
      // its lower-case form.
      final String headerValue = AttributesUtils.getTxnPropString(txn, "Response/Header/" + headerName);
      if (headerValue != null && !headerValue.isEmpty()) {
        // technically http.response.header can accept multiple string values but because we are here retrieving only one value per key
        // we send it as array of size 1
        attrsBuilder.put(HttpAttributes.HTTP_RESPONSE_HEADER.getAttributeKey(headerName.toLowerCase()),
            Collections.singletonList(
                headerValue));
      }
    }
  }

  /**
   * Update the list of request headers to be added as span attributes
   */
  public static void updateRequestHeaderNames(String headersList) {
    // Replaces the whole list, and the new list is used by both the server and client paths.
    REQUEST_HEADER_NAMES = parseCommaSeparatedHeadersList(headersList);
  }

  /**
   * Update the list of response headers to be added as span attributes
   */
  public static void updateResponseHeaderNames(String headersList) {
    // Replaces the whole list, and the new list is used by both the server and client paths.
    RESPONSE_HEADER_NAMES = parseCommaSeparatedHeadersList(headersList);
  }

  /**
   * Keeps each key and replaces its value with '?', leaving pairs without '=' unchanged; for
   * example, a=1&b&c=2 becomes a=?&b&c=?.
   */
  private static String obfuscateQueryString(final String queryString) {
    if (queryString == null) {
      return null;
    }
    final StringBuilder result = new StringBuilder(queryString.length());
    final String[] split = queryString.split("&");
    for (int i = 0; i < split.length; i++) {
      // separate the pairs with &
      if (i > 0 && i != split.length) {
        result.append('&');
      }
      final String pair = split[i];
      final boolean contains = pair.contains("=");
      // keep the key and mask the value
      if (contains) {
        // Only the first '=' splits the pair, so k=a=b becomes k=?.
        final int firstIndex = pair.indexOf('=');
        final String substring = pair.substring(0, firstIndex);

        result.append(substring).append('=').append('?');
      } else {
        result.append(pair);
      }
    }

    return result.toString();
  }

  /**
   * Records http.response.status_code and, when the checker flags the code, error.type as the
   * code's text, for example 503.
   */
  private static void handleStatusCode(final BaseTransaction txn, final AttributesBuilder attrsBuilder, EStatusCodeChecker checker) {
    final Object prop = txn.getPropertyUnsafe("StatusCode");

    // A missing or non-Integer StatusCode is treated as unknown, and error.type is always set in
    // that case.
    if (prop instanceof Integer) {
      final Integer statusCode = (Integer) prop;
      attrsBuilder.put(HttpAttributes.HTTP_RESPONSE_STATUS_CODE, statusCode.intValue());
      if (checker.isError(statusCode)) {
        attrsBuilder.put(ErrorAttributes.ERROR_TYPE, statusCode.toString());
      }
    } else {
      // Status code was unknown: use the exception type if there is one, otherwise _OTHER.
      if (txn.getTrappedThrowable() != null) {
        attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
      } else {
        attrsBuilder.put(ErrorAttributes.ERROR_TYPE, "_OTHER");
      }
    }
  }

  @FunctionalInterface
  protected interface RouteProcessor {
    String process(String route, String queryString);

    /**
     * A null or empty property means no query parameters in the route, and all (any case, trimmed)
     * keeps the whole query string.
     */
    static RouteProcessor get(String queryStrProp) {
      if (queryStrProp == null || queryStrProp.isEmpty()) {
        return NoopProcessor.get();
      }
      if ("all".equals(queryStrProp.toLowerCase(Locale.ROOT).trim())) {
        return FullQueryStringRouteProcessor.get();
      }
      // Any other value is a comma-separated list of keys, lower-cased and trimmed; for example,
      // id, Page ,, gives the set {id, page}, and a value with only commas falls back to the no-op
      // processor.
      final String[] split = queryStrProp.split(",");
      final Set<String> trackedKeys = new HashSet<>(split.length);
      for (String part : split) {
        final String key = part.toLowerCase(Locale.ROOT).trim();
        if (!key.isEmpty()) {
          trackedKeys.add(key);
        }
      }

      if (trackedKeys.isEmpty()) {
        return NoopProcessor.get();
      }

      return new FilteredQueryStringRouteProcessor(trackedKeys);
    }
  }

  /**
   * Returns the route unchanged, ignoring the query string.
   */
  protected static class NoopProcessor implements RouteProcessor {
    private static final NoopProcessor INSTANCE = new NoopProcessor();

    public static RouteProcessor get() {
      return INSTANCE;
    }

    @Override
    public String process(final String route, final String queryString) {
      return route;
    }
  }

  protected static class FullQueryStringRouteProcessor implements RouteProcessor {
    private static final FullQueryStringRouteProcessor INSTANCE = new FullQueryStringRouteProcessor();

    public static RouteProcessor get() {
      return INSTANCE;
    }

    @Override
    public String process(final String route, final String queryString) {
      if (queryString != null && !queryString.isEmpty()) {
        // For example, route /a with query x=1 gives /a?x=1.
        return route + '?' + queryString;
      }
      return route;
    }
  }

  /**
   * Keeps only the parameters whose key, lower-cased and trimmed, is in trackedKeys, copied
   * verbatim and in their original order.
   */
  protected static class FilteredQueryStringRouteProcessor implements RouteProcessor {

    final Set<String> trackedKeys;

    public FilteredQueryStringRouteProcessor(Set<String> trackedKeys) {
      this.trackedKeys = trackedKeys;
    }

    @Override
    public String process(final String route, final String queryString) {
      if (queryString != null && !queryString.isEmpty()) {
        final StringBuilder filtered = new StringBuilder(queryString.length());
        final String[] split = queryString.split("&");
        for (String param : split) {
          final int eqIdx = param.indexOf('=');
          // A parameter without '=' is matched by its whole text; for example, with tracked key
          // page, Page=2&sort=x keeps Page=2.
          final String key = (eqIdx == -1 ? param : param.substring(0, eqIdx)).toLowerCase(
              Locale.ROOT).trim();

          if (trackedKeys.contains(key)) {
            if (filtered.length() > 0) {
              filtered.append('&');
            }
            filtered.append(param);
          }
        }

        // When no parameter matches, the bare route is returned with no trailing '?'.
        if (filtered.length() == 0) {
          return route;
        }

        return route + '?' + filtered;
      }
      return route;
    }
  }

}
