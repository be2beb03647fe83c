package com.ralnora.printer;

import java.io.IOException;

/**
 * General interface for sending and receiving data from a printer
 * 
 */
public interface PrinterConnection {
	/**
	 * Callback interface used when opening a connection to a printer
	 */
	public interface OpenConnectionListener {
		/**
		 * Called on successful opening of a printer connection
		 */
		public void onConnectionSuccess();

		/**
		 * Called on unsuccessful opening of a printer connection
		 */
		public void onConnectionFailed();
	}

	/**
	 * Open a connection to a printer. The listener is called back with the result and can be used to update the GUI.
	 * 
	 * @param listener<OpenConnectionListener> The connection listener that will be called back
	 */
	public void open(OpenConnectionListener listener);

	/**
	 * Close this printer connection
	 * 
	 * @throws Exception
	 *             if cannot close the connection
	 */
	public void close() throws Exception;

	/**
	 * Send the data to the printer, blocking until all of it is sent (or an error occurs).
	 * 
	 * @param data
	 *            The data to send
	 * @param timeout
	 *            The number of milliseconds to wait for data to be sent
	 * @return true if all of the data was successfully sent, false if something went wrong
	 * @throws IOException
	 *             if connection has been closed from other end
	 */
	public boolean sendData(byte[] data, int timeout) throws IOException;

	/**
	 * Receive a specified number of bytes of data, blocking until all the bytes have been received, or until timeout.
	 * 
	 * @param buffer
	 *            The receive buffer to hold the data received
	 * @param length
	 *            The number of bytes to receive (ie. the expected size of data we are waiting for)
	 * @param timeout
	 *            The number of milliseconds to wait for data to be received
	 * @return true if receive was successful, otherwise false (e.g. did not receive all data)
	 * @throws IOException
	 *             if connection has been closed from other end
	 */
	public boolean receiveData(byte[] buffer, int length, int timeout) throws IOException;
}
