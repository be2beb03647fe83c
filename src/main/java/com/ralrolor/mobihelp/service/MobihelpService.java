package com.ralrolor.mobihelp.service;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ralrolor.mobihelp.data.MobihelpPreferences;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.request.MobihelpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs Mobihelp's requests in the background and talks to the help desk over HTTP.
 */
public class MobihelpService {

	private static final String TAG = "MOBIHELP_SERVICE";

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * One worker, so requests run one at a time in the order they were made.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private MobihelpService() {
	}

	/**
	 * Queues the request; a failure is logged.
	 */
	public static void execute(final Context context, final MobihelpRequest request) {
		final Context appContext = context.getApplicationContext();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					request.execute(appContext);
				} catch (MobihelpException e) {
					Log.e(TAG, request.getClass().getSimpleName() + " failed: " + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Calls the help desk the app is registered with.
	 */
	public static String call(final MobihelpPreferences preferences, final String method, final String path,
			final String form) throws MobihelpException {
		if (preferences.getDomain() == null) {
			throw new MobihelpException("The app is not registered with a help desk yet");
		}
		return call(preferences.getDomain(), preferences.getAppId(), preferences.getAppSecret(), method, path, form);
	}

	/**
	 * Sends one request, the app id and secret as its Basic credentials, and returns the answer's body.
	 * 
	 * @param path
	 *            relative to the domain, with its query if any
	 * @param form
	 *            the URL-encoded form to send, or null to send no body
	 */
	public static String call(final String domain, final String appId, final String appSecret, final String method,
			final String path, final String form) throws MobihelpException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(domain), path).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString((appId + ":" + appSecret).getBytes("UTF-8"), Base64.NO_WRAP));
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(form.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}

			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new MobihelpException("The help desk refused the app id or secret");
			}
			if (status >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new MobihelpException("The help desk answered " + status + " to " + method + " " + path);
			}
			return read(connection.getInputStream());
		} catch (IOException e) {
			throw new MobihelpException("Could not reach the help desk at " + domain + ": " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(final InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
