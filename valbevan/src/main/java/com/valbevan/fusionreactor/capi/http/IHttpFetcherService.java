package com.valbevan.fusionreactor.capi.http;

/**
 * The agent's HTTP client service: builds requests and executes them.
 */
public interface IHttpFetcherService {

    /**
     * Starts a request to the given URL; the method defaults to GET.
     */
    IHttpRequestBuilder builder(String url);

    /**
     * Sends the request and returns the response, which the caller closes.
     *
     * @throws HttpException when the request cannot be sent or no response is read
     */
    IHttpResponse execute(IHttpRequest request) throws HttpException;
}
