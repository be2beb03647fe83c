package com.beardedhen.common.remote;

/**
 * Receives the outcome of a request: the deserialised response, or the failure details.
 */
public interface RemoteResponseListener<T> {

    public void responseSuccess(T response);

    public void responseFailure(RemoteRequestFailureParams params);
}
