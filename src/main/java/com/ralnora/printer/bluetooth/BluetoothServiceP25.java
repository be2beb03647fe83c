/*
 * Manages one RFCOMM connection to a receipt printer. newDevice picks the printer by MAC address,
 * and connectToDevice opens the socket and its streams. newConnection then starts ReceiveThread,
 * which copies every byte the printer sends into a circular buffer, and sends the printer's
 * initialise commands. sendStatusRequest polls that buffer for the status reply, mReceiver tears
 * the link down when Bluetooth turns off, and bluetoothAutoConnectReceiver connects a bonded,
 * supported printer found during discovery. The socket, output stream, receive flag and chosen
 * printer are static, so every instance shares them.
 */
package com.ralnora.printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralnora.MainActivity;
import com.ralnora.actions.Actions;
import com.ralnora.app.ActivityApp;
import com.ralnora.configuration.Configuration;
import com.ralnora.entity.Order;
import com.ralnora.log.Logger;
import com.ralnora.printer.CircularByteBuffer;
import com.ralnora.printer.PrinterCommand;
import com.ralnora.printer.bamboo.BambooP25Printer;
import com.ralnora.printer.receipt.ReceiptFactory;
import com.ralnora.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothServiceP25 {
	/**
	 * The same RFCOMM service UUID is used for every socket made here, including the throwaway
	 * reflective ones.
	 */
	public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	private BluetoothAdapter mBtAdapter = null;
	public static BluetoothSocket bt_socket;
	public static OutputStream MsgWriter;
	private InputStream btInput = null;
	public ReceiveThread receivethread;
	/**
	 * Volatile because ReceiveThread's loop reads it while other threads clear it;
	 * readCircularBuffer also throws once it is false.
	 */
	public static volatile boolean isreceive = false;
	private MainActivity uiactivity;
	public static List<BambooP25Printer> contentlist = new ArrayList<BambooP25Printer>();
	/**
	 * Static, so the printer chosen by newDevice is the one newConnection, printReceipt and the
	 * command senders use on any instance.
	 */
	private static BambooP25Printer bdevice;
	private String PrinterName = "";
	private CircularByteBuffer circularBuffer;
	/**
	 * Set while checkStatusOff retries, so a status failure nested inside a retry does not start
	 * another round of retries.
	 */
	private boolean checkingStatus = false;
	/**
	 * Written by ReceiveThread and read by sendStatusRequest on another thread to abort the status
	 * wait early.
	 */
	private boolean readError = false;
	/**
	 * True from discovery start until discovery finishes, an ACL link comes up or a connection
	 * fails; startAutoConnect then restarts discovery instead of only starting it.
	 */
	private boolean isAutoConnecting = false;
	/**
	 * Keeps registration and unregistration of the auto-connect receiver paired, so neither
	 * happens twice in a row.
	 */
	private boolean autoConnectReceiverOn = false;
	/**
	 * Snapshot of bonded devices taken when the auto-connect receiver is registered; a found
	 * printer is connected only if its address is in it.
	 */
	private Set<BluetoothDevice> bondedDevices;
	
	// Constructor
	public BluetoothServiceP25(String macAdd) {
		Log.i("Bluetooth Service", "Service Start");
		circularBuffer = new CircularByteBuffer(1024); // Create Circular Buffer
		// Get MainActivity global instance!
		this.uiactivity = ActivityApp.getUiactivty();

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Input parameter check
		if (mBtAdapter != null) {
			// A null or empty address leaves the instance with no printer;
			// detectPrinterFromLastRun or auto-connect can supply one later.
			if (macAdd != null && macAdd.length() > 0) {				
				newDevice(macAdd);
				newConnection();
			}
		}
	}
	
	// Receive Thread.
	private class ReceiveThread extends Thread {
		@Override
		public void run() {
			byte[] readBuffer = new byte[1024];
			while (isreceive) {
				try {
					// Blocks until the printer sends something; a failed read, including one on a
					// closed stream, goes to the catch.
					int numBytes = btInput.read(readBuffer);
					// Write Bytes into Circular Buffer!
					circularBuffer.getOutputStream().write(readBuffer, 0, numBytes);
					// Cleared on each good read, so an error flag left from an earlier connection
					// does not abort sendStatusRequest.
					readError = false;
				} catch (Exception ex) {
					Log.e("Bluetooth Service", "read error - " + ex.getMessage());
					readError = true;
					// This thread never closes the socket itself; it only broadcasts so receivers
					// elsewhere can close the connection.
					Intent intent = new Intent(Actions.ACTION_BLUETOOTH_CLOSE_CONNECTION_DUE_ERROR);
					uiactivity.sendBroadcast(intent);
					// The stream does not recover, so the thread ends after its one error broadcast
					break;
				}
			}
		}
	}
	
	public void startReceiveThread() {
		// The flag is set before start so the new thread's loop does not exit at once.
		isreceive = true;
		receivethread = new ReceiveThread();
		receivethread.start();
	}
	
	public void stopReceiveThread() {
		// Only clears the flag: a thread blocked in read stays there until the read returns or the
		// stream is closed.
		isreceive = false;
	}
	
	/**
	 * Input, output and socket are closed in that order and each is nulled, so a second call skips
	 * them; if a close throws, the later ones are not reached, but the printer is still marked
	 * disconnected and the UI refreshed.
	 */
	public void closeBluetoothSocketAndStreams() {
		try {
			if (btInput != null) {
				btInput.close();
				btInput = null;
			}
			if (MsgWriter != null) {
				MsgWriter.close();
				MsgWriter = null;
			}
			if (bt_socket != null) {
				bt_socket.close();
				bt_socket = null;
			}	
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
		MainActivity.printerConnected = false;
		uiactivity.checkPrinter();
		uiactivity.dismisOpenPdialog();
	}
	
	public void stopReceivers() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example on a second call; that is only logged.
		if (mReceiver != null) {
			try {
				uiactivity.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				Log.e(Logger.ERROR, e.getMessage());
			}
		}
	}
	
	public String getPrinterName() {
		String printerName = "";
		// Returns an empty string until newDevice has chosen a printer.
		if (bdevice != null) {
			printerName = bdevice.getDevicename();
		}
		return printerName;
	}
	
	// P25 example
	public void newDevice(String macaddress) {
	    // Replaces the shared printer; its name stays unset until newConnection succeeds.
	    bdevice = new BambooP25Printer();
	    bdevice.setDevicemac(macaddress);
	}
	
	public void newConnection() {
		// On success the order matters: the receive thread runs before the initialise commands go
		// out so any reply is buffered, and LAST_TIME_PRINTED is stamped so status polling waits
		// 40 s; the auto-connect receiver is then no longer needed.
		if (connectToDevice(bdevice)) {
			bdevice.setDevicename(PrinterName);
			Configuration.BLUETOOTH_AUTO_CONNECT_ON = true;
			startReceiveThread(); // start listening for incoming bytes on Receive Thread
			MainActivity.printerConnected = true;
			uiactivity.checkPrinter();
			sendInitializeRequest(); // send initialize request to Printer
			Configuration.LAST_TIME_PRINTED = System.currentTimeMillis();
			stopAutoConnectReceivers();
		} else {
			// On failure connectToDevice has already broadcast ACTION_BLUETOOTH_CONNECTION_FAIL,
			// so only the UI state is reset here.
			MainActivity.printerConnected = false;
			uiactivity.checkPrinter();
		}
		return; 		
	}

	/*** Open an RFCOMM connection to the Printer ***/
	public boolean connectToDevice(BambooP25Printer device) {
		// Returns true only after the socket connects and both streams are obtained; failing paths
		// clear PrinterName and broadcast ACTION_BLUETOOTH_CONNECTION_FAIL, and an IOException
		// also shows a toast.
		boolean deviceFound = false;
		try {
			String address = device.getDevicemac().trim();
			BluetoothDevice btDev = mBtAdapter.getRemoteDevice(address);
			// For one device model string only, a throwaway socket has a private field set by
			// reflection and is closed, then the thread sleeps 2 s before the real socket is made;
			// if any of this throws, the connect is abandoned.
			if (Configuration.getDeviceName().equals("LENOVO - IdeaTab S6000-F")) {
				try {
					BluetoothSocket bs = btDev.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
					Field f = bs.getClass().getDeclaredField("mFdHandle");
					f.setAccessible(true);
					f.set(bs, 32768);
					bs.close();
					Thread.sleep(2000);
				} catch (Exception e) {
					Log.e("Bluetooth Service", "Reset Failed", e);
					PrinterName = "";
					Intent intent = new Intent(Actions.ACTION_BLUETOOTH_CONNECTION_FAIL);
					uiactivity.sendBroadcast(intent);
					return deviceFound;
				}
			}
			bt_socket = btDev.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
			// Blocks until the link is up or throws IOException, which is why the auto-connect
			// path calls this from its own thread.
			bt_socket.connect();
			if (bt_socket != null) {
				// The address is saved only after a successful connect, so
				// detectPrinterFromLastRun and ScanDevice reuse the last printer that actually
				// connected.
				Configuration.setPrinterBtAddress(uiactivity.getApplicationContext(), btDev.getAddress());
				btInput = bt_socket.getInputStream();
				MsgWriter = bt_socket.getOutputStream();
				deviceFound = true;
				PrinterName = btDev.getName();
				// mReceiver stays registered for as long as this connection lives, handling
				// adapter-off and status-request broadcasts.
				startReceivers();
				readError = false;
			} else {
				deviceFound = false;
				PrinterName = "";
				Intent intent = new Intent(Actions.ACTION_BLUETOOTH_CONNECTION_FAIL);
				uiactivity.sendBroadcast(intent);
			}
		} catch (IOException e) {
			// Posted to the UI thread because this method may run on a worker thread.
			uiactivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(uiactivity, "Failed Connecting the printer!",
							Toast.LENGTH_SHORT).show();
				}
			});
			deviceFound = false;
			try {
				if (mBtAdapter != null) {
					// Discovery is cancelled, and the half-open socket closed and nulled, so
					// sendSocketMsg then treats the printer as absent.
					mBtAdapter.cancelDiscovery();
				}

				if (bt_socket != null) {
					bt_socket.close();
					bt_socket = null;
				}

			} catch (Exception ee) {
				ee.printStackTrace();
			}
			PrinterName = "";
			Intent intent = new Intent(Actions.ACTION_BLUETOOTH_CONNECTION_FAIL);
			uiactivity.sendBroadcast(intent);
		}
		return deviceFound;
	}

	/**
	 * Expects mReceiver to be registered; unregisterReceiver throws IllegalArgumentException
	 * otherwise.
	 */
	public void closeDiscovery() {
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
			uiactivity.unregisterReceiver(mReceiver);
		}
	}

	public void openBluetoothDevice() {
		if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
			mBtAdapter.enable();
		}
	}

	public void startScan() {
		if (contentlist != null) {
			contentlist.clear();
		}
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		openBluetoothDevice();
		doDiscovery();
	}
	
	public void startReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(Actions.ACTION_BLUETOOTH_PRINTER_STATUS_REQUEST);
		uiactivity.registerReceiver(mReceiver, filter);
	}

	/**
	 * mReceiver acts only on adapter-state and status-request broadcasts; the other actions
	 * registered here reach it but are ignored.
	 */
	public void doDiscovery() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		uiactivity.registerReceiver(mReceiver, mFilter);

		// Cancelling first makes an in-progress discovery start over.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	// we implement broadcast for catching printer status change!
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();	
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					// Only STATE_OFF acts: the receive loop is told to stop, the socket and
					// streams are closed so a blocked read returns, and this receiver is
					// unregistered.
					switch (state) {
						case BluetoothAdapter.STATE_OFF:
							stopReceiveThread();
							closeBluetoothSocketAndStreams();
							stopReceivers();
						break;
				}
			} else if (Actions.ACTION_BLUETOOTH_PRINTER_STATUS_REQUEST.equals(action)) {
				long timeNow = System.currentTimeMillis();
				// Polls only when more than 40 s have passed since the last print or connect; with
				// LAST_TIME_PRINTED at 100000, requests up to 140000 ms do nothing.
				if (timeNow > Configuration.LAST_TIME_PRINTED + 40000L) {
					Log.d("Bluetooth Service", "Send status request");
					// The request waits for the printer's reply and retries, so it runs off the UI
					// thread
					new Thread("Bluetooth status request") {
						@Override
						public void run() {
							try {
								sendStatusRequest();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
		}
	};

	public void sendSocketMsg(byte[] msg) {
		// With no socket the message is dropped. Any write failure counts as a lost link: the
		// receive loop stops, receivers go, the socket closes and the periodic status task is
		// cancelled.
		if (bt_socket != null) {
			try {
				MsgWriter.write(msg);
				MsgWriter.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
				stopReceiveThread();
				stopReceivers();
				closeBluetoothSocketAndStreams();
				uiactivity.cancelStatusScheduleTask();
			}
		}
	}
	
	public void sendSocketMsg(String msg) {
		// Works like the byte[] overload after Utils.StringToByteArray converts the string, and
		// logs what was sent.
		if (bt_socket != null) {
			try {
				MsgWriter.write(Utils.StringToByteArray(msg));
				MsgWriter.flush();
				Log.i("PRINTER STATUS", msg);
			} catch (Exception ex) {
				ex.printStackTrace();
				stopReceiveThread();
				stopReceivers();
				closeBluetoothSocketAndStreams();
				uiactivity.cancelStatusScheduleTask();
			}
		}
	}
	
	public void printReceipt(Context context, Order order) {
		// Sends the receipt's commands in order, skipping null commands and null payloads. A
		// failed send closes the connection but the loop goes on, and the later sends are dropped
		// because the socket is then null.
		List<PrinterCommand> commands = ReceiptFactory.createReceipt(context, order, this.bdevice);		
		for (PrinterCommand comand : commands) {
			if (comand != null && comand.getCommand() != null){
				sendSocketMsg(comand.getCommand());
			}
		}
	}
	
	public void sendInitializeRequest() {
		// Uses the same skip rules as printReceipt, with the printer's initialise commands.
		List<PrinterCommand> commands = this.bdevice.getCommandInitialise();
		for (PrinterCommand comand : commands) {
			if (comand != null && comand.getCommand() != null){
				sendSocketMsg(comand.getCommand());
			}
		}
	}
	
	/**
	 * Sends the status command, then polls the buffer in ten steps of the command's response
	 * timeout/10. Example: the P25's 2000 ms timeout polls every 200 ms, at most 10 times. Returns
	 * true only when exactly getResponseLength() bytes arrived; their content is not checked.
	 */
	public boolean sendStatusRequest() throws IOException {
		Log.d("on_resume", "send printer status function");
		boolean status = false;
		PrinterCommand statusCommand = this.bdevice.getCommandPrinterStatus(null);
		sendSocketMsg(statusCommand.getCommand());
		// let's wait response from printer!
		int statusTimoutInMillis = statusCommand.getResponseTimeoutMilli();
		int statusResponseLength = statusCommand.getResponseLength();
		int bytesRead = 0;
		int bytesRemaining = statusResponseLength;
		int sleepDuration = statusTimoutInMillis / 10;
		int totalSleep = 0;
		// Each poll reads into this at offset bytesRead, so a reply that arrives in parts builds
		// up across polls.
		byte[] buffer = new byte[statusResponseLength];
		boolean looping = true;
		while (looping) {
			int nextReadLength;
			try {
				nextReadLength = readCircularBuffer(buffer, bytesRead, bytesRemaining);
			} catch (IOException e) {
				// readCircularBuffer throws once the receive flag is off, so the connection is
				// closed and the error passed up.
				stopReceiveThread();
				stopReceivers();
				closeBluetoothSocketAndStreams();
				uiactivity.cancelStatusScheduleTask();
				throw e;
			}
			// A zero means nothing was buffered yet.
			if (nextReadLength > 0) {
				bytesRead += nextReadLength;
				bytesRemaining -= nextReadLength;
			}
			// wait some time before continue
			try {
				Thread.sleep(sleepDuration);
				totalSleep += sleepDuration;
				// The loop ends once the full length is in or the summed sleeps reach the timeout;
				// 3 of 4 bytes after ten 200 ms sleeps ends with bytesRead 3 and a false result.
				looping = (bytesRemaining > 0) && (totalSleep < statusTimoutInMillis);
			} catch (InterruptedException e) {
				// An interrupt ends the wait, and the result is judged on the bytes read so far.
				break;
			}
			// A ReceiveThread read failure ends the wait at once and tears the connection down,
			// returning false.
			if (readError) {
				Log.d("on_resume", "read error");
				checkingStatus = false;
				stopReceiveThread();
				stopReceivers();
				closeBluetoothSocketAndStreams();
				uiactivity.cancelStatusScheduleTask();
				return status;
			}
		}
		if (readError) {
			Log.d("on_resume", "read error");
			checkingStatus = false;
			stopReceiveThread();
			stopReceivers();
			closeBluetoothSocketAndStreams();
			uiactivity.cancelStatusScheduleTask();
		} else {
			Log.d("Bluetooth Service", "status response - " + Utils.byteArrayToHexString(buffer));
			// Verification!		
			if (bytesRead == buffer.length) {
				status = true;
				Log.d("Bluetooth Service", "status ok");
			} else {
				status = false;
				Log.d("Bluetooth Service", "status not ok");
				// Inside checkStatusOff the flag is already set, so a nested failure only returns
				// false and leaves the decision to the outer retry loop.
				if (!checkingStatus) { // retry the status request a few times before giving up
					// The connection is closed and the status task cancelled only when every retry
					// fails.
					if (!checkStatusOff()) {
						Log.d("Bluetooth Service", "status realy not ok");
						checkingStatus = false;
						stopReceiveThread();
						stopReceivers();
						closeBluetoothSocketAndStreams();
						uiactivity.cancelStatusScheduleTask();
					} else {
						Log.d("Bluetooth Service", "status goes ok");
						checkingStatus = false;
					}
				}
			}
		}
		return status; 
	}
	
	public boolean checkStatusOff() {
		boolean status = false;
		try {
			// Makes up to three status requests 200 ms apart and stops at the first success. An
			// attempt counts only when the last print is over 30 s old; otherwise the counter is
			// undone and it waits another second, so steady printing keeps it looping. An
			// IOException or interrupt gives false.
			checkingStatus = true;
			int i = 1;
			while (i <= 3) {
				if (status) {
					break;
				} 
				Thread.sleep(200);
				i++;
				long timeNow = System.currentTimeMillis();
				if (timeNow > Configuration.LAST_TIME_PRINTED + 30000L) {
					status = sendStatusRequest();
				} else {
					i--;
					Thread.sleep(1000);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			status = false;
		} catch (InterruptedException e) {
			status = false;
			e.printStackTrace();
		}
		return status;
	}
	
	public int bytesAvailable() throws IOException {
		// Reads the count while holding the buffer's own lock.
		synchronized (circularBuffer) {
			return circularBuffer.getAvailable();
		}
	}
	
	public int readCircularBuffer(byte[] buffer, int offset, int bytesToRead) throws IOException {
		// Throws once the receive loop is stopped, which sendStatusRequest treats as a lost
		// connection. Returns 0 when nothing is buffered, and otherwise up to bytesToRead bytes.
		if (!isreceive) {
			throw new IOException();
		}
		int bytesRead = 0;
		// check if anything is available to be read!
		if (bytesAvailable() > 0) {
			bytesRead = circularBuffer.getInputStream().read(buffer, offset, bytesToRead);
		}
		return bytesRead;
	}
	
	public void registerReceiverAutoConnect() {
		if (!autoConnectReceiverOn) {
			// The bonded set is read only here, so a printer paired later is not matched until the
			// receiver is registered again.
			bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(BluetoothDevice.ACTION_FOUND);
			mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			mFilter.addAction(Actions.ACTION_BLUETOOTH_CONNECTION_FAIL);
			
			uiactivity.registerReceiver(bluetoothAutoConnectReceiver, mFilter);
			
			autoConnectReceiverOn = true;
		}
	}
	
	public void stopAutoConnectReceivers() {
		if (autoConnectReceiverOn) {
			uiactivity.unregisterReceiver(bluetoothAutoConnectReceiver);
			autoConnectReceiverOn = false;
		}
	}
	
	public void startAutoConnect() {
		registerReceiverAutoConnect();
		
		// A discovery already in progress is cancelled and restarted rather than left running.
		if (!isAutoConnecting) {
			mBtAdapter.startDiscovery();
		} else {
			mBtAdapter.cancelDiscovery();
			mBtAdapter.startDiscovery();
		}
	}
	
	/**
	 * Connects only to a found device whose name starts with a supported prefix and whose address
	 * is in the bonded snapshot. The receiver unregisters itself before it connects such a device
	 * on a thread of its own; the next auto-connect task registers it again.
	 */
	private final BroadcastReceiver bluetoothAutoConnectReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices that report no name are ignored.
				if (device.getName() != null) {
					for(int i = 0; i < Configuration.supportedPrinters.length; i++) {
						if (device.getName().startsWith(Configuration.supportedPrinters[i])) {
							if (bondedDevices != null) {
								Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
								while(iterator.hasNext()){
									BluetoothDevice bondedDevice = iterator.next();							
									if (device.getAddress().equals(bondedDevice.getAddress())) {
										final String address = device.getAddress();
										// The connect blocks until the printer answers, so it runs
										// off the UI thread; this receiver stops first, so the same
										// printer found again is not connected twice
										stopAutoConnectReceivers();
										new Thread("Bluetooth auto-connect") {
											@Override
											public void run() {
												newDevice(address);
												newConnection();
												if (MainActivity.printerConnected) {
													uiactivity.runOnUiThread(new Runnable() {
														public void run() {
															Toast.makeText(uiactivity, "Auto-connect sucess", Toast.LENGTH_SHORT).show();
														}
													});
												}
											}
										}.start();
										// Leaves the bonded-device scan after the match; the outer
										// prefix loop still continues.
										break;
									}
								}
							}
						}
						// Checks the shared connected flag after each prefix, showing the toast
						// and ending the prefix loop once a printer is connected.
						if (MainActivity.printerConnected) {										
							Toast.makeText(uiactivity, "Auto-connect sucess", Toast.LENGTH_SHORT).show();
							break;
						}
					}	
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// When discovery is finished
				isAutoConnecting = false;
				Log.d(Logger.AUTOCONNECT, "Bluetooth auto-connect finished");
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// When a device connects
				isAutoConnecting = false;			
				Log.d(Logger.AUTOCONNECT, "Bluetooth auto-connect connected");
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				// When discovery starts
				if (Configuration.getDeviceName().equals("LENOVO - IdeaTab S6000-F")) {
					try {
						String address = Configuration.getPrinterBtAddress(context);
						BluetoothDevice btDev = mBtAdapter.getRemoteDevice(address);
						BluetoothSocket bs = btDev.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
						Field f = bs.getClass().getDeclaredField("mFdHandle");
		                f.setAccessible(true);
		                f.set(bs, 32768);
		                bs.close();
		                Thread.sleep(2000);
					} catch (Exception e) {
						Log.e("Bluetooth Service", "Reset Failed", e);
						Intent intentFail = new Intent(Actions.ACTION_BLUETOOTH_CONNECTION_FAIL);
						context.sendBroadcast(intentFail);
					}
				}	            
				// Set even when the reflective step failed.
				isAutoConnecting = true;
				Log.d(Logger.AUTOCONNECT, "Bluetooth auto-connect Started");
			} else if (Actions.ACTION_BLUETOOTH_CONNECTION_FAIL.equals(action)) {
				isAutoConnecting = false;
				Log.d(Logger.AUTOCONNECT, "Bluetooth auto-connect Failed");
			}
		}
	};
	
	public void detectPrinterFromLastRun() {
		// Reconnects to the saved printer only while it is still bonded, and does nothing when no
		// address is saved. newConnection runs on the caller's thread and blocks during the
		// connect.
		String btAddress = Configuration.getPrinterBtAddress(uiactivity);
		if (!TextUtils.isEmpty(btAddress)) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
			if (device != null) {
				Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
				if (bondedDevices != null) {
					Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
					while(iterator.hasNext()){
						BluetoothDevice bondedDevice = iterator.next();							
						if (btAddress.equals(bondedDevice.getAddress())) {
							newDevice(btAddress);
							newConnection();
							break;
						}
					}
				}
			}
		}
	}
}
