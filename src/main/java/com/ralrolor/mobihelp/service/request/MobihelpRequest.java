package com.ralrolor.mobihelp.service.request;

import android.content.Context;

import com.ralrolor.mobihelp.exception.MobihelpException;

/**
 * A piece of work that MobihelpService runs in the background.
 */
public abstract class MobihelpRequest {

	/**
	 * Runs on MobihelpService's worker thread with the application context.
	 */
	public abstract void execute(Context context) throws MobihelpException;
}
