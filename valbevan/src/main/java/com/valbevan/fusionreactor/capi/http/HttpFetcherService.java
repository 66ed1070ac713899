package com.valbevan.fusionreactor.capi.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agent's HTTP client, on the JDK's HttpURLConnection. A request goes direct unless a proxy is
 * enabled on its builder; enableProxy() takes the JVM's own proxy settings (http(s).proxyHost ...).
 */
public class HttpFetcherService implements IHttpFetcherService {

    @Override
    public IHttpRequestBuilder builder(String url) {
        return new Builder(url);
    }

    @Override
    public IHttpResponse execute(IHttpRequest request) throws HttpException {
        // Only requests from this service's builder work; any other IHttpRequest fails with
        // ClassCastException, which is wrapped as HttpException below.
        Builder req = (Builder) request;
        try {
            URL url = new URL(req.url);
            // NO_PROXY, the default, connects directly; null, set by enableProxy(), lets
            // openConnection consult the ProxySelector.
            HttpURLConnection conn = (HttpURLConnection) (req.proxy == null ? url.openConnection() : url.openConnection(req.proxy));
            conn.setRequestMethod(req.method.name());
            // One timeout covers both connect and read; with HttpURLConnection, 0 means no limit.
            conn.setConnectTimeout(req.timeout);
            conn.setReadTimeout(req.timeout);
            conn.setInstanceFollowRedirects(req.followRedirects);
            if (req.authenticator != null) {
                conn.setAuthenticator(req.authenticator);
            }
            // body() must run before headers are copied, because a map entity adds its
            // Content-Type header there.
            byte[] body = req.body();
            req.headers.forEach(conn::setRequestProperty);
            if (body != null) {
                conn.setDoOutput(true);
                // The length is known, so the body is streamed as it is written instead of being
                // buffered.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // Reading the status sends the request; connection failures surface here.
            final int status = conn.getResponseCode();
            return new IHttpResponse() {
                @Override
                public int statusCode() {
                    return status;
                }

                // the body is read to its end so the connection can be kept alive
                @Override
                public void close() throws IOException {
                    // HttpURLConnection throws from getInputStream for a status of 400 or above,
                    // so the error stream is read instead.
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    if (in != null) {
                        try (InputStream body = in) {
                            body.transferTo(OutputStream.nullOutputStream());
                        }
                    }
                }
            };
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions such as an invalid method or header are also reported as
            // HttpException.
            throw new HttpException("request to " + req.url + " failed: " + e, e);
        }
    }

    /**
     * The builder is also the request it builds.
     */
    static class Builder implements IHttpRequestBuilder, IHttpRequest {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Object entity;
        private Method method = Method.GET;
        private boolean compressed;
        private String encoding;
        private int timeout = TIMEOUT_DEFAULT;
        private boolean followRedirects = true;
        private Proxy proxy = Proxy.NO_PROXY;
        private Authenticator authenticator;
        private String user;
        private String password;

        Builder(String url) {
            this.url = url;
        }

        @Override
        public IHttpRequestBuilder withHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        @Override
        public IHttpRequestBuilder withHeaders(Map<String, String> headers) {
            // A key already set is replaced by the new value.
            this.headers.putAll(headers);
            return this;
        }

        @Override
        public IHttpRequestBuilder withEntity(String entity) {
            // Only the last entity set is kept, whatever its type.
            this.entity = entity;
            return this;
        }

        @Override
        public IHttpRequestBuilder withEntity(InputStream stream) {
            this.entity = stream;
            return this;
        }

        @Override
        public IHttpRequestBuilder withEntity(File file) {
            this.entity = file;
            return this;
        }

        @Override
        public IHttpRequestBuilder withEntity(Map<String, String> data) {
            this.entity = data;
            return this;
        }

        @Override
        public IHttpRequestBuilder withEntity(byte[] data) {
            this.entity = data;
            return this;
        }

        @Override
        public IHttpRequestBuilder withMethod(Method method) {
            this.method = method;
            return this;
        }

        // the entity is already compressed by the caller; this sends its Content-Encoding
        @Override
        public IHttpRequestBuilder withCompression() {
            this.compressed = true;
            return this;
        }

        @Override
        public IHttpRequestBuilder withContentType(String contentType) {
            return withHeader("Content-Type", contentType);
        }

        @Override
        public IHttpRequestBuilder withEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        @Override
        public IHttpRequestBuilder withTimeout(int timeoutInMillis) {
            this.timeout = timeoutInMillis;
            return this;
        }

        @Override
        public IHttpRequestBuilder enableAuth(Auth authMethod, String username, String password) {
            if (authMethod != Auth.NONE) {
                this.user = username;
                this.password = password;
                // Without withPreAuth, the credentials are sent only after the server challenges.
                this.authenticator = authenticator(username, password, null);
            }
            return this;
        }

        // sends the credentials at once instead of waiting for the server's challenge
        @Override
        public IHttpRequestBuilder withPreAuth() {
            // Has effect only after enableAuth; called before it, no header is added.
            if (user != null) {
                withHeader("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            }
            return this;
        }

        @Override
        public IHttpRequestBuilder followRedirects(boolean redirect) {
            this.followRedirects = redirect;
            return this;
        }

        @Override
        public IHttpRequestBuilder enableProxy() {
            // null: the connection asks the JVM's ProxySelector
            this.proxy = null;
            return this;
        }

        @Override
        public IHttpRequestBuilder enableProxy(String host, int port) {
            this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            return this;
        }

        @Override
        public IHttpRequestBuilder enableProxy(String host, int port, Auth authMethod, String username, String password) {
            // No NT domain or workstation.
            return enableProxy(host, port, authMethod, username, password, null, null);
        }

        @Override
        public IHttpRequestBuilder enableProxy(String host, int port, Auth authMethod, String username, String password,
                String ntdomainValue, String ntworkstationValue) {
            enableProxy(host, port);
            if (authMethod != Auth.NONE) {
                // A connection takes one authenticator, so this replaces one set by enableAuth.
                this.authenticator = authenticator(username, password, ntdomainValue);
            }
            return this;
        }

        @Override
        public IHttpRequest build() {
            // Content-Encoding is sent only when compression is on and the encoding is non-empty.
            if (compressed && encoding != null && !encoding.isEmpty()) {
                headers.put("Content-Encoding", encoding);
            }
            // The built request is the builder itself, so later builder calls change it.
            return this;
        }

        @Override
        public Object entity() {
            return entity;
        }

        private byte[] body() throws IOException {
            if (entity == null) {
                return null;
            } else if (entity instanceof byte[]) {
                return (byte[]) entity;
            } else if (entity instanceof String) {
                return ((String) entity).getBytes(StandardCharsets.UTF_8);
            } else if (entity instanceof File) {
                return Files.readAllBytes(((File) entity).toPath());
            } else if (entity instanceof InputStream) {
                // The stream is read to its end and closed here.
                try (InputStream in = (InputStream) entity) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                }
            }
            // a map is sent as an url-encoded form
            StringBuilder form = new StringBuilder();
            // Any other entity is cast to Map; the withEntity overloads allow only these five
            // types.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) entity).entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // For example, {a=1, b=x y} gives "a=1&b=x+y".
                form.append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
            // putIfAbsent keeps a Content-Type the caller already set.
            headers.putIfAbsent("Content-Type", "application/x-www-form-urlencoded");
            return form.toString().getBytes(StandardCharsets.UTF_8);
        }

        // NTLM takes the user as DOMAIN\\user
        private static Authenticator authenticator(String username, String password, String ntDomain) {
            final String name = ntDomain == null || ntDomain.isEmpty() ? username : ntDomain + "\\" + username;
            // A null password becomes an empty secret.
            final char[] secret = password == null ? new char[0] : password.toCharArray();
            return new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(name, secret);
                }
            };
        }
    }
}
