package com.beardedhen.common.remote;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.beardedhen.common.log.Logger;
import com.beardedhen.common.remote.request.BaseFileDownloadRequest;
import com.beardedhen.common.remote.request.BaseFormEncodedRequest;
import com.beardedhen.common.remote.request.BaseMultipartRequest;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.common.remote.serialiser.Serialiser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;

/**
 * Runs one BaseRequest over HttpURLConnection and records failures in flags instead of throwing.
 * callbackResponse reports those flags. The flags are never cleared, so each request needs a new
 * task.
 */
public class NewRemoteTask<T> {

	/**
	 * Polled before the payload is sent, before the response is read, and again in
	 * callbackResponse.
	 */
	public interface TaskStatus {
		public boolean isCancelled();
	}

	private BaseRequest request;

	private RemoteResponseListener<T> remoteListener;

	@Deprecated
	private ResponseListener<T> listener;

	private String host;
	private boolean error;
	private boolean connectionError;
	private boolean authenticationError;
	private int statusCode;
	private boolean logMessages = false;

	private Serialiser serialiser;

	private TaskStatus taskStatus;
	private Map<String, List<String>> responseHeaders;

	/**
	 * Static, so the value is shared by every task. It is applied only after the payload has been
	 * sent.
	 */
	private static int serverTimeoutMillis = NewRemoteTask.TIMEOUT_READ;

	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	/**
	 * 15000 ms, which is 15 seconds.
	 */
	private static final int TIMEOUT_CONNECTION = 15000;
	private static final int TIMEOUT_READ = 15000;

	@Deprecated
	public NewRemoteTask(Context context, BaseRequest request, ResponseListener<T> listener, Serialiser serialiser,
						 boolean logMessages, boolean connectionPooling) {
		this.request = request;
		this.listener = listener;
		this.serialiser = serialiser;
		this.logMessages = logMessages;
		this.host = this.request.getHostString();
	}

	public NewRemoteTask(Context context, BaseRequest request, RemoteResponseListener<T> listener,
						 Serialiser serialiser, boolean logMessages, boolean connectionPooling) {
		this.request = request;
		this.remoteListener = listener;
		this.serialiser = serialiser;
		this.logMessages = logMessages;
		this.host = this.request.getHostString();
	}

	public void setTaskStatusListener(TaskStatus status) {
		this.taskStatus = status;
	}

	public static void setResponseTimeout(int milliseconds) {
		serverTimeoutMillis = milliseconds;
	}

	/**
	 * Returns null on any failure. The outcome is left in the error flags, and the caller passes
	 * the result to callbackResponse.
	 */
	public T run() {

		HttpURLConnection connection = null;
		T response = null;

		try {
			String urlAsString = getUrl();
			URL url = new URL(urlAsString);

			// https: support - certificates and host names are checked by the platform defaults
			if (url.getProtocol().toLowerCase().startsWith("https")) {
				connection = (HttpsURLConnection) url.openConnection();
			}
			// http: support
			else {
				connection = (HttpURLConnection) url.openConnection();
			}

			// check to see if the custom headers are attached
			List<Header> headers = request.getHeaders();
			// Custom headers are applied first, so the form Content-Type below replaces any custom
			// one.
			if (headers != null) {
				for (Header header : headers) {
					connection.setRequestProperty(header.getName(), header.getValue());
				}
			}

			if(request instanceof BaseFormEncodedRequest) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}

			// 0 means no read timeout while the payload is being written.
			connection.setReadTimeout(0);
			connection.setConnectTimeout(TIMEOUT_CONNECTION);

			BaseRequest.HttpMethod method = request.getMethod();
			connection.setRequestMethod(method.toString());
			connection.setUseCaches(false);

			if (request.getResponseClass() != null) {
				connection.setDoInput(true);
			}

			// Only POST and PUT open the connection for writing a body.
			if (method == BaseRequest.HttpMethod.POST || method == BaseRequest.HttpMethod.PUT) {
				connection.setDoOutput(true);
			}

			// allow task to be cancelled before any payloads sent
			checkTaskCancelled();

			sendPayload(connection);

			// set read timeout after payloads have been sent successfully
			// file downloads may be quite lengthy
			connection.setReadTimeout(serverTimeoutMillis);

			// allow task to be cancelled before any response is processed
			checkTaskCancelled();

			response = processResponse(connection);

		} catch (SocketTimeoutException e) {
			if (logMessages) {
				Log.e(Logger.TAG, "Socket Timeout Error ", e);
			}
			connectionError = true;

		} catch (ConnectException e) {
			if (logMessages) {
				Log.e(Logger.TAG, "Connection Error ", e);
			}
			connectionError = true;

		} catch (UnknownHostException e) {
			if (logMessages) {
				Log.e(Logger.TAG, "Unknown Host Error - check INTERNET permissions in the manifest", e);
			}
			connectionError = true;

		} catch (Exception e) {

			// This catches the cancellation exception, the HTTP status exception from
			// checkStatusCode and the missing host exception from getUrl. It is logged whether or
			// not logMessages is set.
			error = true;

			Log.e(Logger.TAG, "Failed to process request " + ((request != null) ? request.getClass().toString() : "")
					+ " - Exception Type: " + e.getClass().getSimpleName(), e);
		}

		finally {
			// Runs on every path, including cancellation.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

	/**
	 * Will throw a runtime exception if the task has been cancelled. This will cancel the thread.
	 */
	private void checkTaskCancelled() {
		// Thrown inside run's try block and caught there. A cancelled task therefore ends with
		// error set and a null result, and callbackResponse stays silent because it checks
		// cancellation again.
		if (isTaskCancelled()) {
			throw new RuntimeException("Task cancelled");
		}
	}

	/**
	 * Will check if the task has been cancelled.
	 *
	 * @return true if the task status has been set and task cancelled
	 */
	private boolean isTaskCancelled() {

		boolean cancelled = false;

		if (taskStatus != null) {
			cancelled = taskStatus.isCancelled();
		}

		return cancelled;
	}

	public String getUrl() {

		Uri.Builder builder = new Uri.Builder();

		// mandatory - raise error if host not set
		if (host == null) {
			// Called from run, so this ends up as a general error rather than reaching the caller.
			throw new IllegalArgumentException("Host name not set in request");
		}

		// log an error if the host has no http: or https: scheme
		else if (!host.startsWith(HTTP_PREFIX) && !host.startsWith(HTTPS_PREFIX)) {
			// Only logged. The URL is still built from the host as given.
			Log.e(Logger.TAG, "Host name must start with http: or https:");
		}

		String path = request.getPath();
		if (path != null) {
			// Host and path are joined as-is, so the path must supply any separator.
			builder.encodedPath(host + path);
		} else {
			builder.encodedPath(host);
		}

		String query = request.getQuery();
		if (query != null) {
			// The query must already be encoded, because it is inserted without further encoding.
			builder.encodedQuery(query);
		}

		if (logMessages) {
			Log.i(Logger.TAG, "Request URL: " + builder.build().toString());
		}

		return builder.build().toString();
	}

	/**
	 * Send the payload from the request in the body as the correct content type.
	 * @param connection the connection to which data is sent
	 * @throws Exception if payload can't be sent
	 */
	private void sendPayload(HttpURLConnection connection) throws Exception {

		// Form and multipart requests write their own body. Other requests send the serialised
		// payload if a serialiser is set.
		if (request instanceof BaseFormEncodedRequest || request instanceof BaseMultipartRequest) {
			request.setBody(connection);
		} else {
			if (serialiser != null) {
				Object toSend = request.getPayload();
				if (toSend != null) {
					// getBytes below uses the platform default charset.
					String payload = serialiser.write(toSend);
					if (logMessages) {
						Log.i(Logger.TAG, "Request Body: " + payload);
					}
					request.setBody(connection, payload.getBytes());
				}
			} else {
				// Without a serialiser the request writes its own body.
				request.setBody(connection);
			}
		}
	}

	private T processResponse(HttpURLConnection connection) throws Exception {

		InputStream is = null;
		T response = null;

		// Headers are captured before the status check, so failure callbacks can include them even
		// when checkStatusCode throws.
		responseHeaders = connection.getHeaderFields();

		// Throws for any status that is not accepted, so no body is read in that case.
		checkStatusCode(connection);

		try {

			if (request instanceof BaseFileDownloadRequest) {
				((BaseFileDownloadRequest) request).handleResponse(connection.getInputStream());
				// Unchecked cast: T must match the type of the destination file.
				response = (T) ((BaseFileDownloadRequest) request).getDestinationFile();
			} else if (request.getResponseClass() != null && serialiser != null) {

				// in case of an error status the error stream is read instead
				if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
					is = connection.getErrorStream();
				} else {
					is = connection.getInputStream();
				}

				// The body is read fully for logging and then replayed to the serialiser. readLine
				// drops line breaks, so the parsed text has none.
				if (logMessages) {
					StringBuffer buffer = new StringBuffer();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String read = br.readLine();
					while (read != null) {
						buffer.append(read);
						read = br.readLine();
					}
					Log.i(Logger.TAG, "Response payload: " + buffer);
					is = new ByteArrayInputStream(buffer.toString().getBytes());
				}

				// The response stays null when there is no response class or no serialiser.
				response = (T) serialiser.read(is, request.getResponseClass());
			}
		} finally {
			// Closes only the stream opened here. The download stream is handled by the request.
			if (is != null) {
				is.close();
			}
		}

		return response;
	}

	/**
	 * Throw exception if the HTTP return code is not 200, 201 or 302, unless the request
	 * lists the code among the error statuses it expects a response for.
	 *
	 * @param connection the HttpURLConnection used to retrieve the responses
	 * @throws IOException if the status code can't be read
	 */
	private void checkStatusCode(HttpURLConnection connection) throws IOException {

		// Stored so failure callbacks can report it.
		statusCode = connection.getResponseCode();

		Log.i(Logger.TAG, "Remote Task returned status code: " + statusCode);

		// These are accepted without further checks.
		if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED
				&& statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {

			// Set even when 401 is listed as expected, so the callback still reports a failure.
			if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				authenticationError = true;
			}

			// The exception thrown below is what sets the error field, inside run.
			boolean failure = true;
			List<Integer> httpStatuses = request.getHttpErrorStatusesWithResponse();
			if (httpStatuses != null) {
				// Listed statuses are returned as normal responses. For codes of 400 and above,
				// the body comes from the error stream.
				if (httpStatuses.contains(statusCode)) {
					failure = false;
				}
			}
			if (failure) {
				throw new RuntimeException("HTTP error status returned: " + statusCode);
			}
		}
	}

	public boolean isConnectionError() {
		return connectionError;
	}

	/**
	 * Does nothing if the task was cancelled. The deprecated listener takes precedence when both
	 * are set. Exceptions from listeners are logged and never propagated.
	 */
	public void callbackResponse(T response) {

		if (!isTaskCancelled()) {

			if (listener != null) {

				if (error || connectionError || authenticationError) {
					try {
						// The deprecated callback receives no status code and no headers.
						listener.responseFailure(connectionError, authenticationError, null);
					} catch (Exception e) {
						Log.i(Logger.TAG, "Exception thrown from within responseFailure: ", e);
					}
				} else {
					try {
						listener.responseSuccess(response);
					} catch (Exception e) {
						Log.i(Logger.TAG, "Exception thrown from within responseSuccess: ", e);
					}
				}
			}

			else if (remoteListener != null) {

				if (error || connectionError || authenticationError) {
					try {
						// Note the argument order: authentication first, then connection.
						RemoteRequestFailureParams params = new RemoteRequestFailureParams(authenticationError,
								connectionError, statusCode);
						params.setResponseHeaders(responseHeaders);
						remoteListener.responseFailure(params);
					} catch (Exception e) {
						Log.i(Logger.TAG, "Exception thrown from within responseFailure: ", e);
					}
				} else {
					try {
						remoteListener.responseSuccess(response);
					} catch (Exception e) {
						Log.i(Logger.TAG, "Exception thrown from within responseSuccess: ", e);
					}
				}
			}
		}
	}

	/**
	 * We don't check the certificate for expiry dates or certificate chain - just
	 * blindly trust it!
	 */
	public class NullX509TrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	/**
	 * Override to simply return true always.
	 */
	public class NullHostNameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
}
