/*
 * Performs one blocking HTTP request described by a BaseRequest and turns the response body into a
 * typed result through a Serialiser. run builds the request from the host, path, query, method,
 * headers and payload, executes it with a client from HttpClientFactory, checks the status and
 * deserialises the body. Failures are caught and recorded in flags instead of being thrown.
 * callbackResponse must follow run on the same instance, because it reads those flags to pick the
 * success or failure callback of whichever listener the constructor was given. The socket timeout
 * override is static, so it affects every instance.
 */
package com.beardedhen.common.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.beardedhen.common.log.Logger;
import com.beardedhen.common.remote.request.BaseFormEncodedRequest;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.common.remote.serialiser.Serialiser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@Deprecated
public class RemoteTask<T> {

    /**
     * Time allowed to establish a connection, in milliseconds (15 seconds); the setResponseTimeout
     * override does not change it.
     */
    private static final int TIMEOUT_CONNECTION = 15000;
    /**
     * Default socket read timeout, replaced in getConnectionParams when serverTimeoutMillis is
     * set.
     */
    private static final int TIMEOUT_SOCKET = 15000;

    /**
     * These prefixes are only used to log a warning; a host without them is still used as given.
     */
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    /**
     * Each constructor sets only one of the two listeners; callbackResponse checks this legacy one
     * first.
     */
    @Deprecated
    private ResponseListener<T> listener;

    private RemoteResponseListener<T> remoteListener;

    private BaseRequest request;
    private Serialiser serialiser;
    /**
     * When true, run logs connection errors, the request URL, the request payload and the full
     * response body.
     */
    private boolean logMessages = false;
    private Context context;
    /**
     * Read from the request once, in the constructor, and used by getHttpRequest.
     */
    private String host;

    // When set, overrides the default socket timeout of 15 seconds
    private static Integer serverTimeoutMillis = null;

    /**
     * The request must not be null, since its host string is read here.
     */
    public RemoteTask(Context context, BaseRequest request,
            RemoteResponseListener<T> listener, Serialiser serialiser,
            boolean logMessages, boolean connectionPooling) {
        this.request = request;
        this.context = context;
        this.remoteListener = listener;
        this.serialiser = serialiser;
        this.logMessages = logMessages;
        this.connectionPooling = connectionPooling;
        this.host = request.getHostString();
    }

    @Deprecated
    public RemoteTask(Context context, BaseRequest request,
            ResponseListener<T> listener, Serialiser serialiser,
            boolean logMessages, boolean connectionPooling) {
        this.request = request;
        this.context = context;
        this.listener = listener;
        this.serialiser = serialiser;
        this.logMessages = logMessages;
        this.connectionPooling = connectionPooling;
        this.host = request.getHostString();
    }

    // Sets the socket (response) timeout used for all subsequent requests
    public static void setResponseTimeout(int timeoutMillis) {
        // Static, so it applies to every instance whose run starts after this call.
        serverTimeoutMillis = timeoutMillis;
    }

    /**
     * Fresh parameters are built on each run, so a changed static timeout takes effect on the next
     * request. Redirects are disabled, so a 302 reaches checkStatusCode, which accepts it. For
     * example, after setResponseTimeout(30000) the socket timeout is 30000 ms while the connection
     * timeout stays 15000 ms.
     */
    private static HttpParams getConnectionParams() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpClientParams.setRedirecting(httpParameters, false);
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
        if(serverTimeoutMillis != null) {
            HttpConnectionParams.setSoTimeout(httpParameters, serverTimeoutMillis);
        }
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        return httpParameters;
    }

    /**
     * Executes the deferred remote action
     */
    public T run() {

        HttpClient httpclient;
        HttpUriRequest httpRequest = null;
        HttpResponse response = null;
        T data = null;

        try {
            httpclient = HttpClientFactory.getThreadSafeClient(connectionPooling, getConnectionParams());
            httpRequest = getHttpRequest(request);

            // setHeaders replaces any headers already on the built request with the request's own
            // list.
            List<Header> headers = request.getHeaders();
            if (headers != null) {
                httpRequest.setHeaders(headers.toArray(new Header[0]));
            }

            response = httpclient.execute(httpRequest);

            // A rejected status surfaces here as a RuntimeException from checkStatusCode, which
            // falls through to the generic catch and sets error rather than connectionError.
            data = processResponse(response);

        } catch (HttpHostConnectException e) {
            if(logMessages) {
                Log.e(Logger.TAG, "Host Connection Error ", e);
            }
            connectionError = true;
        } catch (SocketTimeoutException e) {
            if (logMessages) {
                Log.e(Logger.TAG, "Socket Timeout Error ", e);
            }
            connectionError = true;
        } catch (ConnectTimeoutException e) {
            if(logMessages) {
                Log.e(Logger.TAG, "Connection Timeout Error ", e);
            }
            connectionError = true;
        } catch (UnknownHostException e) {
            if(logMessages) {
                Log.e(Logger.TAG, "Unknown Host Error - check INTERNET permissions in the manifest", e);
            }
            connectionError = true;
        } catch (IOException io) {
            if(logMessages) {
                Log.e(Logger.TAG, "Connection error during request", io);
            }
            connectionError = true;
        } catch (Exception e) {
            error = true;
            Log.e(Logger.TAG, "Failed to process request " + (request != null ? request.getClass().toString() : "") + " - Exception Type: " + e.getClass().getSimpleName(), e);
        } finally {
        	// Aborting the request and draining the entity release the connection so the client
        	// can reuse it. A failure here is only logged and does not change the result.
        	try {
	        	if(httpRequest != null) {
	        		httpRequest.abort();
	        	}
	            if(response != null && response.getEntity() != null) {
	            	response.getEntity().consumeContent();
	            }
        	} catch (Exception f) {
        		Log.e(Logger.TAG, "Failed to clean up connection");
        	}
        }

        // Null after any failure, or when the request has no response class.
        return data;
    }

    /**
     * run does not call this. It returns false when there is no active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * These flags are only ever set to true, so an instance is meant for a single run; a second
     * run keeps earlier failure flags.
     */
    private boolean error;
    private boolean authenticationError;
    private boolean connectionError;
    private boolean connectionPooling = true;
    /**
     * Stays 0 until a response with a status line arrives; it is passed to the failure callback.
     */
    private int statusCode;

    /**
     * Accepts 200, 201 and 302. Any other status throws unless it appears in the request's
     * error-statuses-with-response list. A 401 always sets authenticationError. For example, a
     * listed 401 does not throw, so the body is still parsed, yet callbackResponse reports
     * failure; a listed 404 is parsed and reported as success.
     */
    private void checkStatusCode(HttpResponse response) {
        if(response != null && response.getStatusLine() != null) {
            statusCode = response.getStatusLine().getStatusCode();
            if(statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                if(statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    authenticationError = true;
                }
                List<Integer> statuses = request.getHttpErrorStatusesWithResponse();
                boolean failure = true;
                if(statuses != null) {
                    if(statuses.contains(statusCode)) {
                        failure = false;
                    }
                }
                if(failure) {
                    throw new RuntimeException("HTTP error status returned: " + statusCode);
                }
            }
        }
    }

    /**
     * Process the response and return the deserialised data object
     */
    private T processResponse(HttpResponse httpResponse) throws Exception {
        T data = null;
        InputStream is = null;
        checkStatusCode(httpResponse);
        try {
            is = httpResponse.getEntity().getContent();
            if(logMessages) {
                StringBuffer out = new StringBuffer();
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = bufferedReader.readLine();
                while (line != null) {
                   out.append(line);
                   line = bufferedReader.readLine();
                }
                Log.i(Logger.TAG, "Response payload: " + out);
                is = new ByteArrayInputStream(out.toString().getBytes());
            }
            // With no response class, the body is not parsed and null is returned; the stream is
            // still closed.
            if(request.getResponseClass() != null) {
                data = (T) serialiser.read(is, request.getResponseClass());
            }
        } finally {
            if(is != null) {
                is.close();
            }
        }
        return data;
    }

    private HttpUriRequest getHttpRequest(BaseRequest request) throws Exception {

        HttpUriRequest httpRequest = null;

        if(request != null && request.getMethod() != null) {

            Uri.Builder builder = new Uri.Builder();

            if(host == null) {
                throw new IllegalArgumentException("Host name not set in request");
            }

            // Only logged; the request is still built with this host.
            if(!host.startsWith(HTTP_PREFIX) && !host.startsWith(HTTPS_PREFIX)) {
                Log.e(Logger.TAG, "Host name must start with http: or https:");
            }

            // Host and path are concatenated into the encoded path of a Uri with no scheme or
            // authority. The built string is therefore just host plus path, followed by '?' and
            // the query when one is set.
            String path = request.getPath();
            if (path != null) {
                builder.encodedPath(host + path);
            } else {
                builder.encodedPath(host);
            }

            String query = request.getQuery();
            if (query != null) {
                builder.encodedQuery(query);
            }

            // GET and DELETE are sent without a body; only POST and PUT get setPayload.
            switch (request.getMethod()) {
                case GET:
                    httpRequest = new HttpGet(builder.build().toString());
                    break;

                case POST:
                    httpRequest = new HttpPost(builder.build().toString());
                    setPayload((HttpEntityEnclosingRequestBase) httpRequest, request);
                    break;

                case PUT:
                    httpRequest = new HttpPut(builder.build().toString());
                    setPayload((HttpEntityEnclosingRequestBase) httpRequest, request);
                    break;

                case DELETE:
                    httpRequest = new HttpDelete(builder.build().toString());
                    break;
            }
        }
        if(logMessages) {
            Log.i(Logger.TAG, "Request URL: " + httpRequest.getURI());
        }
        return httpRequest;
    }

    /**
     * Form-encoded requests send their parameter map as a URL-encoded form body, which is empty
     * when the map is null. Other requests send the serialised payload as UTF-8 text, and no body
     * at all when the payload is null.
     */
    private void setPayload(HttpEntityEnclosingRequestBase httpRequest, BaseRequest request) throws Exception {

        if (request instanceof BaseFormEncodedRequest) { // Set custom payload if form-encoded
            List<NameValuePair> params = new ArrayList<>();
            if (((BaseFormEncodedRequest) request).getParameters() != null) {
                for (Map.Entry<String, String> parameter : ((BaseFormEncodedRequest) request).getParameters().entrySet()) {
                    params.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
                }
            }
            httpRequest.setEntity(new UrlEncodedFormEntity(params));
        }
        else { // do serialised payload
            Object requestPayload = request.getPayload();
            if (requestPayload != null) {
                String payload = serialiser.write(requestPayload);
                httpRequest.setEntity(new StringEntity(payload, "UTF-8"));
                if (logMessages) {
                    Log.i(Logger.TAG, "Request Payload: " + payload);
                }
            }
        }
    }

    /**
     * Meaningful only after run has finished.
     */
    public boolean isConnectionError() {
        return connectionError;
    }

    /**
     * With no listener set, nothing is called. Exceptions thrown by a listener are logged and not
     * rethrown, so a faulty callback cannot crash the caller. The legacy failure callback receives
     * null as its third argument.
     */
    public void callbackResponse(T param) {
        if(listener != null) {
            if (error || connectionError || authenticationError) {
                try {
                    listener.responseFailure(connectionError, authenticationError, null);
                } catch (Exception e) {
                    Log.i(Logger.TAG, "Exception thrown from within responseFailure: ", e);
                }
            } else {
                try {
                    listener.responseSuccess(param);
                } catch (Exception e) {
                    Log.i(Logger.TAG, "Exception thrown from within responseSuccess: ", e);
                }
            }
        } else if(remoteListener != null) {
            if (error || connectionError || authenticationError) {
                try {
                    remoteListener.responseFailure(new RemoteRequestFailureParams(authenticationError, connectionError, statusCode));
                } catch (Exception e) {
                    Log.i(Logger.TAG, "Exception thrown from within responseFailure: ", e);
                }
            } else {
                try {
                    remoteListener.responseSuccess(param);
                } catch (Exception e) {
                    Log.i(Logger.TAG, "Exception thrown from within responseSuccess: ", e);
                }
            }
        }
    }
}
