/*
 * Callbacks for a printer connecting or disconnecting.
 */
package com.ralnora.printer;

public interface PrinterConnectionListener {
	public void onPrinterConnected();

	public void onPrinterDisconnected();
}
