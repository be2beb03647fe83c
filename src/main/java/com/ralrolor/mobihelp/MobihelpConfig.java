package com.ralrolor.mobihelp;

/**
 * The help desk an app reports to: the help-desk server's domain (with its protocol, e.g.
 * "https://helpdesk.example/") and the app's id and secret there. Handed to Mobihelp.init().
 */
public class MobihelpConfig {

	private final String domain;

	private final String appId;

	private final String appSecret;

	public MobihelpConfig(final String domain, final String appId, final String appSecret) {
		this.domain = domain;
		this.appId = appId;
		this.appSecret = appSecret;
	}

	public String getDomain() {
		return domain;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppSecret() {
		return appSecret;
	}
}
