/*
 * Holds the details that RemoteResponseListener.responseFailure receives: two error flags and a
 * status code, fixed by the constructor, plus response headers that are attached afterwards
 * through the setter.
 */
package com.beardedhen.common.remote;

import java.util.List;
import java.util.Map;

/**
 * What is known about a failed request. The status code is 0 when no response arrived.
 */
public class RemoteRequestFailureParams {

    private boolean authenticationError;
    private boolean connectionError;
    private int statusCode;
    /**
     * Null until setResponseHeaders is called, because the constructor never sets it, so any
     * reader must handle a missing map.
     */
    private Map<String, List<String>> responseHeaders;

    public RemoteRequestFailureParams(boolean authenticationError, boolean connectionError, int statusCode) {
        this.authenticationError = authenticationError;
        this.connectionError = connectionError;
        this.statusCode = statusCode;
    }

    public boolean isAuthenticationError() {
        return authenticationError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
