/*
 * A settings dialog for choosing how the app prints: over USB, over Bluetooth, or not at all. Each
 * radio change is written to Configuration at once, after which MainActivity re-checks its printer
 * manager. In Bluetooth mode, ScanDevice runs discovery, and each found device whose name starts
 * with a supported printer prefix is added once to printersContentList. That list backs a spinner,
 * and the selected entry's MAC goes to MainActivity to connect. A broadcast receiver, registered
 * in onStart and unregistered in onStop, turns discovery, link, adapter and connection-failure
 * events into panel changes. setupBluetoothMenu chooses among the connected, disconnected and
 * Bluetooth-off panels using the stored flags and MainActivity.printerConnected.
 */
package com.ralnora.ui.dialogs;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.beardedhen.common.utils.DisplayUtils;
import com.ralnora.MainActivity;
import com.ralnora.R;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.ralnora.printer.bamboo.BambooP25Printer;
import com.ralnora.printer.bluetooth.ScanDevice;

import java.util.ArrayList;
import java.util.List;

public class PrinterDialog extends Dialog {

	private RadioButton printerUsb;
	private RadioButton printerBluetooth;
	private RadioButton printerNone;

	private LinearLayout blueSettings;
	private TextView usbSettings;

	private RadioGroup printerType;

	private LinearLayout disconnectedLayout;
	private LinearLayout connectedLayout;
	private LinearLayout btSettingsLayout;

	private TextView labelConnecting;
	private TextView labelConnected;
	private Button btnDisconnect;
	private Button refreshStop;
	private Spinner printersList;
	private Button refreshList;
	private Button btnEnable;
	private Button btnConnect;
	private TextView refreshStatus;

	private Button okButtn;

	private Context context;

	private MainActivity currentMainActivity;

	private ScanDevice deviceScan;

	/**
	 * Kept in the same order as the spinner items, so the spinner's selected position indexes
	 * straight into this list in connect(). Refresh and connection failure empty it.
	 */
	public List<BambooP25Printer> printersContentList = new ArrayList<BambooP25Printer>();

	public PrinterDialog(Context mcontext, MainActivity currentActivity) {
		super(mcontext);
		context = mcontext;
		currentMainActivity = currentActivity;
		deviceScan = new ScanDevice(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.printer_dialog);
		DisplayUtils.setHideKeyboardOnBackgroundTouch(this);
		setCanceledOnTouchOutside(false);

		printerUsb = (RadioButton) findViewById(R.id.printer_connection_type_usb);
		printerBluetooth = (RadioButton) findViewById(R.id.printer_connection_type_bluetooth);
		printerNone = (RadioButton) findViewById(R.id.printer_connection_type_none);
		blueSettings = (LinearLayout) findViewById(R.id.printerBlue);
		usbSettings = (TextView) findViewById(R.id.printerUsb);
		printerType = (RadioGroup) findViewById(R.id.printer_connection_type);

		disconnectedLayout = (LinearLayout) findViewById(R.id.disconnected_layout);
		connectedLayout = (LinearLayout) findViewById(R.id.connected_layout);
		btSettingsLayout = (LinearLayout) findViewById(R.id.btSettings_layout);

		labelConnected = (TextView) findViewById(R.id.label_connected);
		btnDisconnect = (Button) findViewById(R.id.btn_disconnect);
		refreshStop = (Button) findViewById(R.id.refresh_stop);
		printersList = (Spinner) findViewById(R.id.printer_devices);
		labelConnecting = (TextView) findViewById(R.id.label_connecting);
		refreshList = (Button) findViewById(R.id.refresh_list);
		btnEnable = (Button) findViewById(R.id.btn_enable);
		btnConnect = (Button) findViewById(R.id.btn_connect);
		refreshStatus = (TextView) findViewById(R.id.refresh_status);

		okButtn = (Button) findViewById(R.id.btn_save_printer);

		setRefreshStatusVisibility(View.GONE);
		setRefreshStopVisibility(View.GONE);

		// The radios start from the stored USB flag only. onStart later checks None instead when
		// printers are switched off.
		printerUsb.setChecked(Configuration.isPrinterUsb(context));
		printerBluetooth.setChecked(!Configuration.isPrinterUsb(context));

		if (!Configuration.isPrinterUsb(context)) {
			setupBluetoothMenu();
		} else {
			blueSettings.setVisibility(View.GONE);
			usbSettings.setVisibility(View.VISIBLE);
		}

		// Each selection is saved immediately, so closing with OK does not need to save anything.
		printerType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.printer_connection_type_bluetooth) {
					blueSettings.setVisibility(View.VISIBLE);
					usbSettings.setVisibility(View.GONE);
					Configuration.setPrinterUsb(getContext(), false);
					Configuration.setPrintersOn(getContext(), true);

				} else if (checkedId == R.id.printer_connection_type_usb) {
					blueSettings.setVisibility(View.GONE);
					usbSettings.setVisibility(View.VISIBLE);
					Configuration.setPrinterUsb(getContext(), true);
					Configuration.setPrintersOn(getContext(), true);
				} else if (checkedId == R.id.printer_connection_type_none) {
					blueSettings.setVisibility(View.GONE);
					usbSettings.setVisibility(View.GONE);
					// None turns off printing and auto-connect but leaves the stored USB flag as
					// it was.
					Configuration.BLUETOOTH_AUTO_CONNECT_ON = false;
					Configuration.setPrintersOn(getContext(), false);
				}
				Log.d("Printer Dialog", "Change option");
				// Every branch then lets MainActivity re-check its printer setup and redraws the
				// panels from the new settings.
				currentMainActivity.verifyPrinterManager();
				setupBluetoothMenu();
			}
		});

		okButtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentMainActivity.UpdatePrinterStatus();
				dismiss();
			}
		});

		refreshList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshDevicesList();
			}
		});

		refreshStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deviceScan.closeDiscovery();
			}
		});

		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discovery is stopped before connecting, and the connecting panel is shown until
				// a link event or a failure replaces it.
				deviceScan.closeDiscovery();
				setConnecting();
				connect();
			}
		});

		btnDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disconnect();
			}
		});

		btnEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enableBluetooth();
			}
		});

	}

	/** The Bluetooth receivers listen while the dialog shows. */
	@Override
	protected void onStart() {
		super.onStart();
		registBluetoothReceivers();
		// When printers are off, None is checked; otherwise the radio reflects the stored
		// connection type.
		if (Configuration.isPrintersOn(getContext())) {
			printerUsb.setChecked(Configuration.isPrinterUsb(context));
			printerBluetooth.setChecked(!Configuration.isPrinterUsb(context));
		} else {printerNone.setChecked(true);
		}
		setupBluetoothMenu();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, so the receiver is active only between start and
		// stop.
		context.unregisterReceiver(mReceiver);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices that report no name are ignored. A name is matched by prefix against
				// each supported printer entry, and the duplicate check below keeps one entry per
				// MAC.
				if (device.getName() != null) {
					for (int i = 0; i < Configuration.supportedPrinters.length; i++) {
						if (device.getName().startsWith(
								Configuration.supportedPrinters[i])) {
							BambooP25Printer bdevice = new BambooP25Printer();
							bdevice.setDevicename(device.getName());
							if (device.getAddress() != null) {
								bdevice.setDevicemac(device.getAddress());
							}
							// Discovery may report a printer more than once: it is listed once
							boolean listed = false;
							for (BambooP25Printer listedPrinter : printersContentList) {
								listed = listed || TextUtils.equals(device.getAddress(), listedPrinter.getDevicemac());
							}

							// Each newly listed printer posts its own spinner refresh one second
							// later on the receiver's thread; an address already in the list adds
							// nothing.
							if (printersContentList != null && !listed) {
								printersContentList.add(bdevice);

								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										updateDeviceList();
									}
								}, 1000);

							}
						}
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				setupBluetoothMenu();
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// Any Bluetooth link event shows the connected panel with the name MainActivity
				// reports.
				setConnected(currentMainActivity.getPrinterConnectedName());
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				setupBluetoothMenu();
			} else if (Actions.ACTION_BLUETOOTH_CONNECTION_FAIL
					.equals(action)) {
				// A failed connection empties the list, blanks the spinner and returns to the
				// disconnected or Bluetooth-off panel.
				if (printersContentList != null) {
					printersContentList.clear();
				}
				updateDeviceList();
				setDisconnected();
				setupBluetoothMenu();
			}
		}
	};

	/**
	 * Runs only in Bluetooth mode. A non-empty list fills the spinner with device names and
	 * enables connecting; otherwise the spinner holds one blank item and both the spinner and
	 * Connect are disabled.
	 */
	public void updateDeviceList() {
		if (!Configuration.isPrinterUsb(context)) {
			Log.d("Printer Dialog", "update Device List");
			Log.d("Printer Dialog", "printersContentList not null - "
					+ (printersContentList != null));
			Log.d("Printer Dialog", "printersContentList > 0 - "
					+ (printersContentList.size() > 0));
			Log.d("Printer Dialog", "getArray(printersContentList).length > 0 - "
					+ (getArray(printersContentList).length > 0));
			Log.d("Printer Dialog", "getArray(printersContentList) != null - "
					+ (getArray(printersContentList) != null));
			if (printersContentList != null && printersContentList.size() > 0
					&& getArray(printersContentList).length > 0
					&& getArray(printersContentList) != null) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getContext(), R.layout.simple_spinner_item,
						getArray(printersContentList));
				adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
				printersList.setAdapter(adapter);
				btnConnect.setEnabled(true);
				printersList.setEnabled(true);

			} else {
				String[] blankList = { "" };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getContext(), R.layout.simple_spinner_item, blankList);
				adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
				printersList.setAdapter(adapter);
				btnConnect.setEnabled(false);
				printersList.setEnabled(false);
			}
		}
	}

	private void registBluetoothReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(Actions.ACTION_BLUETOOTH_CONNECTION_FAIL);
		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * Returns device names in list order, or null for a null list.
	 */
	private String[] getArray(List<BambooP25Printer> data) {
		String[] list = null;
		if (data != null) {
			int size = data.size();
			list = new String[size];
			for (int i = 0; i < size; i++) {
				list[i] = data.get(i).getDevicename();
				Log.d("Printer Dialog", "Device - " + data.get(i).getDevicename());
			}
		}
		return list;
	}

	/**
	 * Empties the list and spinner, swaps the refresh button for the status and stop controls,
	 * then starts discovery. The refresh button returns when discovery finishes, because that
	 * event runs setupBluetoothMenu and then setDisconnected if no printer is connected.
	 */
	private void refreshDevicesList() {
		if (printersContentList != null) {
			printersContentList.clear();
		}
		updateDeviceList();
		setRefreshStatusVisibility(View.VISIBLE);
		setRefreshStopVisibility(View.VISIBLE);
		setRefreshListVisibility(View.GONE);
		deviceScan.startScan();
	}

	/**
	 * USB with printers on shows only the USB note. Bluetooth with printers on shows the Bluetooth
	 * panel in its connected, disconnected or adapter-off state. Printers off hides both panels.
	 */
	private void setupBluetoothMenu() {
		if (Configuration.isPrinterUsb(getContext())
				&& Configuration.isPrintersOn(getContext())) {
			blueSettings.setVisibility(View.GONE);
			usbSettings.setVisibility(View.VISIBLE);
		} else if (!Configuration.isPrinterUsb(getContext())
				&& Configuration.isPrintersOn(getContext())) {
			blueSettings.setVisibility(View.VISIBLE);
			usbSettings.setVisibility(View.GONE);
			if (deviceScan.isBluetoothEnabled()) {
				Log.d("Printer Dialog", "BT enabled ");
				// The connected state comes from MainActivity's static flag, not from this dialog.
				if (MainActivity.printerConnected) {
					setConnected(currentMainActivity.getPrinterConnectedName());
				} else {
					updateDeviceList();
					setDisconnected();
				}
			} else {
				Log.d("Printer Dialog", "BT not enabled ");
				setBtDissabled();
			}
		} else {
			blueSettings.setVisibility(View.GONE);
			usbSettings.setVisibility(View.GONE);
		}
	}

	public void refreshSetupMenu() {
		setupBluetoothMenu();
	}

	public void setRefreshStatusVisibility(int visibility) {
		refreshStatus.setVisibility(visibility);
	}

	public void setRefreshStopVisibility(int visibility) {
		refreshStop.setVisibility(visibility);
	}

	public void setRefreshListVisibility(int visibility) {
		refreshList.setVisibility(visibility);
	}

	/**
	 * Shows the connected panel with the given name and hides the connecting label and the
	 * settings controls.
	 */
	public void setConnected(String printerName) {
		labelConnecting.setVisibility(View.GONE);
		btnDisconnect.setVisibility(View.VISIBLE);
		labelConnected.setVisibility(View.VISIBLE);
		btSettingsLayout.setVisibility(View.GONE);
		disconnectedLayout.setVisibility(View.GONE);
		connectedLayout.setVisibility(View.VISIBLE);
		labelConnected.setText(printerName);
	}

	/**
	 * Restores the device picker and refresh button, hides the scan controls, and enables the
	 * spinner and Connect only while the list holds at least one printer.
	 */
	private void setDisconnected() {
		printersList.setVisibility(View.VISIBLE);
		refreshStatus.setVisibility(View.GONE);
		refreshStop.setVisibility(View.GONE);
		refreshList.setVisibility(View.VISIBLE);
		btnEnable.setVisibility(View.GONE);
		btnConnect.setVisibility(View.VISIBLE);
		btSettingsLayout.setVisibility(View.VISIBLE);
		disconnectedLayout.setVisibility(View.VISIBLE);
		connectedLayout.setVisibility(View.GONE);
		if (printersContentList != null && printersContentList.size() > 0) {
			btnConnect.setEnabled(true);
			printersList.setEnabled(true);
		} else {
			btnConnect.setEnabled(false);
			printersList.setEnabled(false);
		}
	}

	/**
	 * In Bluetooth mode a reported failure resets the panels and starts a fresh scan; in USB mode
	 * it only shows the USB note.
	 */
	public void connectioFailed() {
		if (!Configuration.isPrinterUsb(context)) {
			setDisconnected();
			setupBluetoothMenu();
			refreshDevicesList();
		} else {
			blueSettings.setVisibility(View.GONE);
			usbSettings.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With the adapter off, the Bluetooth area shows only the enable button.
	 */
	private void setBtDissabled() {
		refreshStatus.setVisibility(View.GONE);
		refreshStatus.setVisibility(View.GONE);
		refreshStop.setVisibility(View.GONE);
		printersList.setVisibility(View.GONE);
		refreshList.setVisibility(View.GONE);
		btnEnable.setVisibility(View.VISIBLE);
		btnConnect.setVisibility(View.GONE);
		btSettingsLayout.setVisibility(View.VISIBLE);
		disconnectedLayout.setVisibility(View.GONE);
		connectedLayout.setVisibility(View.GONE);
	}

	/**
	 * Uses the connected panel with only the connecting label visible; setConnected later reveals
	 * the name and the disconnect button.
	 */
	private void setConnecting() {
		btnDisconnect.setVisibility(View.GONE);
		labelConnected.setVisibility(View.GONE);
		btSettingsLayout.setVisibility(View.GONE);
		disconnectedLayout.setVisibility(View.GONE);
		connectedLayout.setVisibility(View.VISIBLE);
		labelConnecting.setVisibility(View.VISIBLE);
	}

	/**
	 * The spinner position maps to the list because the adapter was built from getArray over this
	 * same list. An empty list just shows the disconnected panel.
	 */
	private void connect() {
		if (printersContentList != null && printersContentList.size() > 0) {
			int deviceSelected = printersList.getSelectedItemPosition();
			if (printersContentList.size() > 0) {
				currentMainActivity
						.connectBluePrinter(printersContentList.get(
								deviceSelected).getDevicemac());
			}
		} else {
			setDisconnected();
		}
	}

	private void enableBluetooth() {
		// Enabling is handed to ScanDevice; the adapter state broadcast then redraws the menu.
		deviceScan.enableBluetooth();
	}

	/**
	 * Turns off auto-connect, asks MainActivity to drop the printer, redraws the panels and then
	 * sets both printing flags to true.
	 */
	public void disconnect() {
		Configuration.BLUETOOTH_AUTO_CONNECT_ON = false;
		currentMainActivity.diconnectBluetoothPrinter();
		setDisconnected();
		setupBluetoothMenu();
		Configuration.ACTION_PRINTING = true;
		Configuration.AFTER_PRINTING_CONTROL = true;
	}

}
