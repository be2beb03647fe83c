package com.ralnora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.ralnora.dao.MyDatabaseHelper;
import com.ralnora.dao.OrderDAO;
import com.ralnora.device.DeviceStatusManager;
import com.ralnora.entity.Order;
import com.ralnora.manager.OrderManager;
import com.ralnora.printer.bluetooth.BluetoothServiceP25;
import com.ralnora.printer.epson.EpsonPrinter;
import com.ralnora.schedule.AlarmReceiver;
import com.ralnora.service.PrintReceiptService;
import com.ralnora.ui.dialogs.PrinterDialog;
import com.ralnora.usb.UsbConnection;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Printing from MainActivity against the order-server stand-in, with Robolectric's USB and
 * Bluetooth shadows as the printers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintingTest.RecordingUsbManager.class, PrintingTest.AnsweringUsbConnection.class})
public class PrintingTest {

	/** Robolectric's USB manager, which also keeps the last device connection it opened. */
	@Implements(UsbManager.class)
	public static class RecordingUsbManager extends ShadowUsbManager {
		static UsbDeviceConnection lastOpened;

		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			lastOpened = super.openDevice(device);
			return lastOpened;
		}
	}

	/**
	 * Robolectric's USB device connection, whose printer answers every read with one byte, or
	 * sends the bytes queued in trickle one transfer each.
	 */
	@Implements(UsbDeviceConnection.class)
	public static class AnsweringUsbConnection extends ShadowUsbDeviceConnection {
		static volatile byte answer;
		static final Queue<Byte> trickle = new ConcurrentLinkedQueue<>();

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				if (!trickle.isEmpty()) {
					buffer[offset] = trickle.poll();
					return 1;
				}
				Arrays.fill(buffer, offset, offset + length, answer);
				return length;
			}
			return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
		}
	}

	private static final long ORDER_ID = 7001;
	private static final String USB_PERMISSION = "com.beardedhen.test.printer.USB_PERMISSION";
	private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

	private Application app;
	private HttpServer server;
	private ActivityController<MainActivity> controller;
	/** The printer's answers to receipts' status commands that the app has taken. */
	private int receiptAnswers;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The app's static state and its database helper live as long as the process: start each
		// test as a new process
		ReflectionHelpers.setStaticField(MainActivity.class, "loggedIn", false);
		MainActivity.printerConnected = false;
		MainActivity.poll_orders_running = false;
		Configuration.BLUETOOTH_AUTO_CONNECT_ON = true;
		Configuration.ACTION_PRINTING = true;
		Configuration.AFTER_PRINTING_CONTROL = true;
		RecordingUsbManager.lastOpened = null;
		AnsweringUsbConnection.answer = 0;
		AnsweringUsbConnection.trickle.clear();
		OpenHelperManager.getHelper(app, MyDatabaseHelper.class).close();
		OpenHelperManager.setHelper(null);
		server = RobolectricHost.startOrdersServer();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		RobolectricHost.bindPrinterService();
	}

	@After
	public void tearDown() throws InterruptedException {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop(0);
		// On a device a closed socket ends the read that a receive thread is blocked in; the
		// shadow's pipe does not, and such a thread, left over, would run again in the next test
		// that connects (isreceive is static) and close its connection
		BluetoothServiceP25.isreceive = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("BluetoothServiceP25$ReceiveThread")) {
				thread.interrupt();
				thread.join(5000);
			}
		}
	}

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		RobolectricHost.idle();
		// registered after MainActivity's receiver, so it counts answers that the app has taken
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra(Actions.EXTRA_PRINTER_STATUS_ORDER_ID)) {
					receiptAnswers++;
				}
			}
		}, new IntentFilter(Actions.ACTION_PRINTER_STATUS));
		return controller.get();
	}

	/** Lets the app take what the printers' threads hand it until the condition holds, 15 s at most. */
	private static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			RobolectricHost.idle();
			Thread.sleep(10);
		}
	}

	/** Waits, 15 s at most, for the app's threads of that name to end, then idles. */
	private static void awaitThreads(String name) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (name.equals(thread.getName())) {
				thread.join(15000);
			}
		}
		RobolectricHost.idle();
	}

	/** Lets the app take what the printer task broadcasts until it has taken the given answers. */
	private void awaitReceiptAnswers(int count) throws Exception {
		idleUntil(() -> receiptAnswers >= count);
		assertEquals(count, receiptAnswers);
	}

	/** Confirms the order the app's own way: stored, queued and sent to the server. */
	private void confirm(long orderId) throws Exception {
		new OrderManager(app).updateOrder(orderId, Order.OrderStatus.CONFIRMED, true);
		RobolectricHost.runStartedServices();
		RobolectricHost.idle();
		assertEquals("Confirmed", storedStatus(orderId));
	}

	private View reprintButton() {
		return ((ViewGroup) controller.get().findViewById(R.id.main_orders)).getChildAt(0).findViewById(R.id.reprint_btn);
	}

	private String printerButtonText() {
		return ((TextView) controller.get().findViewById(R.id.main_printer_button)).getText().toString();
	}

	/** Logs store 2002 in through the login dialog and polls its orders once. */
	private void logInAndPoll() throws Exception {
		RobolectricHost.logIn(ShadowDialog.getLatestDialog(), "ravi", "tikka", "2002");
		assertTrue(MainActivity.isLoggedIn());
		assertTrue(RobolectricHost.fireAlarm(AlarmReceiver.TASK_POLL_NEW_ORDERS));
		RobolectricHost.runStartedServices();
	}

	private String storedStatus(long orderId) throws Exception {
		return new OrderDAO(app).getByOrderId(orderId).getStatus();
	}

	private String serverOrder(long orderId) throws Exception {
		URL url = new URL(Configuration.getServerUrl(app, true) + "restaurants/2002/orders/" + orderId
				+ "?apiKey=" + Configuration.getApiKey(app));
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void drain(InputStream in, ByteArrayOutputStream into) throws Exception {
		int available = in.available();
		if (available > 0) {
			byte[] bytes = new byte[available];
			into.write(bytes, 0, in.read(bytes));
		}
	}

	private static boolean contains(byte[] data, byte[] part) {
		return count(data, part) > 0;
	}

	private static int count(byte[] data, byte[] part) {
		int found = 0;
		for (int i = 0; i + part.length <= data.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				found++;
			}
		}
		return found;
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An Epson printer as the USB host sees it: interface 0 with a bulk endpoint each way. */
	private static UsbDevice epsonDevice() {
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		usbInterface.setEndpoints(new Parcelable[]{
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
		configuration.setInterfaces(new Parcelable[]{usbInterface});
		int productId = new EpsonPrinter().getSupportedDeviceIds().get(0);
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, productId, 0, 0, 0, "EPSON", "TM-T20",
				"1.0", new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	/** Attaches an Epson printer, starts the app, which detects it, and grants it the permission. */
	private UsbDevice startWithUsbPrinter() throws Exception {
		UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		UsbDevice device = epsonDevice();
		shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
		start();
		assertTrue(DeviceStatusManager.getPrinterStatus().contains(Integer.toString(device.getProductId())));

		// The system answers the permission request through the app's pending intent
		PendingIntent permission = PendingIntent.getBroadcast(app, 0, new Intent(USB_PERMISSION), PendingIntent.FLAG_NO_CREATE);
		assertNotNull(permission);
		permission.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		RobolectricHost.idle();
		assertTrue(MainActivity.printerConnected);
		return device;
	}

	@Test
	public void usbPrinterPrintsNewOrderAndItsStatusReplyMarksItPrinted() throws Exception {
		startWithUsbPrinter();
		logInAndPoll();

		// The printer task writes on its own thread: read the bulk data until the status reply is handled
		InputStream bulkOut = shadowOf(RecordingUsbManager.lastOpened).getOutgoingDataStream();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		idleUntil(() -> {
			drain(bulkOut, sent);
			return "Printed".equals(storedStatus(ORDER_ID));
		});
		drain(bulkOut, sent);
		assertEquals("Printed", storedStatus(ORDER_ID));
		assertEquals(1, count(sent.toByteArray(), ascii("2x Chicken tikka masala")));
		assertTrue(contains(sent.toByteArray(), new byte[]{0x10, 0x04, 0x01}));

		RobolectricHost.runStartedServices();
		assertTrue(serverOrder(ORDER_ID).contains("\"status\":\"Printed\""));

		// A reprint of an order past Ordered prints it and leaves its status, here and on the server
		confirm(ORDER_ID);
		reprintButton().performClick();
		RobolectricHost.runStartedServices();
		awaitReceiptAnswers(2);
		drain(bulkOut, sent);
		assertEquals(2, count(sent.toByteArray(), ascii("2x Chicken tikka masala")));
		assertEquals("Confirmed", storedStatus(ORDER_ID));
		RobolectricHost.runStartedServices();
		assertTrue(serverOrder(ORDER_ID).contains("\"status\":\"Confirmed\""));
	}

	@Test
	public void usbReceiptAnsweredOfflineLeavesTheOrderUnprintedAndShowsTheError() throws Exception {
		startWithUsbPrinter();
		// DLE EOT 1 answered with the offline bit
		AnsweringUsbConnection.answer = 0x08;
		logInAndPoll();

		awaitReceiptAnswers(1);
		assertEquals("Printer Error", storedStatus(ORDER_ID));
		assertEquals(app.getString(R.string.printer_error, "ERROR_OFFLINE"), printerButtonText());
		RobolectricHost.runStartedServices();
		assertTrue(serverOrder(ORDER_ID).contains("\"status\":\"Ordered\""));
	}

	@Test
	public void printerPollingTaskShowsTheUsbPrintersPaperEndUntilItHasPaperAgain() throws Exception {
		startWithUsbPrinter();
		// DLE EOT 4 answered with the paper sensor bits
		AnsweringUsbConnection.answer = 0x0C;
		assertTrue(RobolectricHost.fireAlarm(AlarmReceiver.TASK_POLL_PRINTER));

		InputStream bulkOut = shadowOf(RecordingUsbManager.lastOpened).getOutgoingDataStream();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		String paperEnd = app.getString(R.string.printer_error, "ERROR_PAPER_EMPTY");
		idleUntil(() -> {
			drain(bulkOut, sent);
			return paperEnd.equals(printerButtonText());
		});
		assertTrue(contains(sent.toByteArray(), new byte[]{0x10, 0x04, 0x04}));
		assertEquals(paperEnd, printerButtonText());
		controller.get().findViewById(R.id.main_settings_button).performClick();
		RobolectricHost.idle();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.printer_status_field))
				.getText().toString().endsWith("ERROR_PAPER_EMPTY"));

		AnsweringUsbConnection.answer = 0;
		assertTrue(RobolectricHost.fireAlarm(AlarmReceiver.TASK_POLL_PRINTER));
		String connected = app.getString(R.string.printer_connected, app.getString(R.string.printer_usb));
		idleUntil(() -> connected.equals(printerButtonText()));
		assertEquals(connected, printerButtonText());
	}

	@Test
	public void usbPrinterThatFailsShowsTheErrorAndLeavesTheOrderUnprinted() throws Exception {
		UsbDevice device = startWithUsbPrinter();
		// The printer stops taking data: every bulk transfer fails from now on
		RecordingUsbManager.lastOpened.releaseInterface(device.getInterface(0));
		logInAndPoll();

		TextView printerButton = (TextView) controller.get().findViewById(R.id.main_printer_button);
		String error = app.getString(R.string.printer_error, "ERROR_TIMEOUT");
		idleUntil(() -> error.equals(printerButton.getText().toString()));
		assertEquals(error, printerButton.getText().toString());
		assertTrue(DeviceStatusManager.getPrinterStatus().endsWith("ERROR_TIMEOUT"));
		assertEquals("Printing...", storedStatus(ORDER_ID));
		RobolectricHost.runStartedServices();
		assertTrue(serverOrder(ORDER_ID).contains("\"status\":\"Ordered\""));
	}

	@Test
	public void unpluggingAnotherUsbDeviceKeepsThePrinterAndUnpluggingThePrinterDropsIt() throws Exception {
		UsbDevice printer = startWithUsbPrinter();
		UsbDevice keyboard = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x046d, 0xc31c, 3, 0, 0, "Logitech", "Keyboard",
				"1.0", new UsbConfiguration[0], "SN2", false, false, false, false, false).build(new IUsbSerialReader.Default());

		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
		RobolectricHost.idle();
		assertTrue(MainActivity.printerConnected);

		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
		RobolectricHost.idle();
		assertFalse(MainActivity.printerConnected);
		assertEquals(app.getString(R.string.printer_not_connected), printerButtonText());
	}

	@Test
	public void usbReplyThatComesInSeveralTransfersIsReadWhole() throws Exception {
		UsbDevice device = epsonDevice();
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		UsbConnection connection = new UsbConnection(app, device);
		connection.openConnection();
		Collections.addAll(AnsweringUsbConnection.trickle, (byte) 1, (byte) 2, (byte) 3, (byte) 4);

		// the caller's buffer may be larger than the reply it asks for
		byte[] reply = new byte[8];
		assertTrue(connection.receiveData(reply, 4, 1000));
		assertArrayEquals(new byte[]{1, 2, 3, 4, 0, 0, 0, 0}, reply);
	}

	@Test
	public void bluetoothPrinterFoundInDialogConnectsReprintsAndDisconnects() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("P25-Kitchen");
		BluetoothDevice phone = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(phone).setName("Pixel 7");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, phone)));
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
		PipedInputStream printed = new PipedInputStream(1 << 16);
		shadowOf(socket).setOutputStream(new PipedOutputStream(printed));
		MainActivity activity = start();
		logInAndPoll();

		activity.findViewById(R.id.main_printer_button).performClick();
		PrinterDialog dialog = activity.Pdialog;
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.printer_connection_type_bluetooth).performClick();
		assertFalse(Configuration.isPrinterUsb(app));
		assertNull(activity.getPrinterManager());

		// Bluetooth is off: the dialog offers to turn it on, and lists once the adapter says it is on
		View enable = dialog.findViewById(R.id.btn_enable);
		assertEquals(View.VISIBLE, enable.getVisibility());
		enable.performClick();
		assertTrue(adapter.isEnabled());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		RobolectricHost.idle();
		assertEquals(View.GONE, enable.getVisibility());

		dialog.findViewById(R.id.refresh_list).performClick();
		assertTrue(adapter.isDiscovering());
		for (BluetoothDevice found : Arrays.asList(phone, printer)) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Spinner list = (Spinner) dialog.findViewById(R.id.printer_devices);
		assertEquals(1, list.getCount());
		assertEquals("P25-Kitchen", list.getItemAtPosition(0));

		dialog.findViewById(R.id.btn_connect).performClick();
		assertTrue(socket.isConnected());
		assertTrue(MainActivity.printerConnected);
		assertEquals("P25-Kitchen", ((TextView) dialog.findViewById(R.id.label_connected)).getText().toString());
		dialog.findViewById(R.id.btn_save_printer).performClick();
		assertFalse(dialog.isShowing());
		// the closed dialog takes no more Bluetooth broadcasts
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(other).setName("P25-Bar");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		RobolectricHost.idle();
		assertEquals(1, dialog.printersContentList.size());

		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		drain(printed, sent);
		sent.reset();
		ViewGroup cards = (ViewGroup) activity.findViewById(R.id.main_orders);
		assertEquals(1, cards.getChildCount());
		View reprint = cards.getChildAt(0).findViewById(R.id.reprint_btn);
		assertTrue(reprint.isEnabled());
		reprint.performClick();
		drain(printed, sent);
		assertTrue(contains(sent.toByteArray(), ascii("2x Chicken tikka masala")));
		assertEquals("Printed", storedStatus(ORDER_ID));
		RobolectricHost.runStartedServices();

		// A reprint of an order past Ordered prints it and leaves its status, here and on the server
		confirm(ORDER_ID);
		sent.reset();
		reprintButton().performClick();
		drain(printed, sent);
		assertTrue(contains(sent.toByteArray(), ascii("2x Chicken tikka masala")));
		assertEquals("Confirmed", storedStatus(ORDER_ID));
		RobolectricHost.runStartedServices();
		assertTrue(serverOrder(ORDER_ID).contains("\"status\":\"Confirmed\""));

		activity.findViewById(R.id.main_printer_button).performClick();
		activity.Pdialog.findViewById(R.id.btn_disconnect).performClick();
		assertFalse(socket.isConnected());
		assertFalse(MainActivity.printerConnected);
	}

	@Test
	public void bluetoothAutoConnectTaskConnectsTheFoundBondedPrinter() throws Exception {
		Configuration.setPrinterUsb(app, false);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("P25-Kitchen");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
		// The printer: it counts the status commands that reach it and, while it answers, answers
		// each 50 ms later from a thread of its own that lives as long as the test
		AtomicInteger statusCommands = new AtomicInteger();
		AtomicBoolean answers = new AtomicBoolean(true);
		BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
		shadowOf(socket).setOutputStream(new PipedOutputStream() {
			private final byte[] command = {(byte) 0xC0, 0x53, (byte) 0xC1};
			private int matched;

			@Override
			public void write(byte[] bytes, int offset, int length) {
				for (int i = offset; i < offset + length; i++) {
					write(bytes[i]);
				}
			}

			@Override
			public void write(int b) {
				matched = (byte) b == command[matched] ? matched + 1 : ((byte) b == command[0] ? 1 : 0);
				if (matched == command.length) {
					matched = 0;
					statusCommands.incrementAndGet();
					if (answers.get()) {
						replies.add(new byte[8]);
					}
				}
			}
		});
		Thread printerSide = new Thread(() -> {
			try {
				while (true) {
					byte[] reply = replies.take();
					Thread.sleep(50);
					shadowOf(socket).getInputStreamFeeder().write(reply);
					shadowOf(socket).getInputStreamFeeder().flush();
				}
			} catch (IOException | InterruptedException e) {
				// the connection is closed
			}
		});
		printerSide.setDaemon(true);
		printerSide.start();
		MainActivity activity = start();
		// No printer is stored from an earlier run
		assertFalse(MainActivity.printerConnected);

		assertTrue(RobolectricHost.fireAlarm(AlarmReceiver.TASK_BLUETOOTH_PRINTER_AUTO_CONNECT));
		assertTrue(adapter.isDiscovering());
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		RobolectricHost.idle();
		awaitThreads("Bluetooth auto-connect");

		assertTrue(socket.isConnected());
		assertEquals("00:11:22:33:44:55", Configuration.getPrinterBtAddress(app));
		assertEquals(app.getString(R.string.printer_connected, "P25-Kitchen"),
				((TextView) activity.findViewById(R.id.main_printer_button)).getText().toString());

		// The connected printer is asked for its status periodically: the prompt printer's full
		// reply to one request keeps it connected
		Configuration.LAST_TIME_PRINTED = 0;
		statusCommands.set(0);
		assertTrue(RobolectricHost.fireAlarm(AlarmReceiver.TASK_BLUETOOTH_PRINTER_STATUS_REQUEST));
		awaitThreads("Bluetooth status request");
		assertEquals(1, statusCommands.get());
		assertTrue(MainActivity.printerConnected);

		// A printer that stops answering is asked again a few times and then let go, while the
		// screen goes on: the request waits on a thread of its own
		answers.set(false);
		long start = System.currentTimeMillis();
		assertTrue(RobolectricHost.fireAlarm(AlarmReceiver.TASK_BLUETOOTH_PRINTER_STATUS_REQUEST));
		assertTrue(System.currentTimeMillis() - start < 1000);
		awaitThreads("Bluetooth status request");
		assertEquals(5, statusCommands.get());
		assertFalse(MainActivity.printerConnected);
		assertFalse(socket.isConnected());
		assertEquals(app.getString(R.string.printer_not_connected),
				((TextView) activity.findViewById(R.id.main_printer_button)).getText().toString());
	}

	@Test
	public void lostBluetoothPrinterIsReconnectedToTheStoredOne() throws Exception {
		Configuration.setPrinterUsb(app, false);
		Configuration.setPrinterBtAddress(app, "00:11:22:33:44:55");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("P25-Kitchen");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		BluetoothSocket first = printer.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
		start();
		// The printer of the last run is connected at the start
		assertTrue(first.isConnected());

		// The printer goes away: its end of the connection closes
		shadowOf(first).getInputStreamFeeder().close();
		long end = System.currentTimeMillis() + 5000;
		while (MainActivity.printerConnected && System.currentTimeMillis() < end) {
			RobolectricHost.idle();
			Thread.sleep(10);
		}
		assertFalse(MainActivity.printerConnected);
		assertFalse(first.isConnected());
		// The reconnect comes 30 s later: by then the lost connection's receive thread has ended
		// and the app has taken what it broadcast
		BluetoothServiceP25 service = ReflectionHelpers.getField(controller.get(), "bluetoothService");
		Thread receiveThread = ReflectionHelpers.getField(service, "receivethread");
		receiveThread.join(5000);
		RobolectricHost.idle();

		// It is back: the reconnect task connects a new socket to it
		ShadowBluetoothDevice.reset();
		BluetoothSocket second = printer.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
		assertTrue(RobolectricHost.fireAlarm(AlarmReceiver.TASK_BLUETOOTH_RECONNECT));
		assertTrue(second.isConnected());
		assertTrue(MainActivity.printerConnected);
	}

	@Test
	public void reprintWithoutPrinterPrintsNothingAndChangesNoOrder() throws Exception {
		// USB printing is on by default, and no printer is attached
		MainActivity activity = start();
		logInAndPoll();
		assertEquals("Ordered", storedStatus(ORDER_ID));

		ViewGroup cards = (ViewGroup) activity.findViewById(R.id.main_orders);
		View reprint = cards.getChildAt(0).findViewById(R.id.reprint_btn);
		assertFalse(reprint.isEnabled());
		reprint.performClick();
		RobolectricHost.runStartedServices();

		assertEquals("Ordered", storedStatus(ORDER_ID));
		assertTrue(serverOrder(ORDER_ID).contains("\"status\":\"Ordered\""));

		// A print that reaches the printer service while no printer connection is open is not
		// queued, and the order keeps its status
		app.startService(new Intent(app, PrintReceiptService.class).putExtra(Actions.EXTRA_PRINT_ORDER, ORDER_ID)
				.putExtra(Actions.EXTRA_FORCE_PRINT, true));
		RobolectricHost.runStartedServices();
		assertEquals("Ordered", storedStatus(ORDER_ID));
	}
}
