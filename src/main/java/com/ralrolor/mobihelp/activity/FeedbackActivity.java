/*
 * Takes a message from the user, with the name and email filled in from the stored preferences,
 * and posts it as a URL-encoded form to "mobihelp/conversations" along with the session's custom
 * data and breadcrumbs. send() checks the message and builds the form on the main thread, then
 * makes the network call on a new thread. It hands the result back through runOnUiThread to
 * onSent(). On failure onSent() re-enables the button for another try; on success it finishes,
 * opening TicketListActivity first unless DIRECT_FEEDBACK_ONLY was set.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.MobihelpPreferences;
import com.ralrolor.mobihelp.data.SessionManager;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.MobihelpService;

import java.util.Map;

/**
 * The user's name, email and message, sent to the help desk as a new conversation with the session's
 * custom data and breadcrumbs. Opened with DIRECT_FEEDBACK_ONLY it just closes once sent; opened from
 * the support screen it goes on to the conversations screen.
 */
public class FeedbackActivity extends Activity {

	private static final String TAG = "MOBIHELP_FEEDBACK";

	private MobihelpPreferences preferences;

	private EditText nameField;

	private EditText emailField;

	private EditText messageField;

	private Button sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_activity_feedback);
		// The network call in send() uses this same instance from its background thread.
		preferences = new MobihelpPreferences(this);

		nameField = (EditText) findViewById(R.id.mobihelp_feedback_name);
		emailField = (EditText) findViewById(R.id.mobihelp_feedback_email);
		messageField = (EditText) findViewById(R.id.mobihelp_feedback_message);
		sendButton = (Button) findViewById(R.id.mobihelp_feedback_send);

		// Both fields show "" when nothing has been stored yet, because the getters default to an
		// empty string.
		nameField.setText(preferences.getUserFullName());
		emailField.setText(preferences.getUserEmail());
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String message = messageField.getText().toString().trim();
		// The text is trimmed first, so a message of only spaces counts as empty and nothing is
		// stored or sent.
		if (message.isEmpty()) {
			Toast.makeText(this, R.string.mobihelp_feedback_empty_message, Toast.LENGTH_SHORT).show();
			return;
		}

		// The name and email given here are the user's from now on.
		String name = nameField.getText().toString().trim();
		String email = emailField.getText().toString().trim();
		// These are stored before the call, so they stay even when sending fails.
		preferences.setUserFullName(name);
		preferences.setUserEmail(email);

		SessionManager session = SessionManager.getInstance(this);
		Uri.Builder form = new Uri.Builder().appendQueryParameter("name", name).appendQueryParameter("email", email)
				.appendQueryParameter("message", message);
		for (Map.Entry<String, String> entry : session.getCustomData().entrySet()) {
			// Each key is wrapped in brackets, so the key "plan" is sent as "custom_data[plan]",
			// with the brackets percent-encoded.
			form.appendQueryParameter("custom_data[" + entry.getKey() + "]", entry.getValue());
		}
		for (String breadCrumb : session.getBreadCrumbs()) {
			// The same parameter name repeats once per breadcrumb, in the order getBreadCrumbs()
			// returns them.
			form.appendQueryParameter("breadcrumb", breadCrumb);
		}
		final String body = form.build().getEncodedQuery();

		// Disabling the button stops a second tap from posting the message again while the call
		// runs; only onSent(false) turns it back on.
		sendButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					MobihelpService.call(preferences, "POST", "mobihelp/conversations", body);
					sent = true;
				} catch (MobihelpException e) {
					Log.e(TAG, "Feedback not sent: " + e.getMessage(), e);
				}
				// The inner Runnable needs a final copy of the flag.
				final boolean result = sent;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSent(result);
					}
				});
			}
		}).start();
	}

	private void onSent(boolean sent) {
		if (!sent) {
			Toast.makeText(this, R.string.mobihelp_feedback_failed, Toast.LENGTH_LONG).show();
			sendButton.setEnabled(true);
			return;
		}
		Toast.makeText(this, R.string.mobihelp_feedback_sent, Toast.LENGTH_SHORT).show();
		// The extra defaults to false, so a caller that does not set it gets the conversations
		// screen after a successful send.
		if (!getIntent().getBooleanExtra("DIRECT_FEEDBACK_ONLY", false)) {
			startActivity(new Intent(this, TicketListActivity.class));
		}
		finish();
	}
}
