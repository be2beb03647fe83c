/*
 * Adapts a UsbConnection to the PrinterConnection interface: sends and reads pass straight
 * through, and a failure to open becomes a listener callback.
 */
package com.ralnora.printer;

import com.ralnora.usb.UsbConnection;

public class UsbPrinterConnection implements PrinterConnection {
	
	private UsbConnection connection;

	public UsbPrinterConnection(UsbConnection connection) {
		this.connection = connection;
	}
	
	@Override
	public void open(OpenConnectionListener listener) {
		// Exactly one listener callback is made: success once openConnection returns, failure if
		// it throws UsbConnectionException.
		try {
			connection.openConnection();
			listener.onConnectionSuccess();
		} catch (UsbConnection.UsbConnectionException e) {
			listener.onConnectionFailed();
		}
	}

	@Override
	public void close() {
	}

	@Override
	public boolean sendData(byte[] data, int timeout) {
		return connection.sendData(data, timeout);
	}
	
	@Override
	public boolean receiveData(byte[] data, int length, int timeout) {
		return connection.receiveData(data, length, timeout);
	}
	
}
