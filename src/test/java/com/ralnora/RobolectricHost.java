package com.ralnora;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ralnora.configuration.Configuration;
import com.ralnora.printer.PrinterService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ordersserver.OrdersServer;

/**
 * Plays the parts of the Android system that Robolectric leaves to its caller: it runs the
 * services that the app starts, fires the app's alarms, binds the printer service and starts the
 * order-server stand-in.
 */
public final class RobolectricHost {

	private RobolectricHost() {
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the order-server stand-in on a free port and points the app at it. */
	public static HttpServer startOrdersServer() throws IOException {
		HttpServer server = OrdersServer.start(0, Paths.get("stubs/orders-server/orders-data.json"));
		Configuration.setServerUrl(app(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each IntentService that the app has started, in the order started, then idles. */
	public static void runStartedServices() throws Exception {
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(serviceClass)) {
				@SuppressWarnings("unchecked")
				IntentService service = Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent).create().get();
				onHandleIntent.invoke(service, intent);
			}
			idle();
		}
	}

	/**
	 * Fires the alarm scheduled for the task as AlarmManager does once it is due (a one-shot alarm
	 * is then gone) and idles. Returns false when no alarm is scheduled for it.
	 */
	public static boolean fireAlarm(String task) throws Exception {
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			if (task.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				if (alarm.getIntervalMs() == 0) {
					alarmManager.cancel(alarm.operation);
				}
				alarm.operation.send();
				idle();
				return true;
			}
		}
		return false;
	}

	/** Logs in through MainActivity's login dialog and runs the login services it starts. */
	public static void logIn(Dialog loginDialog, String user, String password, String store) throws Exception {
		((EditText) loginDialog.findViewById(R.id.login_user_id)).setText(user);
		((EditText) loginDialog.findViewById(R.id.login_password)).setText(password);
		((EditText) loginDialog.findViewById(R.id.login_store_id)).setText(store);
		loginDialog.findViewById(R.id.login_button).performClick();
		runStartedServices();
	}

	/** Lets bindService hand the app a running PrinterService, as the system does. */
	public static void bindPrinterService() {
		Intent intent = new Intent(app(), PrinterService.class);
		PrinterService service = Robolectric.buildService(PrinterService.class, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), PrinterService.class), service.onBind(intent));
	}
}
