package com.valbevan.fusionreactor.capi.http;

/**
 * A request built by {@link IHttpRequestBuilder#build()}.
 */
public interface IHttpRequest {

    /**
     * @return the entity exactly as given to the builder's withEntity
     */
    Object entity();
}
