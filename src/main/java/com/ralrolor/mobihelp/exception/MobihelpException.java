package com.ralrolor.mobihelp.exception;

/**
 * A help-desk call that failed: the server could not be reached, refused the app or answered
 * something unreadable. The message is shown to the user as it is.
 */
public class MobihelpException extends Exception {

	private static final long serialVersionUID = 1L;

	public MobihelpException(final String message) {
		super(message);
	}

	public MobihelpException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
