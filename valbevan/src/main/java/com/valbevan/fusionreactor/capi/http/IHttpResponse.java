package com.valbevan.fusionreactor.capi.http;

import java.io.Closeable;

/**
 * A response to an executed {@link IHttpRequest}; closing it releases the connection.
 */
public interface IHttpResponse extends Closeable {

    /**
     * The HTTP status of the response, for example 200 or 404.
     */
    int statusCode();
}
