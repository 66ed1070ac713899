package com.valbevan.fusionreactor.capi.http;

/**
 * A request that could not be sent, or whose response could not be read.
 */
public class HttpException extends Exception {

    /**
     * Fixed, since Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
