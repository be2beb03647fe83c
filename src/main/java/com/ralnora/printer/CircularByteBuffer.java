package com.ralnora.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A fixed-size ring of bytes shared by one writer and one reader: bytes written to the output
 * stream are read back from the input stream in the order they came. A write waits while the ring
 * is full and a read waits while it is empty.
 */
public class CircularByteBuffer {
	private final byte[] buffer;
	private int readPosition = 0;
	private int available = 0;

	private final InputStream inputStream = new CircularByteBufferInputStream();
	private final OutputStream outputStream = new CircularByteBufferOutputStream();

	public CircularByteBuffer(int size) {
		buffer = new byte[size];
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * @return the number of bytes written and not yet read
	 */
	public synchronized int getAvailable() {
		return available;
	}

	/**
	 * Drops every byte not yet read.
	 */
	public synchronized void clear() {
		readPosition = 0;
		available = 0;
		notifyAll();
	}

	private class CircularByteBufferInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			read(one, 0, 1);
			return one[0] & 0xFF;
		}

		/**
		 * Waits until at least one byte is there, then takes as many as are there, up to length.
		 */
		@Override
		public int read(byte[] b, int offset, int length) throws IOException {
			if (offset < 0 || length < 0 || length > b.length - offset) {
				throw new IndexOutOfBoundsException();
			}
			if (length == 0) {
				return 0;
			}
			synchronized (CircularByteBuffer.this) {
				try {
					while (available == 0) {
						CircularByteBuffer.this.wait();
					}
				} catch (InterruptedException e) {
					throw new IOException("Interrupted while waiting for data");
				}
				int count = Math.min(length, available);
				for (int i = 0; i < count; i++) {
					b[offset + i] = buffer[readPosition];
					readPosition = (readPosition + 1) % buffer.length;
				}
				available -= count;
				CircularByteBuffer.this.notifyAll();
				return count;
			}
		}

		@Override
		public int available() {
			return getAvailable();
		}
	}

	private class CircularByteBufferOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			write(new byte[]{(byte) b}, 0, 1);
		}

		/**
		 * Stores all length bytes, waiting for the reader whenever the ring is full.
		 */
		@Override
		public void write(byte[] b, int offset, int length) throws IOException {
			if (offset < 0 || length < 0 || length > b.length - offset) {
				throw new IndexOutOfBoundsException();
			}
			synchronized (CircularByteBuffer.this) {
				try {
					int written = 0;
					while (written < length) {
						while (available == buffer.length) {
							CircularByteBuffer.this.wait();
						}
						int writePosition = (readPosition + available) % buffer.length;
						buffer[writePosition] = b[offset + written];
						available++;
						written++;
						CircularByteBuffer.this.notifyAll();
					}
				} catch (InterruptedException e) {
					throw new IOException("Interrupted while waiting for space");
				}
			}
		}
	}
}
