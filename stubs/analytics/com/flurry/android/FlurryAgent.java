package com.flurry.android;

import android.util.Log;

/**
 * Stand-in for the analytics SDK, which no registry here serves: the event is logged, nothing else.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onEvent(String eventId) {
		Log.i("FlurryAgent", "event: " + eventId);
	}
}
