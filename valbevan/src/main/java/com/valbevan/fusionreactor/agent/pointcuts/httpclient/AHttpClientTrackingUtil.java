package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.utils.Reflection;

import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records an outgoing HTTP call on its transaction, in the properties the SDK's HTTP client
 * attributes read: "Url", "QueryString", the sub-flavour as method, the internal "__txn_data_source"
 * (host) and "__txn_ds_port", and "Request/Header/&lt;name&gt;" / "Response/Header/&lt;name&gt;".
 */
public class AHttpClientTrackingUtil {

    public static void setTransactionCookies(BaseTransaction transaction, List<Object> cookies) {
        // A null or empty list records nothing. Each cookie is stored as its String.valueOf text,
        // so a null entry becomes "null".
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        List<String> values = new ArrayList<>();
        for (Object cookie : cookies) {
            values.add(String.valueOf(cookie));
        }
        transaction.setPropertyUnsafe("Request/Cookies", values);
    }

    public static void setTransactionRequestHeaders(BaseTransaction transaction, Object[] headers) {
        setHeaders(transaction, "Request/", headers);
    }

    public static void setTransactionResponseHeaders(BaseTransaction transaction, Object[] headers) {
        setHeaders(transaction, "Response/", headers);
    }

    /**
     * @param headers org.apache.http.Header objects (getName, getValue)
     */
    private static void setHeaders(BaseTransaction transaction, String prefix, Object[] headers) {
        if (headers == null) {
            return;
        }
        // The LinkedHashSet keeps each name once, in first-seen order. A repeated header writes
        // its property again, so the last value wins.
        Set<String> names = new LinkedHashSet<>();
        for (Object header : headers) {
            Object name = Reflection.callMethod("getName", null, header, null);
            // A header whose name comes back null is left out of both the names and the
            // properties.
            if (name != null) {
                names.add(name.toString());
                transaction.setPropertyUnsafe(prefix + "Header/" + name, Reflection.callMethod("getValue", null, header, null));
            }
        }
        // This is written even for an empty array, as an empty set. Only a null array skips it.
        transaction.setPropertyUnsafe(prefix + "HeaderNames", names);
    }

    /**
     * Records the target of the call: URL without query, query string, method, host and port.
     */
    public static void deconstructURI(String host, String scheme, URI uri, String method, BaseTransaction transaction) {
        if (method != null) {
            transaction.setSubFlavour(method);
        }
        // Without an explicit port, "https" gives 443 and "http" gives 80, compared ignoring case.
        // Any other scheme gives -1, so no port property is set.
        int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(scheme) ? 443 : "http".equalsIgnoreCase(scheme) ? 80 : -1;
        String url = (scheme != null ? scheme + "://" : "") + (host != null ? host : "") + (uri.getPort() != -1 ? ":" + uri.getPort() : "")
                + (uri.getRawPath() != null ? uri.getRawPath() : "");
        transaction.setPropertyUnsafe("Url", url);
        transaction.setDescription(url);
        if (uri.getRawQuery() != null) {
            transaction.setPropertyUnsafe("QueryString", uri.getRawQuery());
        }
        if (host != null) {
            transaction.setInternalProperty("__txn_data_source", host);
        }
        if (port != -1) {
            transaction.setInternalProperty("__txn_ds_port", port);
        }
    }

    /**
     * A call answered with a status of 400 or more is in error.
     */
    public static void setInError(BaseTransaction transaction, int statusCode) {
        // 399 is not an error, while 400 and 503 are. The flag is only ever set here, never
        // cleared.
        if (statusCode >= 400) {
            transaction.setFlaggedAsError(true);
        }
    }

    /**
     * Body tracking of JSON requests; it needs the boot JSON data tracker, which no part of the
     * agent provides, so nothing is recorded.
     */
    public static void wrapJson(HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest request, BaseTransaction transaction, boolean isRequest) {
    }

    /**
     * Body tracking of JSON responses; see the request form.
     */
    public static void wrapJson(HttpResponse.IFRHttpResponse response, BaseTransaction transaction, boolean isRequest) {
    }
}
