package com.ralrolor.mobihelp.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The custom data and breadcrumbs of the running session, kept in memory for the life of the process
 * and sent with each feedback.
 */
public class SessionManager {

	private static SessionManager instance;

	private final Map<String, String> customData = new LinkedHashMap<String, String>();

	private final List<String> breadCrumbs = new ArrayList<String>();

	private SessionManager() {
	}

	/**
	 * One session per process, whichever context asks.
	 */
	public static synchronized SessionManager getInstance(final Context context) {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	/**
	 * A key added again keeps its place and takes the new value.
	 */
	public synchronized void addCustomData(final String key, final String value) {
		customData.put(key, value);
	}

	public synchronized void addBreadCrumb(final String breadCrumb) {
		breadCrumbs.add(breadCrumb);
	}

	public synchronized Map<String, String> getCustomData() {
		return new LinkedHashMap<String, String>(customData);
	}

	public synchronized List<String> getBreadCrumbs() {
		return new ArrayList<String>(breadCrumbs);
	}
}
