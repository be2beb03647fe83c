package com.ralrolor.mobihelp.service.request;

import android.content.Context;

import com.ralrolor.mobihelp.data.MobihelpPreferences;

/**
 * Forgets the user's name, email and unread count.
 */
public class ClearUserDataRequest extends MobihelpRequest {

	@Override
	public void execute(final Context context) {
		new MobihelpPreferences(context).clearUserData();
	}
}
