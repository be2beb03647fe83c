package com.beardedhen.common.remote;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.common.remote.serialiser.Serialiser;

import java.net.HttpURLConnection;

/**
 * Use from within the application to process requests. We can set common configuration
 * parameters here.
 */
public class RemoteRequestHandler<T> {

    /**
     * Set the response read timeout for all requests. We allow indefinite timeout while the
     * payload is sent since we don't know how long the upload will take.
     * @param milliseconds the time to wait before response read timeout
     */
    public static void setResponseTimeout(int milliseconds) {
        // Static, so this affects every task, including ones that have not yet sent their payload.
        NewRemoteTask.setResponseTimeout(milliseconds);
    }

    /**
     * Perform an asynchronous request.
     *
     * @param context     An android context.
     * @param request     A request with all required parameters set. This excludes a response class if
     *                    expecting a return value, which is covered by T.
     * @param listener    A class to report failures or successes to.
     * @param serialiser  the serialiser for payloads and responses
     * @param logMessages true to log requests and responses
     * @return the backing {@link RemoteTaskAsync}, which may be null
     */
    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request,
                                             ResponseListener<T> listener,Serialiser serialiser,
                                             boolean logMessages) {
        // runInBackground is inserted as true before logMessages, and connectionPooling defaults
        // to true.
        return processRequest(context, request, listener, serialiser, true, logMessages, true);
    }

    /**
     * Perform an asynchronous request - connection pooling can be specified.
     *
     * @param context           an android context
     * @param request           a request with all required parameters set excluding response class
     *                          if expecting a value
     * @param listener          a listener to report failures/successes to
     * @param serialiser        the serialiser for payloads and responses
     * @param logMessages       true to log requests and responses
     * @param connectionPooling connection pooling flag passed to the task
     * @return the backing {@link RemoteTaskAsync}, which may be null
     */
    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request,
                                             ResponseListener<T> listener,Serialiser serialiser,
                                             boolean logMessages, boolean connectionPooling) {

        // runInBackground is fixed to true, so this overload is always asynchronous.
        return processRequest(context, request, listener,serialiser, true, logMessages, connectionPooling);
    }

    /**
     * Perform a synchronous or asynchronous request.
     *
     * @param context           an android context
     * @param request           a request with all required parameters set excluding response class
     *                          if expecting a value
     * @param listener          a listener  to report failures/successes to
     * @param serialiser        the serialiser for payloads and responses
     * @param runInBackground   true if the request should be executed in the background
     * @param logMessages       true to log requests and responses
     * @param connectionPooling connection pooling flag passed to the task
     * @return the backing {@link RemoteTaskAsync}, or null if the request was not run in the background
     */
    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request, ResponseListener<T> listener
                                             ,Serialiser serialiser, boolean runInBackground, boolean logMessages, boolean connectionPooling) {

        // Each call has its own runner, returned to the caller when it is a RemoteTaskAsync
        RemoteTaskRunner runner = null;
        try {

            NewRemoteTask<T> remoteQuery = new NewRemoteTask<T>(context, request, listener,serialiser, logMessages, connectionPooling);

            if (runInBackground) {
                runner = new RemoteTaskAsync<T>(remoteQuery);
            } else {
                runner = new RemoteTaskSync<T>(remoteQuery);
            }

            // Exceptions from task construction or from starting the runner become a failure
            // callback. For example, a null request fails in the NewRemoteTask constructor.
            runner.run();

        } catch (Exception e) {
            if (listener != null) {
                // Reported as neither a connection error nor an authentication error.
                listener.responseFailure(false, false, null);
            }
        }

        // Returns null for synchronous runs.
        return (runner instanceof RemoteTaskAsync) ? (RemoteTaskAsync<T>) runner : null;
    }

    /**
     * Perform an asynchronous request.
     *
     * @param context     an android context
     * @param request     a request with all required parameters set excluding response class
     *                    if expecting a value
     * @param listener    a listener to report failures/successes to
     * @param serialiser  the serialiser for payloads and responses
     * @param logMessages true to log requests and responses
     * @return the backing {@link RemoteTaskAsync}, which may be null
     */
    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request,
                                             RemoteResponseListener<T> listener, Serialiser serialiser,
                                             boolean logMessages) {
        // runInBackground is inserted as true before logMessages, and connectionPooling defaults
        // to true.
        return processRequest(context, request, listener, serialiser, true, logMessages, true);
    }

    /**
     * Perform an asynchronous request - connection pooling can be specified.
     *
     * @param context           an android context
     * @param request           a request with all required parameters set excluding response class
     *                          if expecting a value
     * @param listener          a listener to report failures/successes to
     * @param serialiser        the serialiser for payloads and responses
     * @param logMessages       true to log requests and responses
     * @param connectionPooling connection pooling flag passed to the task
     * @return the backing {@link RemoteTaskAsync}, which may be null
     */
    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request, RemoteResponseListener<T> listener,
                                             Serialiser serialiser, boolean logMessages, boolean connectionPooling) {

        // runInBackground is fixed to true, so this overload is always asynchronous.
        return processRequest(context, request, listener, serialiser, true, logMessages, connectionPooling);
    }

    /**
     * Perform a synchronous or asynchronous request.
     *
     * @param context           an android context
     * @param request           a request with all required parameters set excluding response class
     *                          if expecting a value
     * @param listener          a listener  to report failures/successes to
     * @param serialiser        the serialiser for payloads and responses
     * @param runInBackground   true if the request should be executed in the background
     * @param logMessages       true to log requests and responses
     * @param connectionPooling connection pooling flag passed to the task
     * @return the backing {@link RemoteTaskAsync}, or null if the request was not run in the background
     */
    public RemoteTaskAsync<T> processRequest(Context context, BaseRequest request, RemoteResponseListener<T> listener,
                                             Serialiser serialiser, boolean runInBackground, boolean logMessages, boolean connectionPooling) {

        // Each call has its own runner, returned to the caller when it is a RemoteTaskAsync
        RemoteTaskRunner runner = null;
        try {

            NewRemoteTask<T> remoteQuery = new NewRemoteTask<T>(context, request, listener,serialiser, logMessages, connectionPooling);

            if (runInBackground) {
                runner = new RemoteTaskAsync<T>(remoteQuery);
            } else {
                runner = new RemoteTaskSync<T>(remoteQuery);
            }

            // Exceptions from task construction or from starting the runner become a failure
            // callback. For example, a null request fails in the NewRemoteTask constructor.
            runner.run();

        } catch (Exception e) {
            if (listener != null) {
                // The status code passed here is HTTP_OK (200) even though the request failed, so
                // listeners must not infer success from the code.
                listener.responseFailure(new RemoteRequestFailureParams(false, false, HttpURLConnection.HTTP_OK));
            }
        }

        return (runner instanceof RemoteTaskAsync) ? (RemoteTaskAsync<T>) runner : null;
    }
}
