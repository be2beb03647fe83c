package com.ralrolor.mobihelp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralrolor.mobihelp.data.MobihelpPreferences;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.MobihelpService;

/**
 * Asks the help desk how many replies the user has not read, stores the count and hands it to the
 * callback on the main thread.
 */
class UnreadCountTask implements Runnable {

	private final Context context;

	private final UnreadUpdatesCallback callback;

	UnreadCountTask(final Context context, final UnreadUpdatesCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void run() {
		// Without a context the preferences made by an earlier Mobihelp call serve.
		MobihelpPreferences preferences = context != null ? new MobihelpPreferences(context) : Mobihelp.preferences;
		int count = preferences.getUnreadCount();
		try {
			String query = new Uri.Builder().appendQueryParameter("email", preferences.getUserEmail()).build()
					.getEncodedQuery();
			String answer = MobihelpService.call(preferences, "GET", "mobihelp/conversations/unread?" + query, null);
			Unread unread = new Gson().fromJson(answer, Unread.class);
			if (unread == null) {
				throw new MobihelpException("The help desk sent no unread count");
			}
			count = unread.count;
			preferences.setUnreadCount(count);
		} catch (MobihelpException e) {
			Log.e("MOBIHELP_WARNING", "Unread count not updated: " + e.getMessage());
		} catch (JsonParseException e) {
			Log.e("MOBIHELP_WARNING", "Unread count not updated: unreadable answer", e);
		}

		final int result = count;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}

	private static class Unread {

		int count;
	}
}
