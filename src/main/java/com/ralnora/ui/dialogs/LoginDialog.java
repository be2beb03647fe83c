/*
 * A modal login form that reads a user id, password and store id, passes them to LoginService and
 * then waits for a login-response broadcast to learn the outcome. The constructor prefills the
 * stored user and restaurant id and builds a header from the app version, connection type, mobile
 * signal level and device id. On mobile data a phone-state listener keeps the signal level in that
 * header current. The response receiver and the phone listener are registered in the constructor
 * and released by the dismiss listener. A successful login reports to the caller whether the store
 * changed and then closes the dialog.
 */
package com.ralnora.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beardedhen.common.utils.DisplayUtils;
import com.ralnora.R;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.ralnora.device.DeviceStatusManager;
import com.ralnora.service.LoginService;

public class LoginDialog extends Dialog {
	private TextView titleView;
	/**
	 * These start as empty strings so the formatted header shows a blank, not "null", for any part
	 * not yet known; on WiFi the signal level stays blank.
	 */
	private String versionName = new String();
	private String connectionType = new String();
	private String signalLevel = new String();
	private String deviceId = new String();
	private OnLoginListener listener;
	private EditText editUserId;
	private EditText editPassword;
	private EditText editStoreId;
	/**
	 * Captured by login() for each attempt. The receiver reads storeId, which stays null until
	 * login() has run at least once in this dialog.
	 */
	private String userId;
	private String password;
	private String storeId;
	private ProgressDialog progressDialog;
	private LoginReceiver loginReceiver;
	private MyPhoneStateListener phoneStateListener;

	/**
	 * Handles only the login-response action and reads two boolean extras, both false when absent,
	 * so a response with neither extra counts as a plain error.
	 */
	private class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& Actions.ACTION_LOGIN_RESPONSE.equals(intent
							.getAction())) {
				boolean success = intent.getBooleanExtra(
						Actions.EXTRA_LOGIN_SUCCESS, false);
				boolean connectionError = intent.getBooleanExtra(
						Actions.EXTRA_LOGIN_CONNECTION_ERROR, false);

				// The spinner is hidden before branching, so it goes away on success and on both
				// kinds of failure.
				hideProgressDialog();

				// Orders are cleared unless the entered store equals the stored restaurant id; for
				// example, entered "12" with stored "12" keeps orders, while stored "7" or none
				// clears them.
				if (success) {
					boolean clearOrders = false;
					if (storeId == null) {
						clearOrders = true;
					} else {
						String currentStoreId = Configuration
								.getRestaurantId(getContext());
						if (currentStoreId == null
								|| (currentStoreId != null && !storeId
										.equals(currentStoreId))) {
							clearOrders = true;
						}
					}
					DisplayUtils.hideSoftKeyboard(editUserId);
					// The listener runs before dismiss(). Dismissing then fires the dismiss
					// listener, which unregisters this receiver.
					listener.onLogin(clearOrders);
					dismiss();
				} else if (connectionError) {
					showMessage(R.string.login_message_connection_error);
				} else {
					showMessage(R.string.login_message_error);
				}
			}
		}
	}

	private class MyPhoneStateListener extends PhoneStateListener {
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);

			int percentage = 0;
			// GSM signal strength is reported in the range 0..31 (99 = unknown)
			int strength = signalStrength.getGsmSignalStrength();
			// Only 1 to 31 yields a percentage; 0 and 99 (unknown) give 0%. For example, 15 gives
			// 15/31*100 = 48.4, which truncates to 48, so the header shows "(48%)".
			if (strength > 0 && strength <= 31) {
				percentage = (int) ((strength / (float) 31) * 100);
			}
			signalLevel = "(" + Integer.toString(percentage) + "%)";
			displayHeader();
		}
	}

	public LoginDialog(Context context, OnLoginListener listener) {
		super(context);
		this.listener = listener;

		// The no-title feature must be requested before setContentView, which Android rejects once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.login_dialog);
		setCanceledOnTouchOutside(false);

		titleView = (TextView) findViewById(R.id.login_title);
		versionName = DeviceStatusManager.getAppVersion(context);

		editUserId = (EditText) findViewById(R.id.login_user_id);
		editPassword = (EditText) findViewById(R.id.login_password);
		editStoreId = (EditText) findViewById(R.id.login_store_id);
		// The password field is not prefilled and must be typed on every login.
		editUserId.setText(Configuration.getUserId(context));
		editStoreId.setText(Configuration.getRestaurantId(context));
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the connection type stays blank. Only WiFi and mobile get a
		// label, and only mobile starts signal tracking.
		if (networkInfo != null) {
			switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				connectionType = "WiFi";
				break;
			case ConnectivityManager.TYPE_MOBILE:
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				phoneStateListener = new MyPhoneStateListener();
				telephonyManager.listen(phoneStateListener,
						PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				connectionType = "3G";
				break;
			}
		}

		deviceId = DeviceStatusManager.getDeviceId(context);
		displayHeader();

		// Registered on the context given to the constructor; only the dismiss listener below
		// unregisters it.
		loginReceiver = new LoginReceiver();
		context.registerReceiver(loginReceiver, new IntentFilter(
				Actions.ACTION_LOGIN_RESPONSE));

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Each release is followed by nulling its field, so a repeated dismiss does not
				// unregister twice.
				if (loginReceiver != null) {
					getContext().unregisterReceiver(loginReceiver);
					loginReceiver = null;
				}
				if (phoneStateListener != null) {
					((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE))
							.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
					phoneStateListener = null;
				}
			}
		});
	}

	private void displayHeader() {
		// The header string resource takes four arguments in this order: version, connection type,
		// signal level, device id.
		titleView.setText(getContext().getString(R.string.login_title,
				versionName, connectionType, signalLevel, deviceId));
	}

	private void login() {
		// The stored store label is cleared on every click, before the fields are validated.
		Configuration.setStoreLabel(getContext(), null);
		userId = editUserId.getText().toString();
		password = editPassword.getText().toString();
		storeId = editStoreId.getText().toString();

		// All three fields must be non-empty; otherwise only a message appears and no service is
		// started.
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)
				&& !TextUtils.isEmpty(storeId)) {
			showProgressDialog(R.string.progress_title, R.string.login_progress);
			Intent intent = new Intent(getContext(), LoginService.class);
			intent.putExtra(LoginService.EXTRA_USER_ID, userId);
			intent.putExtra(LoginService.EXTRA_PASSWORD, password);
			intent.putExtra(LoginService.EXTRA_STORE_ID, storeId);
			getContext().startService(intent);
		} else {
			showMessage(R.string.login_enter_fields);
		}
	}

	private void showMessage(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(messageId);
		builder.setNegativeButton(R.string.button_close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showProgressDialog(int titleId, int messageId) {
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(titleId);
		progressDialog.setMessage(getContext().getString(messageId));
		// The spinner cannot be cancelled, so only the response broadcast removes it through
		// hideProgressDialog().
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	private void hideProgressDialog() {
		// Does nothing if no spinner is showing, so a late or repeated response cannot dismiss it
		// twice.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public interface OnLoginListener {
		void onLogin(boolean clearOrders);
	}
}
