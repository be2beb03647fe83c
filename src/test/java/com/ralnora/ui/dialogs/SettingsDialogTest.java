/*
 * Opens MainActivity's settings dialog while the stub order server runs from its data file on a
 * free port. Setup clears MainActivity's static login flag, binds the printer service, starts the
 * activity and keeps the login dialog it shows. openSettings clicks the settings button and checks
 * that a different dialog is showing. The tests cover saving, a stored poll period the spinner
 * lacks, and reset and cancel, neither of which changes Configuration.
 */
package com.ralnora.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnora.MainActivity;
import com.ralnora.R;
import com.ralnora.RobolectricHost;
import com.ralnora.configuration.Configuration;
import com.ralnora.device.DeviceStatusManager;
import com.ralnora.printer.Printer;
import com.ralnora.printer.PrinterManager;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ordersserver.OrdersServer;

/**
 * The settings dialog from MainActivity's settings button, with the order-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

	private Application app;
	private HttpServer server;
	private String serverUrl;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Dialog loginDialog;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The static flag outlives a single activity, so it is cleared to make MainActivity start
		// logged out.
		ReflectionHelpers.setStaticField(MainActivity.class, "loggedIn", false);
		// Port 0 lets the server take a free port, and serverUrl is built from the port it got.
		server = OrdersServer.start(0, Paths.get("stubs/orders-server/orders-data.json"));
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		RobolectricHost.bindPrinterService();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs pending main-thread work so the login dialog is showing before it is taken below.
		RobolectricHost.idle();
		activity = controller.get();
		loginDialog = ShadowDialog.getLatestDialog();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop(0);
	}

	private Dialog openSettings() {
		activity.findViewById(R.id.main_settings_button).performClick();
		RobolectricHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The login dialog was the latest before the click, so a different dialog shows that
		// settings opened one.
		assertNotSame(loginDialog, dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void saveStoresServerUrlAndPollPeriodAndRebuildsPrinterManager() throws Exception {
		PrinterManager printerManager = activity.getPrinterManager();
		Dialog dialog = openSettings();
		assertEquals(DeviceStatusManager.getPrinterStatus(),
				((TextView) dialog.findViewById(R.id.printer_status_field)).getText().toString());

		((EditText) dialog.findViewById(R.id.login_server_url)).setText(serverUrl);
		((EditText) dialog.findViewById(R.id.login_browser_url)).setText("https://orders.example/tablet");
		((Spinner) dialog.findViewById(R.id.login_server_poll_period)).setSelection(2);
		// Runs posted work, such as the spinner's selection callback, before Save reads the
		// fields.
		RobolectricHost.idle();
		dialog.findViewById(R.id.save_button).performClick();

		assertFalse(dialog.isShowing());
		assertEquals(serverUrl, Configuration.getServerUrl(app, false));
		assertEquals("https://orders.example/tablet", Configuration.getBrowserUrl(app));
		// Spinner position 2 is stored as a 60-second poll period.
		assertEquals(60, Configuration.getOrderPollPeriodSeconds(app));
		assertNotNull(activity.getPrinterManager());
		// Save builds a new PrinterManager rather than keeping the old one.
		assertNotSame(printerManager, activity.getPrinterManager());

		// The app now logs in to the server that was saved
		RobolectricHost.logIn(loginDialog, "ravi", "tikka", "2002");
		// This login works only because the saved URL points at the running stub server.
		assertTrue(MainActivity.isLoggedIn());
	}

	@Test
	public void opensAfterALoginThatSetAPollPeriodItDoesNotOffer() throws Exception {
		// Login uses the stored server URL, so the URL is set first.
		Configuration.setServerUrl(app, serverUrl);
		RobolectricHost.logIn(loginDialog, "anna", "margherita", "1001");
		assertEquals(15, Configuration.getOrderPollPeriodSeconds(app));

		Dialog dialog = openSettings();
		// The stored 15 is not shown; the spinner falls back to its 10 entry.
		assertEquals(10, ((Spinner) dialog.findViewById(R.id.login_server_poll_period)).getSelectedItem());
	}

	@Test
	public void resetShowsDefaultsWithoutSavingAndCancelCloses() {
		Configuration.setServerUrl(app, serverUrl);
		Configuration.setBrowserUrl(app, serverUrl + "tablet/orders");
		Configuration.setBrowserRefresh(app, true);
		Dialog dialog = openSettings();
		EditText serverField = (EditText) dialog.findViewById(R.id.login_server_url);
		assertEquals(serverUrl, serverField.getText().toString());

		dialog.findViewById(R.id.reset_settings).performClick();
		// Reset only refills the fields with defaults, unticks refresh and picks the default
		// period; the checks below show the stored values unchanged.
		assertEquals(Configuration.getDefaultServerURL(), serverField.getText().toString());
		assertEquals(Configuration.getDefaultBrowserURL(),
				((EditText) dialog.findViewById(R.id.login_browser_url)).getText().toString());
		assertFalse(((CheckBox) dialog.findViewById(R.id.login_browser_refresh)).isChecked());
		assertEquals(Configuration.getDefaultPollPeriod(),
				((Spinner) dialog.findViewById(R.id.login_server_poll_period)).getSelectedItem());
		assertEquals(serverUrl, Configuration.getServerUrl(app, false));
		assertEquals(serverUrl + "tablet/orders", Configuration.getBrowserUrl(app));
		assertTrue(Configuration.isBrowserRefresh(app));

		dialog.findViewById(R.id.cancel_button).performClick();
		assertFalse(dialog.isShowing());
		// Cancel closes the dialog without saving the reset values.
		assertEquals(serverUrl, Configuration.getServerUrl(app, false));

		// The closed dialog no longer refreshes its printer status
		TextView printerStatus = (TextView) dialog.findViewById(R.id.printer_status_field);
		String shown = printerStatus.getText().toString();
		DeviceStatusManager.setPrinterStatus(Printer.PrinterStatus.ERROR_OFFLINE);
		// Advances the main looper's clock by six seconds, which runs any delayed work that falls
		// due; the unchanged text shows that no status refresh ran.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(shown, printerStatus.getText().toString());
	}
}
