/*
 * Starts the app under Robolectric on an extra-large landscape mdpi screen with native graphics
 * and saves what it draws as a PNG. Before MainActivity is built, the app is pointed at local
 * order and helpdesk servers on OS-chosen ports, because the activity reads those settings when it
 * starts. Login and the first order poll happen only when app.login is set. Two seconds of looper
 * time then pass before the window and any showing dialog are drawn into one bitmap, written to
 * the app.screen path. Both servers are stopped at the end.
 */
package com.ralnora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralnora.configuration.Configuration;
import com.ralnora.schedule.AlarmReceiver;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import helpdesk.HelpdeskServer;
import ordersserver.OrdersServer;

/**
 * The app's start under Robolectric, run by AppLauncher (not a test: its name keeps surefire away).
 * It starts both stand-in servers on 127.0.0.1, points the app's settings at them, creates
 * MainActivity on a tablet screen, optionally logs in and polls once, and saves the screen to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Port 0 lets the OS pick a free port, which is read back from getAddress for the server
		// URL.
		HttpServer orders = OrdersServer.start(0, Paths.get("stubs/orders-server/orders-data.json"));
		HelpdeskServer helpdesk = new HelpdeskServer(HelpdeskServer.DEFAULT_DATA_FILE);
		Configuration.setServerUrl(app, "http://127.0.0.1:" + orders.getAddress().getPort() + "/");
		// The value helpdesk.start returns is used as the port in the helpdesk URL.
		Configuration.setHelpdeskDomain(app, "http://127.0.0.1:" + helpdesk.start(0) + "/");
		RobolectricHost.bindPrinterService();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RobolectricHost.idle();

		String login = System.getProperty("app.login", "");
		if (!login.isEmpty()) {
			// app.login is split on ':' into user, password and store in that order; a value with
			// fewer than three parts throws ArrayIndexOutOfBoundsException on the index reads.
			String[] credentials = login.split(":");
			RobolectricHost.logIn(ShadowDialog.getLatestDialog(), credentials[0], credentials[1], credentials[2]);
			// Firing the poll alarm and then running the services it started makes the first order
			// poll finish before the screen is captured.
			RobolectricHost.fireAlarm(AlarmReceiver.TASK_POLL_NEW_ORDERS);
			RobolectricHost.runStartedServices();
		}
		// Two seconds of main-looper time let posted UI work settle before drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View screen = activity.getWindow().getDecorView();
		// The bitmap is exactly the decor view's size, so the PNG matches the window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// The dialog's own window is drawn over the screen, translated so it is centred: a
			// 1280x800 screen and a 600x400 dialog give an offset of (340, 200).
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// With app.screen unset, the file goes to target/screen.png, the same default that
		// AppLauncher prints.
		try (FileOutputStream out = new FileOutputStream(System.getProperty("app.screen", "target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// stop(0) closes the orders server without waiting for open exchanges.
		orders.stop(0);
		helpdesk.stop();
	}
}
