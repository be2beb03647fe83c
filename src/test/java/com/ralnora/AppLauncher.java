package com.ralnora;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric (see AppStart). Arguments: the PNG to write, and optionally
 * user:password:store to log in with.
 */
public class AppLauncher {

	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("app.screen", args[0]);
		}
		if (args.length > 1) {
			System.setProperty("app.login", args[1]);
		}
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.out.println(result.wasSuccessful() ? "Screen saved to " + System.getProperty("app.screen", "target/screen.png") : "The app failed to start");
		// Robolectric keeps a non-daemon main thread alive
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
