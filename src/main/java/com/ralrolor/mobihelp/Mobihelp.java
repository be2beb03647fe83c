package com.ralrolor.mobihelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;
import com.ralrolor.mobihelp.activity.TicketListActivity;
import com.ralrolor.mobihelp.data.MobihelpPreferences;
import com.ralrolor.mobihelp.data.MobihelpSetup;
import com.ralrolor.mobihelp.data.SessionManager;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.request.ClearUserDataRequest;
import com.ralrolor.mobihelp.service.request.InitRequest;

/**
 * Entry point of Mobihelp: initialisation, user data, custom data, breadcrumbs, unread counts and the
 * solutions, feedback, conversations and app rating screens.
 */

public class Mobihelp {

	private static SessionManager sessionManager;

	static MobihelpPreferences preferences;

	private Mobihelp() {
	}

	/**
	 * Called once per init, so each init counts as a launch. With a frequency of 5 the prompt
	 * shows on launches 5, 10, 15 and so on, until the user has rated. A frequency of 0 or less
	 * turns the prompt off and avoids a modulo by zero.
	 */
	private static void showAppRateDialogIfDue(final Context context) {
		if (preferences == null) {
			preferences = new MobihelpPreferences(context);
		}
		
		preferences.incrementLaunchCount();		
		if (preferences.getRatePromptFrequency() > 0 && (preferences.getLaunchCount() % preferences.getRatePromptFrequency()) == 0 && !preferences.hasRated()) {
			showAppRateDialog(context);				
		}	
	}

	/**
	 * Domain, app id and secret are required and throw if missing. A domain without a protocol
	 * only shows a toast and does not stop init.
	 */
	private static void validateConfig(final Context context, final MobihelpConfig config) {
		if (config == null) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance");
		}

		if ((config.getDomain() == null) || (config.getDomain().isEmpty())) {
			throw new IllegalArgumentException(
					"Mobihelp.init() requires a valid MobihelpConfig instance (Domain information is missing !)");
		}

		if ((config.getAppId() == null) || (config.getAppId().isEmpty())) {
			throw new IllegalArgumentException(
					"Mobihelp.init() requires a valid MobihelpConfig instance (AppId is missing !)");
		}

		if ((config.getAppSecret() == null) || (config.getAppSecret().isEmpty())) {
			throw new IllegalArgumentException(
					"Mobihelp.init() requires a valid MobihelpConfig instance (AppSecret is missing !)");
		}

		if (!(config.getDomain().startsWith("http://") || config.getDomain().startsWith("https://"))) {
			Toast.makeText(context, "Warning ! Domain name in the Mobihelp config is missing protocol information",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * <p>
	 * <b>method to add custom data</b>
	 * </p>
	 * Adds a key-value pair of custom data to the current session. Both key and value must be non-empty.
	 * 
	 * @param key
	 * @param value
	 */
	public static final void addCustomData(final String key, final String value) {
		// sessionManager is set only at the end of a completed init(). Before that, custom data is
		// logged as an error and dropped.
		if (sessionManager != null) {
			if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
				Log.e("MOBIHELP_WARNING", "addCustomData() requires valid key-value pair");
			} else {
				sessionManager.addCustomData(key, value);
			}
		} else {
			Log.e("MOBIHELP_WARNING", "addCustomData() possibly invoked before Mobihelp.init() was invoked");
		}
	}

	/**
	 * <p>
	 * Adds a breadcrumb string describing a step of the user inside the application to the current session.
	 * </p> 
	 * 
	 * @param breadCrumb
	 * 
	 */
	public static final void leaveBreadCrumb(final String breadCrumb) {
		// Like addCustomData, breadcrumbs are dropped with a log until init() has finished.
		if (sessionManager != null) {
			if (breadCrumb == null || breadCrumb.isEmpty()) {
				Log.e("MOBIHELP_WARNING", "leaveBreadCrumb() requires valid crumbText to add to breadcrumbs");
			} else {
				sessionManager.addBreadCrumb(breadCrumb);
			}
		} else {
			Log.e("MOBIHELP_WARNING", "leaveBreadCrumb() possibly invoked before Mobihelp.init() was invoked");
		}
	}

	/**
	 * Requests the clearing of the user related data.
	 * 
	 * @param context
	 *            Android application context .
	 */
	public static final void clearUserData(final Context context) {
		if (context != null) {
			MobihelpService.execute(context, new ClearUserDataRequest());
		} else {
			Log.w("MOBIHELP_WARNING", "Invalid context passed to mobihelp. clearUserData - Failed");
		}
	}

	/**
	 * <p>
	 * <small><b>Create a Mobihelp Instance</b></small>
	 * </p>
	 * This methods initializes the Mobihelp instance. <br/>
	 * <b>Recommended to be invoked before performing any other actions, upon application launch.</b><br/>
	 * 
	 * @param activityContext
	 * @param config
	 *            Instance of the MobihelpConfig class-to be created during Mobihelp setup.
	 * 
	 *            Also displays the App Rater after the specified number of app launches.
	 * @see com.ralrolor.mobihelp.MobihelpConfig
	 */
	public static final void init(final Context activityContext, final MobihelpConfig config) {
		// Validation runs first, so a bad config throws before anything is stored or started.
		if (activityContext == null) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid context");
		}

		validateConfig(activityContext, config);

		// Always replaces any preferences created lazily by earlier calls with one bound to this
		// context.
		preferences = new MobihelpPreferences(activityContext);
		
		showAppRateDialogIfDue(activityContext);

		MobihelpSetup.prepareStorage(activityContext);

		// A failed solutions sync is only shown to the user. Init carries on, so the service and
		// session are still set up.
		try {
			MobihelpSetup.syncSolutions(activityContext);
		} catch (MobihelpException mex) {
			Toast.makeText(activityContext, mex.getMessage(), Toast.LENGTH_LONG).show();
		}

		MobihelpService.execute(activityContext, new InitRequest(config));
		// Assigned last. If an earlier step throws, session calls keep logging as if init() was
		// never called.
		sessionManager = SessionManager.getInstance(activityContext);
	}

	/**
	 * <p>
	 * Returns the unread count held by the stored preferences, without contacting the server.
	 * </p>
	 * 
	 * @param context
	 *            Android application context . This can be null only if context is passed during a previous method
	 *            invocation or Mobihelp instance has been created
	 */
	public static final int getUnreadCount(final Context context) {
		int count = 0;

		// A null context is accepted only when preferences already exist. Otherwise it logs and
		// returns 0.
		if (preferences == null) {
			if (context == null) {
				Log.e("MOBIHELP_WARNING", "getUnreadCount() requires a valid context");
				return count;
			} else {
				preferences = new MobihelpPreferences(context);
			}
		}

		if (preferences != null) {
			count = preferences.getUnreadCount();
		}
		return count;
	}

	/**
	 * Gets the unread count on a background thread and reports it to the callback.
	 * 
	 * @param context
	 *            Android application context . This can be null only if context is passed during a previous method
	 *            invocation or Mobihelp instance has been created
	 * 
	 * @param callback
	 *            Instance of UnreadUpdatesCallback implementation which will be notified when background unread check
	 *            completes.
	 */
	public static final void getUnreadCountAsync(final Context context, final UnreadUpdatesCallback callback) {
		if (preferences == null) {
			if (context == null) {
				Log.e("MOBIHELP_WARNING", "getUnreadCountAsync() requires a valid context");
				return;
			} else {
				preferences = new MobihelpPreferences(context);
			}
		}

		if (callback == null) {
			Log.e("MOBIHELP_WARNING", "getUnreadCountAsync() received a invalid UnreadUpdatesCallback instance");
		} else if(preferences != null){
			// Each call starts its own thread. The context given, possibly null, is passed on
			// unchanged.
			new Thread(new UnreadCountTask(context, callback)).start();
		}
	}

	/**
	 * Like setUserEmail, an empty value is logged rather than thrown, unlike the checks in init().
	 */
	public static final void setUserFullName(final Context context, final String fullName) {
		if (preferences == null) {
			if (context == null) {
				Log.e("MOBIHELP_WARNING", "Mobihelp.setUserFullName() requires a valid context to store the name.");
				return;
			} else {
				preferences = new MobihelpPreferences(context);
			}
		}

		if (preferences != null) {
			if (fullName == null || fullName.isEmpty()) {
				Log.e("MOBIHELP_WARNING", "Mobihelp.setUserFullName() requires a valid name");
			} else {
				preferences.setUserFullName(fullName);
			}
		}
	}

	public static final void setUserEmail(final Context context, final String email) {
		if (preferences == null) {
			if (context == null) {
				Log.e("MOBIHELP_WARNING", "Mobihelp.setUserEmail() requires a valid context to store the user email.");
				return;
			} else {
				preferences = new MobihelpPreferences(context);
			}
		}

		if (preferences != null) {
			if (email == null || email.isEmpty()) {
				Log.e("MOBIHELP_WARNING", "Mobihelp.setUserEmail() requires a valid email");
			} else {
				preferences.setUserEmail(email);
			}
		}
	}

	public static void showAppRateDialog(final Context activityContext) {
		if (activityContext == null) {
			throw new IllegalArgumentException("showAppRater() requires a valid context");
		}

		// The dialog needs an Activity context. Any other context only logs, and the message names
		// init() because init is the usual caller.
		if (!(activityContext instanceof Activity)) {
			Log.w("MOBIHELP_WARNING", "Mobihelp.init() was invoked with a non Activity Context");
		} else {
			AppRateListener listener = new AppRateListener(activityContext);

			// Rate and feedback share one listener. "Not now" has no listener and just dismisses.
			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext)
					.setTitle(R.string.mobihelp_rating_dialog_title).setMessage(R.string.mobihelp_rating_dialog_text)
					.setPositiveButton(R.string.mobihelp_rating_dialog_rate_button, listener)
					.setNeutralButton(R.string.mobihelp_rating_dialog_feedback_button, listener)
					.setNegativeButton(R.string.mobihelp_rating_dialog_not_now_button, null);

			builder.create().show();
		}
	}

	/**
	 * <p>
	 * <b>Method to display conversations activity.</b>
	 * </p>
	 * <p>
	 * A non Activity context starts the activity in a new task.
	 * </p>
	 * 
	 * @param activityContext
	 *            Activity context.
	 */
	public static final void showConversations(final Context activityContext) {
		if (activityContext == null) {
			throw new IllegalArgumentException("showConversations() requires a valid context");
		}
		Intent intent = new Intent(activityContext, TicketListActivity.class);

		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
		// Android rejects the start.
		if (!(activityContext instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		activityContext.startActivity(intent);
	}

	/**
	 * <p>
	 * <b>Method to display Feedback activity.</b>
	 * </p>
	 * <p>
	 * A non Activity context starts the activity in a new task.
	 * </p>
	 * 
	 * @param activityContext
	 *            Activity context.
	 */
	public static final void showFeedback(final Context activityContext) {
		if (activityContext == null) {
			throw new IllegalArgumentException("showFeedback() requires a valid context");
		}
		Intent intent = new Intent(activityContext, FeedbackActivity.class);
		// Passed as true so FeedbackActivity opens in this feedback mode.
		intent.putExtra("DIRECT_FEEDBACK_ONLY", true);

		if (!(activityContext instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		activityContext.startActivity(intent);
	}

	/**
	 * 
	 * <p>
	 * Method to display Support activity, listing the solution articles.
	 * </p>
	 * <p>
	 * A non Activity context starts the activity in a new task.
	 * </p>
	 * 
	 * @param activityContext
	 *            Activity context.
	 */
	public static final void showSupport(final Context activityContext) {
		if (activityContext == null) {
			throw new IllegalArgumentException("showSupport() requires a valid context");
		}
		Intent intent = new Intent(activityContext, SolutionArticleListActivity.class);

		if (!(activityContext instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		activityContext.startActivity(intent);
	}

}
