/*
 * Finds a supported USB printer, asks for access to it, opens a connection once access is granted,
 * and reports when a supported device is unplugged. The constructor registers two receivers: one
 * for the permission reply that detectPrinter triggers, and one for device detachment. The
 * permission receiver fills the usbConnection field, and getPrinterConnection wraps that field.
 * stop unregisters both receivers and closes the connection.
 */
package com.ralnora.printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.ralnora.device.DeviceStatusManager;
import com.ralnora.log.Logger;
import com.ralnora.usb.UsbConnection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UsbPrinterManager extends PrinterManager {
	/**
	 * Private action string shared by the PendingIntent in detectPrinter and the filter in the
	 * constructor, so the permission reply comes back to printerConnectReceiever.
	 */
	private static final String ACTION_USB_PERMISSION = "com.beardedhen.test.printer.USB_PERMISSION";

	private UsbConnection usbConnection;

	private UsbConnectReceiver printerConnectReceiever = new UsbConnectReceiver();
	private UsbDisconnectReceiver printerDisconnectReceiever;

	public UsbPrinterManager(Context context, Printer printer, PrinterConnectionListener connectionListener) {
		super(context, printer, connectionListener);

		// Because registration happens in the constructor, the receiver is in place before any
		// detectPrinter call sends the permission request.
		context.registerReceiver(printerConnectReceiever, new IntentFilter(ACTION_USB_PERMISSION));

		printerDisconnectReceiever = new UsbDisconnectReceiver();
		context.registerReceiver(printerDisconnectReceiever, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
	}

	@Override
	public void stop() {
		super.stop();

		// Each receiver field is set to null after unregistering, so a second stop call skips
		// unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
		// registered.
		if (printerConnectReceiever != null) {
			context.unregisterReceiver(printerConnectReceiever);
			printerConnectReceiever = null;
		}

		if (printerDisconnectReceiever != null) {
			context.unregisterReceiver(printerDisconnectReceiever);
			printerDisconnectReceiever = null;
		}

		if (usbConnection != null) {
			try {
				usbConnection.close();
			} catch (Exception e) {
				Log.e(Logger.TAG, "Failed to close USB printer connection", e);
			}
		}
	}

	@Override
	public void detectPrinter() {
		// The PendingIntent broadcasts ACTION_USB_PERMISSION with the user's answer, and
		// UsbConnectReceiver handles that broadcast.
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		if (deviceList != null) {
			List<Integer> supportedDevices = printer.getSupportedDeviceIds();

			Iterator<Map.Entry<String, UsbDevice>> iter = deviceList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UsbDevice> entry = iter.next();
				// Matching uses the product id only, and the loop stops at the first match, so
				// with two supported devices attached only one gets a permission request and
				// becomes the printer id.
				if (supportedDevices.contains(entry.getValue().getProductId())) {
					manager.requestPermission(entry.getValue(), mPermissionIntent);

					// set printer id used for status
					DeviceStatusManager.setPrinterId(Integer.toString(entry.getValue().getProductId()));

					break;
				}
			}
		}
	}

	@Override
	protected PrinterConnection getPrinterConnection() {
		// Stays null until the permission receiver has created usbConnection; after that, each
		// call wraps the same connection in a new UsbPrinterConnection.
		PrinterConnection printerConnection = null;

		if (usbConnection != null) {
			printerConnection = new UsbPrinterConnection(usbConnection);
		}

		return printerConnection;
	}


	private class UsbConnectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// Only a granted permission opens a connection; a denial leaves usbConnection
					// unchanged and logs nothing.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						usbConnection = new UsbConnection(context, device);
						try {
							usbConnection.openConnection();
							// The service is started only if openConnection returns; if it throws,
							// the error is logged and the field still holds the new object.
							startService(null);
						} catch (UsbConnection.UsbConnectionException e) {
							Log.e(Logger.TAG, "Failed to setup USB connection to printer", e);
						}
					}
				}
			}
		}
	}

	private class UsbDisconnectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				// Only a detached device that this printer supports is taken as the printer.
				if (device != null && printer.getSupportedDeviceIds().contains(device.getProductId())) {
					if (connectionListener != null) {
						connectionListener.onPrinterDisconnected();
					}
				}
			}
		}
	}



}
