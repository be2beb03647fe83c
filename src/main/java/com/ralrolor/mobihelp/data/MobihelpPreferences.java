package com.ralrolor.mobihelp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrolor.mobihelp.MobihelpConfig;

/**
 * Mobihelp's own SharedPreferences: the registered help desk (domain, app id and secret), the launch
 * count and rate-prompt frequency, whether the user has rated, the unread count and the user's name
 * and email. Every instance reads and writes the same file, and every write is a commit().
 */
public class MobihelpPreferences {

	private static final String PREFERENCES_NAME = "mobihelp_preferences";

	private static final String KEY_DOMAIN = "domain";
	private static final String KEY_APP_ID = "app_id";
	private static final String KEY_APP_SECRET = "app_secret";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_RATE_PROMPT_FREQUENCY = "rate_prompt_frequency";
	private static final String KEY_RATED = "rated";
	private static final String KEY_UNREAD_COUNT = "unread_count";
	private static final String KEY_USER_FULL_NAME = "user_full_name";
	private static final String KEY_USER_EMAIL = "user_email";

	private final SharedPreferences preferences;

	public MobihelpPreferences(final Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the help desk that accepted the app. Until then getDomain() returns null.
	 */
	public void setConfig(final MobihelpConfig config) {
		preferences.edit().putString(KEY_DOMAIN, config.getDomain()).putString(KEY_APP_ID, config.getAppId())
				.putString(KEY_APP_SECRET, config.getAppSecret()).commit();
	}

	public String getDomain() {
		return preferences.getString(KEY_DOMAIN, null);
	}

	public String getAppId() {
		return preferences.getString(KEY_APP_ID, null);
	}

	public String getAppSecret() {
		return preferences.getString(KEY_APP_SECRET, null);
	}

	public int getLaunchCount() {
		return preferences.getInt(KEY_LAUNCH_COUNT, 0);
	}

	public void incrementLaunchCount() {
		preferences.edit().putInt(KEY_LAUNCH_COUNT, getLaunchCount() + 1).commit();
	}

	/**
	 * Set from the help desk's answer to the app's registration; 0, the prompt off, until then.
	 */
	public int getRatePromptFrequency() {
		return preferences.getInt(KEY_RATE_PROMPT_FREQUENCY, 0);
	}

	public void setRatePromptFrequency(final int frequency) {
		preferences.edit().putInt(KEY_RATE_PROMPT_FREQUENCY, frequency).commit();
	}

	public boolean hasRated() {
		return preferences.getBoolean(KEY_RATED, false);
	}

	public void setRated(final boolean rated) {
		preferences.edit().putBoolean(KEY_RATED, rated).commit();
	}

	public int getUnreadCount() {
		return preferences.getInt(KEY_UNREAD_COUNT, 0);
	}

	public void setUnreadCount(final int count) {
		preferences.edit().putInt(KEY_UNREAD_COUNT, count).commit();
	}

	public String getUserFullName() {
		return preferences.getString(KEY_USER_FULL_NAME, "");
	}

	public void setUserFullName(final String fullName) {
		preferences.edit().putString(KEY_USER_FULL_NAME, fullName).commit();
	}

	public String getUserEmail() {
		return preferences.getString(KEY_USER_EMAIL, "");
	}

	public void setUserEmail(final String email) {
		preferences.edit().putString(KEY_USER_EMAIL, email).commit();
	}

	/**
	 * Forgets the user: name, email and unread count. The registration and the rating stay.
	 */
	public void clearUserData() {
		preferences.edit().remove(KEY_USER_FULL_NAME).remove(KEY_USER_EMAIL).remove(KEY_UNREAD_COUNT).commit();
	}
}
