/*
 * Runs a PrinterTask over a connection held by the test, queues six requests built by
 * EpsonPrinter, and then checks which bytes reached the connection and which printer-status
 * broadcasts went out. After execute the task works on its own thread. The test therefore polls
 * the send count, pauses and cancels before it asserts anything.
 */
package com.ralnora.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralnora.printer.epson.EpsonPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterTaskTest {

	/** A connection the test holds: records what is sent and answers reads from a list of replies. */
	private static class HeldConnection implements PrinterConnection {
		/**
		 * Every buffer passed to sendData, in call order; the task thread appends while the test
		 * thread polls, so sentCount is synchronized.
		 */
		final List<byte[]> sent = new ArrayList<>();
		/**
		 * Taken one per read from the front; once it is empty, each read gets no bytes.
		 */
		final Deque<byte[]> replies = new ArrayDeque<>();

		public void open(OpenConnectionListener listener) {
			listener.onConnectionSuccess();
		}

		public void close() {
		}

		public synchronized boolean sendData(byte[] data, int timeout) {
			sent.add(data);
			return true;
		}

		public synchronized boolean receiveData(byte[] buffer, int length, int timeout) {
			byte[] reply = replies.isEmpty() ? new byte[0] : replies.poll();
			System.arraycopy(reply, 0, buffer, 0, Math.min(reply.length, length));
			// A read succeeds only when the reply fills exactly the requested length: asked for 1
			// byte, {0x00} succeeds and an empty reply fails.
			return reply.length == length;
		}

		synchronized int sentCount() {
			return sent.size();
		}
	}

	@Test
	public void queuedCommandsAreSentInOrderWithoutQueuedDuplicatesAndStatusRepliesBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EpsonPrinter printer = new EpsonPrinter();
		HeldConnection connection = new HeldConnection();
		connection.replies.add(new byte[0]); // the task's first read, which drains old bytes
		connection.replies.add(new byte[]{0x00}); // full reply to the first status request
		// no reply to the second status request

		PrinterTask task = new PrinterTask(app, connection);
		PrinterCommand text = printer.getCommandPrintText("Tea", true);
		PrinterCommand bold = printer.getCommandBold(true);
		task.sendRequest(text);
		task.sendRequest(bold);
		task.sendRequest(printer.getCommandPrintText("Tea", true), false);
		task.sendRequest(printer.getCommandPrinterStatus(41L));
		task.sendRequest(printer.getCommandPrinterStatus(42L), true);
		// a status request while the same command is queued is not added again
		task.sendRequest(printer.getCommandPrinterStatus(43L));
		task.execute();

		long end = System.currentTimeMillis() + 5000;
		// Only the first text, bold and the status requests for 41 and 42 should reach the
		// connection; the repeated text and the 43 request are dropped, as the two broadcasts
		// below confirm.
		while (connection.sentCount() < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// The read and broadcast for the last status request come after its send, so this pause
		// gives them time before the task is cancelled.
		Thread.sleep(100);
		task.cancel(true);

		assertEquals(4, connection.sentCount());
		assertArrayEquals(text.getCommand(), connection.sent.get(0));
		assertArrayEquals(bold.getCommand(), connection.sent.get(1));
		assertArrayEquals(new byte[]{0x10, 0x04, 0x01}, connection.sent.get(2));

		List<Intent> statuses = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.ralnora.ACTION_PRINTER_STATUS".equals(intent.getAction())) {
				statuses.add(intent);
			}
		}
		// Request 41 got its one-byte reply and reports no error; for 42 the reply list was empty,
		// so its read failed and it reports an error.
		assertEquals(2, statuses.size());
		assertEquals(41L, statuses.get(0).getLongExtra("com.ralnora.EXTRA_PRINTER_STATUS_ORDER_ID", -1));
		assertEquals(false, statuses.get(0).getBooleanExtra("com.ralnora.EXTRA_PRINTER_STATUS_ERROR", true));
		assertEquals(42L, statuses.get(1).getLongExtra("com.ralnora.EXTRA_PRINTER_STATUS_ORDER_ID", -1));
		assertEquals(true, statuses.get(1).getBooleanExtra("com.ralnora.EXTRA_PRINTER_STATUS_ERROR", false));
	}
}
