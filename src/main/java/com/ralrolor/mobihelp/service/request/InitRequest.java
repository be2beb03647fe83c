package com.ralrolor.mobihelp.service.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.data.MobihelpPreferences;
import com.ralrolor.mobihelp.data.MobihelpSetup;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.MobihelpService;

/**
 * Registers the app with the help desk under the config. Once the help desk accepts the app id and
 * secret, the config and the app's rate-prompt frequency are stored; a help desk or app not
 * registered before has its solution articles synced straight away.
 */
public class InitRequest extends MobihelpRequest {

	private final MobihelpConfig config;

	public InitRequest(final MobihelpConfig config) {
		this.config = config;
	}

	@Override
	public void execute(final Context context) throws MobihelpException {
		String answer = MobihelpService.call(config.getDomain(), config.getAppId(), config.getAppSecret(), "POST",
				"mobihelp/register", "");
		Registration registration;
		try {
			registration = new Gson().fromJson(answer, Registration.class);
		} catch (JsonParseException e) {
			throw new MobihelpException("The help desk sent an unreadable registration", e);
		}
		if (registration == null) {
			throw new MobihelpException("The help desk sent an empty registration");
		}

		MobihelpPreferences preferences = new MobihelpPreferences(context);
		boolean newHelpDesk = !config.getDomain().equals(preferences.getDomain())
				|| !config.getAppId().equals(preferences.getAppId());
		preferences.setConfig(config);
		preferences.setRatePromptFrequency(registration.ratePromptFrequency);
		if (newHelpDesk) {
			MobihelpSetup.syncSolutions(context);
		}
	}

	private static class Registration {

		@SerializedName("rate_prompt_frequency")
		int ratePromptFrequency;
	}
}
