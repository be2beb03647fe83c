package com.ralrolor.mobihelp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralrolor.mobihelp.data.MobihelpPreferences;

/**
 * The rate dialog's buttons: rate marks the app rated, so the prompt stops, and opens the app's store
 * page; feedback opens the feedback screen.
 */
class AppRateListener implements DialogInterface.OnClickListener {

	private final Context context;

	AppRateListener(final Context context) {
		this.context = context;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			new MobihelpPreferences(context).setRated(true);
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			Mobihelp.showFeedback(context);
		}
	}
}
