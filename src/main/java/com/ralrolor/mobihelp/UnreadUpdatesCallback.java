package com.ralrolor.mobihelp;

/**
 * Handed to Mobihelp.getUnreadCountAsync(); told on the main thread how many replies the user has
 * not read yet.
 */
public interface UnreadUpdatesCallback {

	/**
	 * @param unreadCount
	 *            the count the server answered, or the last stored count if the server could not be asked.
	 */
	void onResult(int unreadCount);
}
