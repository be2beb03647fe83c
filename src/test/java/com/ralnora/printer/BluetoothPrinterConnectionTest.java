/*
 * Tests BluetoothPrinterConnection's receiveData against Robolectric's shadow socket. The test
 * feeds bytes into the socket's input and opens the connection, waiting until the listener reports
 * success. It then checks two reads: a full 4-byte reply arrives intact, and a 2-byte reply makes
 * a 4-byte read fail only after its whole timeout.
 */
package com.ralnora.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterConnectionTest {

	@Test
	public void receiveDataReadsTheReplyThroughTheBuffer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both Bluetooth permissions are granted up front so the connection's device calls are
		// allowed.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// Robolectric hands every caller the same socket, so the test can feed what the printer sends
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		OutputStream printerSends = shadowOf(socket).getInputStreamFeeder();

		BluetoothPrinterConnection connection = new BluetoothPrinterConnection(app, device);
		final boolean[] opened = new boolean[1];
		// The listener only records success; a failure leaves the flag false and the assertion
		// below fails.
		connection.open(new PrinterConnection.OpenConnectionListener() {
			public void onConnectionSuccess() {
				opened[0] = true;
			}

			public void onConnectionFailed() {
			}
		});
		// Success may come on another thread or as a main-looper callback, so the test idles the
		// looper and sleeps, giving up after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!opened[0] && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(opened[0]);

		printerSends.write(new byte[]{0x12, 0x34, 0x56, 0x78});
		printerSends.flush();
		byte[] reply = new byte[4];
		// Four bytes were fed and four are asked for, so the read completes well inside 500 ms.
		assertTrue(connection.receiveData(reply, 4, 500));
		assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, reply);

		// Only 2 of the 4 requested bytes arrive, so receiveData returns false after waiting out
		// the full 300 ms.
		printerSends.write(new byte[]{0x01, 0x02});
		printerSends.flush();
		long start = System.currentTimeMillis();
		assertFalse(connection.receiveData(new byte[4], 4, 300));
		assertTrue(System.currentTimeMillis() - start >= 300);

		connection.close();
	}
}
