/*
 * Keeps one MainActivity reference in a static field that any code in the process can set and
 * read.
 */
package com.ralnora.app;

import com.ralnora.MainActivity;

public class ActivityApp {

	private static MainActivity uiactivty;

	public static MainActivity getUiactivty() {
		return uiactivty;
	}

	public static void setUiactivty(MainActivity uiActivty) {
		ActivityApp.uiactivty = uiActivty;
	}
	
	
}
