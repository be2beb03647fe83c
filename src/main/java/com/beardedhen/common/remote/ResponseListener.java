package com.beardedhen.common.remote;

/**
 * Receives the outcome of a request. Replaced by {@link RemoteResponseListener}, which also gets
 * the HTTP status code and the response headers.
 */
@Deprecated
public interface ResponseListener<T> {

    public void responseSuccess(T response);

    public void responseFailure(boolean connectionError, boolean authenticationError, String errorMessage);
}
