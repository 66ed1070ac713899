package com.valbevan.fusionreactor.capi.http;

/**
 * A request made by an {@link IHttpRequestBuilder}, ready for {@link IHttpFetcherService#execute}.
 */
public interface IHttpRequest {

    /**
     * The body exactly as handed to the builder's withEntity (a byte[], String, InputStream, File
     * or Map), or null when there is none.
     */
    Object entity();
}
