package com.ralnora.intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects that cannot travel in an Intent (such as the activity that starts another) from
 * one activity to the next, by key.
 */
public class IntentHelper {

	private static final Map<String, Object> objects = new HashMap<String, Object>();

	public static void addObjectForKey(String key, Object object) {
		objects.put(key, object);
	}

	public static Object getObjectForKey(String key) {
		return objects.get(key);
	}
}
