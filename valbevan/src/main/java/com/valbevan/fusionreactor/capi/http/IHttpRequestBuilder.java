/*
 * Fluent contract for configuring and creating an outgoing HTTP request: each setter returns the
 * builder, so headers, body, method, compression, content type, encoding, timeout, authentication,
 * redirects and proxy settings can be chained before build() yields an IHttpRequest. The interface
 * also supplies shared content-type and encoding strings and a default timeout.
 */
package com.valbevan.fusionreactor.capi.http;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface IHttpRequestBuilder {
    /**
     * Read once, when the interface is initialised, from the system property fr.http.proxyTimeout;
     * Integer.getInteger falls back to 30000 milliseconds when the property is absent or is not a
     * valid integer.
     */
    Integer TIMEOUT_DEFAULT = Integer.getInteger("fr.http.proxyTimeout", 30000);


    String APPLICATION_SMILE = "application/smile";
    String APPLICATION_JSON = "application/json";
    String PLAIN_TEXT = "text/plain";
    String GZIP = "gzip";

    IHttpRequestBuilder withHeader(String key, String value);

    IHttpRequestBuilder withHeaders(Map<String, String> headers);

    IHttpRequestBuilder withEntity(String entity);

    IHttpRequestBuilder withEntity(InputStream stream);

    IHttpRequestBuilder withEntity(File file);

    IHttpRequestBuilder withEntity(Map<String, String> data);

    IHttpRequestBuilder withEntity(byte[] data);

    IHttpRequestBuilder withMethod(Method method);

    IHttpRequestBuilder withCompression();

    IHttpRequestBuilder withContentType(String contentType);

    IHttpRequestBuilder withEncoding(String encoding);

    IHttpRequestBuilder withTimeout(int timeoutInMillis);

    IHttpRequestBuilder enableAuth(IHttpRequestBuilder.Auth authMethod, String username, String password);

    IHttpRequestBuilder withPreAuth();

    IHttpRequestBuilder followRedirects(boolean redirect);

    IHttpRequestBuilder enableProxy();

    IHttpRequestBuilder enableProxy(String host, int port);

    IHttpRequestBuilder enableProxy(String host, int port, Auth authMethod, String username, String password);

    /**
     * Widest proxy overload, taking the plain host and port forms plus credentials and two extra
     * domain and workstation values.
     */
    IHttpRequestBuilder enableProxy(String host, int port, Auth authMethod, String username, String password, String ntdomainValue, String ntworkstationValue);

    IHttpRequest build();

    enum Method {
        GET,
        POST,
        HEAD,
        PATCH
    }

    enum Auth {
        BASIC,
        DIGEST,
        NTLM,
        NONE
    }
}
