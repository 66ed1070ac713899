/*
 * Traces outbound calls made through Apache HttpClient execute methods. classMatches takes classes
 * under configured package prefixes that implement HttpClient, and matches takes every method
 * named execute. start finds the request among the arguments and opens a tracing transaction,
 * under the parent context of an HttpContext argument when there is one. It then injects the
 * current trace context into the request and records cookies, request headers, URI parts and, for
 * entity-enclosing requests, the body helper. finish links the call to a transaction held by the
 * first HttpContext argument, records status, protocol and headers from the returned response, and
 * always calls super.finish. All request and response access goes through mixin interfaces.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.apache.http.HttpContext;
import java.mixins.fusionreactor.api.httpclient.AbstractHttpClient;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient;
import java.net.URI;
import java.util.List;
import java.util.Set;

public class HttpClientExecutePointcut extends TransactionPointCut {

    /**
     * Slash-form package prefixes built from the system property fr.pointcut.httpclient.packages,
     * with org/apache/http/ as the default.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty(
            "fr.pointcut.httpclient.packages",
            "org/apache/http/"
    );

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // A null class name is rejected before the prefix and interface checks run.
        return className != null
                && PointCutUtil.startsWith(PACKAGES, className)
                && PointCutUtil.implementsInterface(classReader, "org/apache/http/client/HttpClient", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // All execute overloads match. For a signature without a request argument, start returns
        // before any transaction is started.
        return "execute".equals(name);
    }

    @Override
    public TracingAdvice getAdvice(Object[] args) {
        return new TracingAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    HttpRequest.IFRHttpRequest httpRequest = null;
                    // The first argument that implements the request mixin is used. Without one,
                    // start returns before super.start, so no transaction exists for this call.
                    for (Object methodArgument : (Object[]) PointCutUtil.getMethodArguments(args)) {
                        if (methodArgument instanceof HttpRequest.IFRHttpRequest) {
                            httpRequest = (HttpRequest.IFRHttpRequest) methodArgument;
                            break;
                        }
                    }
                    if (httpRequest == null) {
                        return;
                    }

                    Object parentContext = null;
                    // Unlike the request search, this loop has no break, so with several
                    // HttpContext arguments the last one's parent context is used.
                    for (Object o : (Object[]) PointCutUtil.getMethodArguments(args)) {
                        if (o instanceof HttpContext.IFRHttpContext) {
                            parentContext = ((HttpContext.IFRHttpContext) o).$fr$getParentContext();
                        }
                    }

                    // A found parent context is passed to the two-argument super.start. Otherwise
                    // the one-argument form is used.
                    if (parentContext != null) {
                        super.start(args, parentContext);
                    } else {
                        super.start(args);
                    }

                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    // Injection failures, Errors included, are ignored so that cookies, headers
                    // and the URI are still recorded.
                    try {
                        Management.getTraceInjector().injectCurrentContext(httpRequest);
                    } catch (Throwable ignored) {
                        // if we cant inject then we cant inject
                    }

                    List<Object> cookies = null;

                    Object target = PointCutUtil.getTarget(args);
                    // InternalHttpClient and AbstractHttpClient targets expose cookies through
                    // different mixin calls. A target matching neither passes null to
                    // setTransactionCookies.
                    if (target instanceof InternalHttpClient.IFRInternalHttpClient) {
                        cookies = ((InternalHttpClient.IFRInternalHttpClient) target).$fr$getCookies();
                    } else if (target instanceof AbstractHttpClient.IFRAbstractHttpClient) {
                        cookies = ((AbstractHttpClient.IFRAbstractHttpClient) target).$fr$getCookiesOld();
                    }
                    AHttpClientTrackingUtil.setTransactionCookies(transaction, cookies);

                    if (httpRequest instanceof HttpMessage.IFRHttpMessage) {
                        Object[] requestHeaders = ((HttpMessage.IFRHttpMessage) httpRequest).$fr$getAllHeaders();
                        AHttpClientTrackingUtil.setTransactionRequestHeaders(transaction, requestHeaders);
                    }

                    // URI.create throws on a malformed request URI. The outer catch logs that, and
                    // the body step is skipped.
                    URI uri = URI.create(httpRequest.$fr$getUri());
                    AHttpClientTrackingUtil.deconstructURI(uri.getHost(), uri.getScheme(), uri, httpRequest.$fr$getMethod(), transaction);

                    // Hacky body-tracking...
                    if (httpRequest instanceof HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) {
                        // true marks the request side. finish calls the same helper with false for
                        // the response.
                        AHttpClientTrackingUtil.wrapJson((HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) httpRequest, transaction, true);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    // When start found no request, no transaction exists and finish returns here,
                    // but super.finish still runs through finally.
                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    // Only the first context is linked, and only when a transaction was set on it;
                    // the response details are recorded either way.
                    for (Object context : (Object[]) PointCutUtil.getMethodArguments(args)) {
                        if (context instanceof HttpContext.IFRHttpContext) {
                            ITransaction parent = ((HttpContext.IFRHttpContext) context).$fr$getTransaction();
                            if (parent != null) parent.link(transaction.getTransactionId());
                            break;
                        }
                    }

                    Object httpResponse = PointCutUtil.getReturnedValue(args);
                    // A null or non-mixin return value ends recording after the link step.
                    if (!(httpResponse instanceof HttpResponse.IFRHttpResponse)) {
                        return;
                    }

                    HttpResponse.IFRHttpResponse responseMixin = (HttpResponse.IFRHttpResponse) httpResponse;

                    // The status code is stored as a property and also passed to setInError.
                    Integer statusCode = responseMixin.$fr$getStatusCode();
                    transaction.setProperty("StatusCode", statusCode);
                    AHttpClientTrackingUtil.setInError(transaction, statusCode);

                    String protocolVersion = responseMixin.$fr$getProtocolVersion();
                    transaction.setInternalProperty("Response/Protocol", protocolVersion);

                    Object[] responseHeaders = responseMixin.$fr$getAllHeaders();
                    AHttpClientTrackingUtil.setTransactionResponseHeaders(transaction, responseHeaders);

                    AHttpClientTrackingUtil.wrapJson(responseMixin, transaction, false);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    super.finish(args);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "HttpClient";
            }
        };
    }
}
