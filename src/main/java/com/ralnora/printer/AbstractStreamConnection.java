/*
 * Copies bytes from a subclass-supplied input stream into a circular buffer on a background
 * thread, so callers can poll for received data. Subclasses provide the streams. The open method
 * starts the reader thread, receive drains buffered bytes, and send writes straight to the output
 * stream. A shared running flag links them: once a read fails or close is called, receive and send
 * throw IOException.
 */
package com.ralnora.printer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractStreamConnection {
	/**
	 * Volatile because the reader thread clears it while caller threads check it in receive and
	 * send.
	 */
	private volatile boolean running = true;
	private CircularByteBuffer circularBuffer;
	private ReceiveThread receiveThread;

	private class ReceiveThread extends Thread {
		public void stopThread() {
			running = false;
		}

		/**
		 * As data comes into the receive buffer, add it to our circular buffer.
		 */
		public void run() {
			byte[] readBuffer = new byte[1024];

			while (running) {
				try {
					int numBytes;

					numBytes = getInputStream().read(readBuffer);
					circularBuffer.getOutputStream().write(readBuffer, 0, numBytes);
				} catch (Exception e) {
					Log.e("loop", "read error - " + e.getMessage());
					running = false;
				}
			}
		}
	}

	public AbstractStreamConnection() {
		circularBuffer = new CircularByteBuffer(1024);
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public void open() throws Exception {
		receiveThread = new ReceiveThread();
		receiveThread.start();
	}

	public void close() throws Exception {
		if (receiveThread != null) {
			receiveThread.stopThread();
		}
	}

	public int receive(byte[] buffer, int offset, int bytesToRead) throws IOException {
		int bytesRead = 0;

		if (!running) {
			throw new IOException();
		}

		// When nothing is buffered, this returns 0 without reading.
		if (bytesAvailable() > 0) {
			bytesRead = circularBuffer.getInputStream().read(buffer, offset, bytesToRead);
		}

		return bytesRead;
	}

	public void send(byte[] buffer) throws IOException {
		if (!running) {
			throw new IOException();
		}

		getOutputStream().write(buffer);
		getOutputStream().flush();
	}

	public int bytesAvailable() throws IOException {
		synchronized (circularBuffer) {
			return circularBuffer.getAvailable();
		}
	}

	public void flushRxBuffer() throws IOException {
		circularBuffer.clear();
	}

}
