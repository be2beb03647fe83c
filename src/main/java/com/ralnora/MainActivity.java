/*
 * Main screen of the app. onCreate wires the views and buttons, registers MainReceiver for the
 * broadcasts that the services send, and shows the login dialog; onLogin then schedules the timed
 * tasks through AlarmScheduler and AlarmReceiver. Stored orders are read from OrderDAO and drawn
 * either as cards, which are indexed by order id in orderWidgets, or as a browser page. Printing
 * goes through a USB PrinterManager or a Bluetooth service, chosen by verifyPrinterManager.
 * Connection callbacks and printer-status broadcasts update the static printerConnected flag and
 * printerStatus, and checkPrinter shows both on the printer button.
 */
package com.ralnora;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beardedhen.common.alarm.AlarmScheduler;
import com.ralnora.actions.Actions;
import com.ralnora.app.ActivityApp;
import com.ralnora.configuration.Configuration;
import com.ralnora.dao.OrderDAO;
import com.ralnora.entity.Order;
import com.ralnora.intent.IntentHelper;
import com.ralnora.device.DeviceStatusManager;
import com.ralnora.log.Logger;
import com.ralnora.manager.OrderManager;
import com.ralnora.printer.Printer;
import com.ralnora.printer.PrinterCommand;
import com.ralnora.printer.PrinterConnectionListener;
import com.ralnora.printer.PrinterManager;
import com.ralnora.printer.UsbPrinterManager;
import com.ralnora.printer.bluetooth.BluetoothServiceP25;
import com.ralnora.printer.epson.EpsonPrinter;
import com.ralnora.remote.tasks.ReadAlertTimesTask;
import com.ralnora.remote.tasks.UpdateOrderTask;
import com.ralnora.schedule.AlarmReceiver;
import com.ralnora.service.PrintReceiptService;
import com.ralnora.ui.NewOrderActivity;
import com.ralnora.ui.dialogs.LoginDialog;
import com.ralnora.ui.dialogs.PrinterDialog;
import com.ralnora.ui.dialogs.SettingsDialog;
import com.ralnora.widgets.CustomWebView;
import com.ralnora.widgets.OrderDisplayWidget;
import com.ralnora.widgets.OrderItemTable;
import com.ralnora.widgets.OrderSummaryTable;
import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.MobihelpConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: logs the store in, schedules the polling and the other timed tasks, shows the
 * active orders as cards (or the browser order view) and answers the broadcasts that the services
 * send.
 */
public class MainActivity extends FragmentActivity implements OrderDisplayWidget.OrderDisplayClickListener,
		LoginDialog.OnLoginListener, PrinterConnectionListener {

	/** Period of the queued status update task, in milliseconds. */
	private static final int STATUS_UPDATE_PERIOD = 60000;
	/** Period of the re-login with the stored credentials, in milliseconds. */
	private static final int RELOGIN_PERIOD = 3600000;
	/** Period of the check that relaunches the app when it is not running, in milliseconds. */
	private static final int CHECK_RUNNING_PERIOD = 60000;
	/** Delay before a lost Bluetooth printer is reconnected, in milliseconds. */
	private static final int BLUETOOTH_RECONNECT_DELAY = 30000;
	/** Period of the Bluetooth auto-connect scan while no printer is connected, in milliseconds. */
	private static final int BLUETOOTH_AUTO_CONNECT_PERIOD = 60000;
	private static final String HELPDESK_APP_ID = "ralnora-tablet";
	private static final String HELPDESK_APP_SECRET = "tablet-secret-2f9c";
	/**
	 * Row count given to OrderItemTable.buildTable for the order details dialog.
	 */
	private static final int ORDER_ITEM_TABLE_ROWS = 8;
	/**
	 * Row count given to OrderSummaryTable.buildTable for the order history dialog.
	 */
	private static final int ORDER_SUMMARY_TABLE_ROWS = 10;

	public static boolean poll_orders_running = false;
	public static boolean test = false;
	/**
	 * Static, so it outlives this instance. onPrinterConnected sets it, onPrinterDisconnected and
	 * stopPrinters clear it, and printOrder prints nothing while it is false.
	 */
	public static boolean printerConnected = false;
	/**
	 * Static, so a new instance of this activity in the same process skips the login dialog.
	 * showOrders also needs it to be true before it picks the browser view.
	 */
	private static boolean loggedIn = false;
	/**
	 * True from onCreate until onDestroy; other classes read it through isRunning.
	 */
	private static boolean running = false;

	/**
	 * The dialog opened most recently from the printer button, or null until the first click.
	 * UpdatePrinterStatus, connectBluePrinter and dismisOpenPdialog act on it.
	 */
	public PrinterDialog Pdialog;
	/**
	 * Set only by verifyPrinterManager, when the settings choose USB, and nulled by stopPrinters.
	 * onPrinterStatus parses answers only while it is set.
	 */
	private PrinterManager printerManager;
	/**
	 * Created by verifyPrinterManager for a Bluetooth setting, or on demand by connectBluePrinter;
	 * stopPrinters closes it and sets it to null.
	 */
	private BluetoothServiceP25 bluetoothService;
	/**
	 * Last known printer status. checkPrinter turns NOT_CONNECTED into CONNECTED when a printer
	 * connects and resets the status on disconnect; while connected, other values, errors
	 * included, are kept until Printer.updateStatus changes them.
	 */
	private Printer.PrinterStatus printerStatus = Printer.PrinterStatus.NOT_CONNECTED;
	private Button printerButton;
	private AlarmScheduler scheduler;
	private MainReceiver receiver;
	private LoginDialog loginDialog;
	private LinearLayout ordersContainer;
	private ScrollView ordersScroll;
	private CustomWebView browser;
	private TextView networkState;
	private TextView storeLabel;
	/**
	 * Result of the last server update broadcast. It starts true, so the badge shows online until
	 * a failure is reported.
	 */
	private boolean lastServerUpdateSuccess = true;
	/**
	 * Set when NewOrderActivity is started and cleared in onResume, so that only one such screen
	 * is launched at a time.
	 */
	private boolean newOrderScreenOpen = false;
	/**
	 * Card per order id, rebuilt together with the list by refreshOrders. If two stored orders
	 * share an id, the later card replaces the earlier one here.
	 */
	private final Map<Long, OrderDisplayWidget> orderWidgets = new HashMap<Long, OrderDisplayWidget>();

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public static boolean isRunning() {
		return running;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		running = true;
		// Makes this instance the app's UI activity; onDestroy clears it only while this instance
		// is still the one registered.
		ActivityApp.setUiactivty(this);
		setContentView(R.layout.activity_main);

		// Alarms set through this scheduler are delivered to AlarmReceiver.
		scheduler = new AlarmScheduler(this, AlarmReceiver.class);
		ordersContainer = (LinearLayout) findViewById(R.id.main_orders);
		ordersScroll = (ScrollView) findViewById(R.id.main_orders_scroll);
		browser = (CustomWebView) findViewById(R.id.main_browser);
		networkState = (TextView) findViewById(R.id.main_network_state);
		storeLabel = (TextView) findViewById(R.id.main_store_label);

		findViewById(R.id.main_history_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrderHistory();
			}
		});

		findViewById(R.id.main_settings_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SettingsDialog(MainActivity.this).show();
			}
		});

		findViewById(R.id.main_support_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Mobihelp.showSupport(MainActivity.this);
			}
		});

		printerButton = (Button) findViewById(R.id.main_printer_button);
		printerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog on every click; Pdialog keeps the latest one for later refreshes.
				Pdialog = new PrinterDialog(MainActivity.this, MainActivity.this);
				Pdialog.show();
			}
		});

		// Registered here and unregistered in onDestroy. MainReceiver handles every action added
		// below.
		receiver = new MainReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Actions.ACTION_SERVER_UPDATE);
		filter.addAction(Actions.ACTION_ORDER_STATUS_UPDATE);
		filter.addAction(Actions.ACTION_ORDER_UPDATED);
		filter.addAction(Actions.TOGGLE_NETWORK_STATE);
		filter.addAction(Actions.ACTION_NEW_ORDERS);
		filter.addAction(Actions.ACTION_PRINTER_STATUS);
		filter.addAction(Actions.ACTION_BLUETOOTH_SCAN);
		filter.addAction(Actions.ACTION_BLUETOOTH_DISCONNECTED);
		filter.addAction(Actions.ACTION_BLUETOOTH_CLOSE_CONNECTION_DUE_ERROR);
		filter.addAction(Actions.TASK_BLUETOOTH_PRINTER_AUTO_CONNECT);
		registerReceiver(receiver, filter);

		Mobihelp.init(this, new MobihelpConfig(Configuration.getHelpdeskDomain(this), HELPDESK_APP_ID, HELPDESK_APP_SECRET));

		// Draws the network badge before any broadcast has arrived.
		updateNetworkState();
		// Needs scheduler and printerButton to be set first: it starts the printer from the
		// settings and then draws the printer button.
		verifyPrinterManager();
		// Login continues in onLogin once the dialog reports success.
		if (!loggedIn) {
			loginDialog = new LoginDialog(this, this);
			loginDialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// NewOrderActivity covers this screen while it is open; coming back means it has closed.
		newOrderScreenOpen = false;
		// Reloads the orders every time the screen comes back, which picks up changes made while
		// it was covered.
		showOrders();
	}

	@Override
	protected void onDestroy() {
		running = false;
		// Runs before the receiver is removed. It cancels the printer alarms, closes any Bluetooth
		// connection and clears the static printerConnected flag.
		stopPrinters();
		unregisterReceiver(receiver);
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
		if (ActivityApp.getUiactivty() == this) {
			ActivityApp.setUiactivty(null);
		}
		super.onDestroy();
	}

	@Override
	public void onLogin(boolean clearOrders) {
		loggedIn = true;
		loginDialog = null;

		// When the dialog asks for it, every stored order row is deleted before polling starts. A
		// failed delete is only logged and login goes on.
		if (clearOrders) {
			try {
				new OrderDAO(this).deleteAll();
			} catch (SQLException e) {
				Log.e(Logger.TAG, "Failed to clear the stored orders", e);
			}
		}

		// The poll reschedules itself after each answer (OrderManager.getNewOrders)
		scheduler.scheduleTask(AlarmReceiver.TASK_POLL_NEW_ORDERS, Configuration.getOrderPollPeriodMillis(this), false, true);
		// The periods come from the constants above, 60000 ms for status updates and 3600000 ms
		// for the re-login.
		scheduler.scheduleTask(AlarmReceiver.TASK_SEND_STATUS_UPDATES, STATUS_UPDATE_PERIOD, true, false);
		scheduler.scheduleTask(AlarmReceiver.TASK_UPDATE_SETTINGS, RELOGIN_PERIOD, true, false);
		scheduler.scheduleTask(AlarmReceiver.TASK_CHECK_APP_RUNNING, CHECK_RUNNING_PERIOD, true, false);

		// Alert times are read once for each login.
		new ReadAlertTimesTask(this, getApplicationContext()).execute();

		// Runs again now that loggedIn is true, which can switch the screen to the browser view.
		showOrders();
	}

	/**
	 * Shows the browser order view when the server asks for it, else the stored orders as cards.
	 */
	private void showOrders() {
		String label = Configuration.getStoreLabel(this);
		// A null or empty label falls back to the app name.
		storeLabel.setText(TextUtils.isEmpty(label) ? getString(R.string.app_name) : label);

		// Before login the cards are always shown, whatever the browser setting is.
		if (loggedIn && Configuration.isBrowserOrderView(this)) {
			ordersScroll.setVisibility(View.GONE);
			browser.setVisibility(View.VISIBLE);
			// The page is loaded again on every call, which includes each resume.
			browser.loadUrl(Configuration.getBrowserUrl(this));
		} else {
			browser.setVisibility(View.GONE);
			ordersScroll.setVisibility(View.VISIBLE);
			refreshOrders();
		}
	}

	private void refreshOrders() {
		// Views and the map are cleared first, so if reading fails the screen shows no cards
		// rather than stale ones.
		ordersContainer.removeAllViews();
		orderWidgets.clear();
		try {
			for (Order order : new OrderDAO(this).getAll()) {
				OrderDisplayWidget widget = new OrderDisplayWidget(this);
				widget.populate(this, order);
				ordersContainer.addView(widget);
				orderWidgets.put(order.getOrderId(), widget);
			}
		} catch (SQLException e) {
			Log.e(Logger.TAG, "Failed to read the stored orders", e);
		}
	}

	private void updateNetworkState() {
		// The busy state wins over the last result: a counter of 1 after a failed update shows
		// grey busy, not red offline.
		if (Configuration.NETWORK_STATE_COUNTER > 0) {
			networkState.setText(R.string.main_network_busy);
			networkState.setBackgroundResource(R.color.grey);
		} else if (lastServerUpdateSuccess) {
			networkState.setText(R.string.main_network_online);
			networkState.setBackgroundResource(R.color.green);
		} else {
			networkState.setText(R.string.main_network_offline);
			networkState.setBackgroundResource(R.color.red);
		}
	}

	/**
	 * Sends the order's new status to the server behind a modal progress on the given context;
	 * the server's answer is stored and shown.
	 */
	public void updateOrderStatusModal(final Order order, Order.OrderStatus status, Context context) {
		// Indeterminate and not cancelable, so the user waits for the server's answer.
		final ProgressDialog progress = ProgressDialog.show(context, getString(R.string.progress_title),
				getString(R.string.order_update_progress), true, false);

		new UpdateOrderTask(this, getApplicationContext(), order.getOrderId(), status,
				new UpdateOrderTask.OrderUpdateListener() {
					@Override
					public void onOrderUpdateSuccess(final Order updatedOrder) {
						// Both callbacks post their work to the UI thread, because they touch
						// dialogs and views.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.dismiss();
								try {
									// Stored through OrderDAO.add, which calls create on the DAO.
									new OrderDAO(MainActivity.this).add(updatedOrder);
								} catch (SQLException e) {
									Log.e(Logger.TAG, "Failed to store the updated order", e);
								}
								setOrderStatusButton(updatedOrder.getOrderId(), updatedOrder.getNextStatusToComplete());
								showOrders();
							}
						});
					}

					@Override
					public void onOrderUpdateFailure(final long orderId, final int code) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.dismiss();
								// The card's button goes back to the next status of the order that
								// was passed in, and an alert shows the order id and the code.
								setOrderStatusButton(orderId, order.getNextStatusToComplete());
								new AlertDialog.Builder(MainActivity.this)
										.setMessage(getString(R.string.order_update_failed, orderId, code))
										.setPositiveButton(R.string.button_close, null)
										.show();
							}
						});
					}
				}).execute();
	}

	private void setOrderStatusButton(long orderId, String nextStatus) {
		OrderDisplayWidget widget = orderWidgets.get(orderId);
		// An order with no card is skipped, for example in the browser view or after the cards
		// were rebuilt without it.
		if (widget != null) {
			widget.setOrderStatusButton(OrderDisplayWidget.separateUperCase(nextStatus));
		}
	}

	@Override
	public void onStatusButtonClicked(Order order) {
		// Moves the order to its next status: the card's text status is turned into an OrderStatus
		// with fromString.
		updateOrderStatusModal(order, Order.OrderStatus.fromString(order.getNextStatusToComplete()), this);
	}

	@Override
	public void onMoreDetailsClicked(Order order) {
		OrderItemTable table = new OrderItemTable(this);
		table.setOrientation(LinearLayout.VERTICAL);
		table.buildTable(order.getItems(), ORDER_ITEM_TABLE_ROWS);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.order_details_title, order.getOrderId()))
				.setView(table)
				.setPositiveButton(R.string.button_close, null)
				.show();
	}

	@Override
	public void onPrintButtonClicked(Order order) {
		printOrder(order, true);
	}

	/**
	 * Prints the order's receipt on the printer in use: through PrintReceiptService and the printer
	 * manager for USB, straight to the socket for Bluetooth. Without force only an order still
	 * Ordered is printed; without a connected printer nothing is, and no order changes. Only an
	 * order not printed yet (Order.OrderStatus.isUnprintedStatus) becomes Printed.
	 */
	private void printOrder(Order order, boolean force) {
		// Either switch being off means nothing happens at all.
		if (!Configuration.isPrintersOn(this) || !printerConnected) {
			return;
		}
		// For USB, the force flag goes to the service, which makes the Ordered check on its side.
		if (Configuration.isPrinterUsb(this)) {
			Intent intent = new Intent(this, PrintReceiptService.class);
			intent.putExtra(Actions.EXTRA_PRINT_ORDER, order.getOrderId());
			intent.putExtra(Actions.EXTRA_FORCE_PRINT, force);
			startService(intent);
		} else if (bluetoothService != null && (force || Order.OrderStatus.ORDERED.toString().equals(order.getStatus()))) {
			// Records in Configuration when the last receipt was sent.
			Configuration.LAST_TIME_PRINTED = System.currentTimeMillis();
			bluetoothService.printReceipt(this, order);
			// A failed write closes the connection, so the order is marked only when it went out;
			// a reprint of an order past Ordered keeps its status
			if (printerConnected && Order.OrderStatus.isUnprintedStatus(order.getStatus())) {
				new OrderManager(this).updateOrder(order.getOrderId(), Order.OrderStatus.PRINTED, true);
			}
		}
	}

	/**
	 * Stops the printers in use and starts the one that the settings ask for.
	 */
	public void verifyPrinterManager() {
		// Stopping first means a change of settings never leaves both printer paths active.
		stopPrinters();
		if (Configuration.isPrintersOn(this)) {
			if (Configuration.isPrinterUsb(this)) {
				printerManager = new UsbPrinterManager(this, new EpsonPrinter(), this);
				printerManager.detectPrinter();
				// The USB printer's status is polled at the configured period.
				scheduler.scheduleTask(AlarmReceiver.TASK_POLL_PRINTER, Configuration.getPrinterStatusPeriod(), true, false);
			} else {
				bluetoothService = new BluetoothServiceP25(null);
				bluetoothService.detectPrinterFromLastRun();
				// printerConnected is read right after detectPrinterFromLastRun returns; if it is
				// still false and auto-connect is on, a repeating scan is scheduled.
				if (!printerConnected && Configuration.BLUETOOTH_AUTO_CONNECT_ON) {
					scheduler.scheduleTask(AlarmReceiver.TASK_BLUETOOTH_PRINTER_AUTO_CONNECT, BLUETOOTH_AUTO_CONNECT_PERIOD, true, true);
				}
			}
		}
		// Redraws the printer button, which also covers the case of printers switched off.
		checkPrinter();
	}

	private void stopPrinters() {
		// Each alarm is cancelled together with the object it serves.
		if (printerManager != null) {
			printerManager.stop();
			printerManager = null;
			scheduler.cancelTask(AlarmReceiver.TASK_POLL_PRINTER);
		}
		if (bluetoothService != null) {
			diconnectBluetoothPrinter();
			bluetoothService.stopAutoConnectReceivers();
			bluetoothService = null;
			scheduler.cancelTask(AlarmReceiver.TASK_BLUETOOTH_PRINTER_AUTO_CONNECT);
		}
		// Cleared even when neither printer existed.
		printerConnected = false;
	}

	public PrinterManager getPrinterManager() {
		return printerManager;
	}

	public void cancelStatusScheduleTask() {
		scheduler.cancelTask(AlarmReceiver.TASK_BLUETOOTH_PRINTER_STATUS_REQUEST);
	}

	/**
	 * Shows on the printer button whether a printer is connected, and its last error; a connected
	 * Bluetooth printer gets its status requested periodically. The Bluetooth printer's threads
	 * call it too: it then runs on the UI thread.
	 */
	public void checkPrinter() {
		// Off the main thread it posts itself to the UI thread and returns, so all view work below
		// runs there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					checkPrinter();
				}
			});
			return;
		}
		// Scheduled again on each call while a Bluetooth printer is connected.
		if (bluetoothService != null && printerConnected) {
			scheduler.scheduleTask(AlarmReceiver.TASK_BLUETOOTH_PRINTER_STATUS_REQUEST, Configuration.getPrinterStatusPeriod(), true, false);
		}
		if (printerConnected && printerStatus == Printer.PrinterStatus.NOT_CONNECTED) {
			printerStatus = Printer.PrinterStatus.CONNECTED;
		} else if (!printerConnected) {
			printerStatus = Printer.PrinterStatus.NOT_CONNECTED;
		}
		// Publishes the status so that the device status reports include it.
		DeviceStatusManager.setPrinterStatus(printerStatus);

		if (!printerConnected) {
			printerButton.setText(R.string.printer_not_connected);
			printerButton.setTextColor(getResources().getColor(R.color.red));
		} else if (printerStatus.name().startsWith("ERROR")) {
			printerButton.setText(getString(R.string.printer_error, printerStatus.name()));
			printerButton.setTextColor(getResources().getColor(R.color.red));
		} else {
			String name = getPrinterConnectedName();
			// An empty name, as when no Bluetooth service exists (USB), shows the USB label.
			printerButton.setText(getString(R.string.printer_connected, TextUtils.isEmpty(name) ? getString(R.string.printer_usb) : name));
			printerButton.setTextColor(getResources().getColor(R.color.green));
		}
		// The cards' print buttons follow the connection
		if (!Configuration.isBrowserOrderView(this)) {
			refreshOrders();
		}
	}

	public void UpdatePrinterStatus() {
		checkPrinter();
		if (Pdialog != null) {
			// Also refreshes the setup menu of the printer dialog, if one has been opened.
			Pdialog.refreshSetupMenu();
		}
	}

	public void dismisOpenPdialog() {
		if (Pdialog != null && Pdialog.isShowing()) {
			Pdialog.dismiss();
		}
	}

	public String getPrinterConnectedName() {
		return bluetoothService != null ? bluetoothService.getPrinterName() : "";
	}

	public void connectBluePrinter(String mac) {
		if (bluetoothService == null) {
			// Created on demand, so a printer can be picked from the dialog even when
			// verifyPrinterManager made none.
			bluetoothService = new BluetoothServiceP25(null);
		}
		bluetoothService.newDevice(mac);
		bluetoothService.newConnection();
		// The dialog is told only if the connection is already up when newConnection returns.
		if (printerConnected && Pdialog != null) {
			Pdialog.setConnected(getPrinterConnectedName());
		}
	}

	public void diconnectBluetoothPrinter() {
		// Closes the connection but keeps the service object; stopPrinters is the one that sets it
		// to null.
		if (bluetoothService != null) {
			bluetoothService.stopReceiveThread();
			bluetoothService.stopReceivers();
			bluetoothService.closeBluetoothSocketAndStreams();
			cancelStatusScheduleTask();
		}
	}

	@Override
	public void onPrinterConnected() {
		// Called from the printer side; checkPrinter moves the UI work onto the main thread.
		printerConnected = true;
		checkPrinter();
	}

	@Override
	public void onPrinterDisconnected() {
		printerConnected = false;
		checkPrinter();
	}

	/**
	 * A printer's answer to a status command, read by the printer and combined with the last
	 * status. The answer to a receipt's last status command marks an order that was not printed
	 * yet when its receipt went out (Ordered or Printer Error, which PrinterManager marked Printing)
	 * Printed, and tells the server, or shows the printer error on it; any other order keeps its
	 * status.
	 */
	private void onPrinterStatus(Intent intent) {
		// -1 means the answer belongs to no order.
		long orderId = intent.getLongExtra(Actions.EXTRA_PRINTER_STATUS_ORDER_ID, -1);
		boolean error = intent.getBooleanExtra(Actions.EXTRA_PRINTER_STATUS_ERROR, false);
		// Default answer, kept when no USB printer manager exists: ERROR_TIMEOUT for an error
		// broadcast, PRINT_COMPLETE otherwise.
		Printer.PrinterStatus answer = error ? Printer.PrinterStatus.ERROR_TIMEOUT : Printer.PrinterStatus.PRINT_COMPLETE;
		Printer printer = printerManager != null ? printerManager.getPrinter() : null;
		if (printer != null) {
			if (!error) {
				// Only a non-error answer is parsed, from the raw buffer and the command's
				// response type.
				answer = printer.parseStatusResponse(this, intent.getByteArrayExtra(Actions.EXTRA_PRINTER_STATUS_BUFFER),
						(PrinterCommand.ResponseType) intent.getSerializableExtra(Actions.EXTRA_PRINTER_STATUS_RESPONSE_TYPE));
			}
			printerStatus = printer.updateStatus(printerStatus, answer);
		}
		if (orderId != -1 && isPrinting(orderId)) {
			// For example, ERROR_TIMEOUT gives PRINT_ERROR with false as the last argument, and
			// PRINT_COMPLETE gives PRINTED with true.
			boolean failed = answer.name().startsWith("ERROR");
			new OrderManager(this).updateOrder(orderId,
					failed ? Order.OrderStatus.PRINT_ERROR : Order.OrderStatus.PRINTED, !failed);
		}
		checkPrinter();
	}

	/** Whether the order is still Printing, or back at Ordered after a poll that came between. */
	private boolean isPrinting(long orderId) {
		try {
			Order order = new OrderDAO(this).getByOrderId(orderId);
			return order != null && (Order.OrderStatus.PRINTING.toString().equals(order.getStatus())
					|| Order.OrderStatus.ORDERED.toString().equals(order.getStatus()));
		} catch (SQLException e) {
			Log.e(Logger.TAG, "Failed to read the printed order " + orderId, e);
			// A failed read counts as not printing, so the order is left unchanged.
			return false;
		}
	}

	private void showOrderHistory() {
		// Starts empty, so the dialog still opens with an empty table when the read fails.
		List<Order> orders = new ArrayList<Order>();
		try {
			orders = new OrderDAO(this).getAll();
		} catch (SQLException e) {
			Log.e(Logger.TAG, "Failed to read the order history", e);
		}
		OrderSummaryTable table = new OrderSummaryTable(this);
		table.setOrientation(LinearLayout.VERTICAL);
		table.buildTable(orders, new OrderSummaryTable.OrderTableEntryListener() {
			@Override
			public void onEntrySelected(Order entry) {
				// Choosing a row opens the same details dialog as a card's button.
				onMoreDetailsClicked(entry);
			}
		}, ORDER_SUMMARY_TABLE_ROWS, null);
		new AlertDialog.Builder(this)
				.setTitle(R.string.order_history_title)
				.setView(table)
				.setPositiveButton(R.string.button_close, null)
				.show();
	}

	private void printNewOrders(List<Long> orderIds) {
		OrderDAO dao = new OrderDAO(this);
		// A missing id is skipped, and a failed read is logged without stopping the other ids.
		for (Long orderId : orderIds) {
			try {
				Order order = dao.getByOrderId(orderId);
				if (order != null) {
					// force is false, so Bluetooth prints only orders that are still Ordered, and
					// USB hands the same flag to the service.
					printOrder(order, false);
				}
			} catch (SQLException e) {
				Log.e(Logger.TAG, "Failed to read the new order " + orderId, e);
			}
		}
	}

	private void showNewOrders(ArrayList<Long> orderIds) {
		// While the pager is open it takes new ids through its own receiver
		if (!newOrderScreenOpen) {
			newOrderScreenOpen = true;
			// Hands this activity to NewOrderActivity through IntentHelper under the key CONTEXT.
			IntentHelper.addObjectForKey("CONTEXT", this);
			Intent intent = new Intent(this, NewOrderActivity.class);
			intent.putExtra("ORDER_IDS", orderIds);
			startActivity(intent);
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and can touch views
	 * directly.
	 */
	private class MainReceiver extends BroadcastReceiver {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Actions.TOGGLE_NETWORK_STATE.equals(action)) {
				updateNetworkState();
			} else if (Actions.ACTION_SERVER_UPDATE.equals(action)) {
				// A missing extra counts as a failed update.
				lastServerUpdateSuccess = intent.getBooleanExtra(Actions.EXTRA_SERVER_UPDATE_SUCCESS, false);
				updateNetworkState();
				// The browser view reloads only when its refresh setting is on; the card view is
				// always rebuilt.
				if (Configuration.isBrowserOrderView(MainActivity.this)) {
					if (Configuration.isBrowserRefresh(MainActivity.this)) {
						browser.reload();
					}
				} else {
					showOrders();
				}
			} else if (Actions.ACTION_ORDER_STATUS_UPDATE.equals(action)
					|| Actions.ACTION_ORDER_UPDATED.equals(action)) {
				showOrders();
			} else if (Actions.ACTION_NEW_ORDERS.equals(action)) {
				ArrayList<Long> orderIds = (ArrayList<Long>) intent.getSerializableExtra(Actions.EXTRA_ORDER_NUMBERS);
				// A null or empty id list is ignored. Otherwise the orders are printed before the
				// new order screen opens.
				if (orderIds != null && !orderIds.isEmpty()) {
					printNewOrders(orderIds);
					showNewOrders(orderIds);
				}
			} else if (Actions.ACTION_PRINTER_STATUS.equals(action)) {
				onPrinterStatus(intent);
			} else if (Actions.ACTION_BLUETOOTH_CLOSE_CONNECTION_DUE_ERROR.equals(action)
					|| Actions.ACTION_BLUETOOTH_DISCONNECTED.equals(action)) {
				// Only a connection that was up is closed, and a single reconnect is scheduled
				// 30000 ms later.
				if (bluetoothService != null && printerConnected) {
					diconnectBluetoothPrinter();
					scheduler.scheduleTask(AlarmReceiver.TASK_BLUETOOTH_RECONNECT, BLUETOOTH_RECONNECT_DELAY, false, false);
				}
			} else if (Actions.ACTION_BLUETOOTH_SCAN.equals(action)) {
				// Scans only when a service exists and no printer is connected.
				if (bluetoothService != null && !printerConnected) {
					bluetoothService.detectPrinterFromLastRun();
				}
			} else if (Actions.TASK_BLUETOOTH_PRINTER_AUTO_CONNECT.equals(action)) {
				// Each tick of the auto-connect alarm starts a connect attempt while no printer is
				// connected and the setting is still on.
				if (bluetoothService != null && !printerConnected && Configuration.BLUETOOTH_AUTO_CONNECT_ON) {
					bluetoothService.startAutoConnect();
				}
			}
		}
	}
}
