package com.ralnora.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ralnora.actions.Actions;
import com.ralnora.log.Logger;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Represents a bluetooth connection to a device
 * 
 */
public class BluetoothPrinterConnection extends AbstractStreamConnection implements PrinterConnection {
	private static final int ANDROID_VERSION_ICS = 14;

	private BluetoothSocket socket;
	private BluetoothDevice device;
	private Context context;
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Create a new connection object
	 * 
	 * @param context
	 *            the Android context
	 * @param device
	 *            the device to connect to
	 */
	public BluetoothPrinterConnection(Context context, BluetoothDevice device) {
		this.context = context;
		this.device = device;
	}

	/**
	 * @return true if the bluetooth socket is connected
	 */
	public Boolean isConnected() {
		// socket is set only by the open task, so this must not be called before open() has run.
		return this.socket.isConnected();
	}

	/**
	 * @return the device this connection is for
	 */
	public BluetoothDevice getConnectedDevice() {
		return device;
	}

	/**
	 * @see com.ralnora.printer.PrinterConnection#open(com.ralnora.printer.PrinterConnection.OpenConnectionListener)
	 */
	public void open(OpenConnectionListener listener) {
		OpenConnectionTask task = new OpenConnectionTask(listener);

		// The thread pool executor lets the blocking connect run alongside other AsyncTasks
		// instead of waiting behind them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Close the bluetooth connection
	 */
	public void close() throws Exception {
		try {
			if (this.socket != null) {
				socket.close();
			}
		} finally {
			// Runs even if closing the socket throws, so the receive thread is always told to
			// stop.
			super.close();
		}
	}

	/**
	 * @see com.ralnora.printer.PrinterConnection#sendData(byte[], int)
	 */
	public boolean sendData(byte[] data, int sendTimeout) throws IOException {
		// Null data sends nothing and still reports true.
		if (data != null) {
			try {
				send(data);
			} catch (IOException e) {
				/*
				 * An exception here indicates a failure in sending data, so broadcast a disconnection.
				 */
				context.sendBroadcast(new Intent(Actions.ACTION_BLUETOOTH_DISCONNECTED));
				throw e;
			}
		}
		return true;
	}

	/**
	 * @see com.ralnora.printer.PrinterConnection#receiveData(byte[], int, int)
	 */
	public boolean receiveData(byte[] buffer, int responseLength, int timeout) throws IOException {
		int receiveBufferOffset = 0;
		boolean loop = true;
		boolean success = true;
		int readLength = responseLength - receiveBufferOffset;
		// The timeout is split into about ten sleeps; e.g. 500 ms gives 50 ms steps and at most 10
		// passes. A timeout under 10 ms gives 1 ms steps.
		int sleepMillis = Math.max(1, timeout / 10);
		int sleepCount = 0;

		Log.i(Logger.TAG, "In Bluetooth recieveData");

		while (loop) {
			int read = 0;

			try {
				read = receive(buffer, receiveBufferOffset, readLength);
			} catch (IOException e) {
				/*
				 * An exception here indicates a failure in receiving data, so broadcast a disconnection.
				 */
				context.sendBroadcast(new Intent(Actions.ACTION_BLUETOOTH_DISCONNECTED));
				throw e;
			}

			if (read > 0) {
				receiveBufferOffset += read;
				readLength -= read;
			}

			try {
				// Sleeps after every read, even the one that completes the response, so each call
				// waits at least one step.
				Thread.sleep(sleepMillis);
				sleepCount += sleepMillis;

				if (readLength > 0 && sleepCount < timeout) {
					loop = true;
				} else {
					loop = false;
				}
			} catch (InterruptedException e) {
				loop = false;
			}
		}

		// Success means the whole expected response arrived.
		if (receiveBufferOffset != responseLength) {
			success = false;
		}

		return success;
	}

	/**
	 * @see com.ralnora.printer.AbstractStreamConnection#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	/**
	 * @see com.ralnora.printer.AbstractStreamConnection#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	private class OpenConnectionTask extends AsyncTask<Void, Void, Boolean> {
		private OpenConnectionListener listener;

		public OpenConnectionTask(OpenConnectionListener listener) {
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;

			try {
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

				// Serial port profile UUID
				socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

				if (socket == null) {
					throw new IOException("Failed to create Bluetooth socket");
				}

				socket.connect();

				// Bluetooth connection was successful !
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();

				// Started only after the streams are set, because the receive thread reads from
				// getInputStream() at once.
				BluetoothPrinterConnection.super.open();

				success = true;
			} catch (Exception e) {
				Log.e(Logger.TAG, "Failed to open bluetooth connection", e);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// success is autoboxed from the literal true, which yields the cached Boolean.TRUE, so
			// the identity test holds. This runs on the UI thread.
			if (result == Boolean.TRUE) {
				listener.onConnectionSuccess();
			} else {
				listener.onConnectionFailed();
			}
		}
	}
}
