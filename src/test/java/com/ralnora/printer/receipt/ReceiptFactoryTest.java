/*
 * Parses order JSON with Gson, builds the receipt for an EpsonPrinter, joins every command's bytes
 * and checks that the expected fragments appear in order. Gson's fromJson reads leniently, so the
 * single-quoted JSON is accepted. The order variants drop the line items or the created date, or
 * add a logo URL served by a local HttpServer whose first answer breaks off.
 */
package com.ralnora.printer.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ralnora.entity.Order;
import com.ralnora.printer.PrinterCommand;
import com.ralnora.printer.epson.EpsonPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFactoryTest {

	private static final String ORDER_JSON = "{'orderId':90417,'created':'2026-12-16T12:30:00.000',"
			+ "'collectionType':'Delivery','paymentType':'Card','currencyDisplay':'GBP','totalValue':12.5,"
			+ "'customerDetails':{'name':'Jo Bloggs','telephone':'0123','address':{'addressLine1':'1 High St','town':'Leeds'}},"
			+ "'lineItems':[{'quantity':2,'name':'Burger','price':3.5,'comments':'well done',"
			+ "'options':[{'name':'Size','value':'Large','comments':'no ice'},{'name':'Sauce','value':'Chilli'}]},"
			+ "{'quantity':1,'name':'Chips','price':5.5}]}";

	private static List<PrinterCommand> receipt(String json) {
		Order order = new Gson().fromJson(json, Order.class);
		return ReceiptFactory.createReceipt(RuntimeEnvironment.getApplication(), order, new EpsonPrinter());
	}

	private static byte[] bytes(List<PrinterCommand> commands) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (PrinterCommand command : commands) {
			out.write(command.getCommand(), 0, command.getCommand().length);
		}
		return out.toByteArray();
	}

	/** Finds each part after the one before it; the printer sends characters as single bytes. */
	private static void assertInOrder(byte[] data, Object... parts) {
		// Each search starts just after the previous match, so the parts must appear in the given
		// order without overlapping. ISO-8859-1 turns the pound sign into the single byte 0xA3.
		int from = 0;
		for (Object part : parts) {
			byte[] wanted = part instanceof byte[] ? (byte[]) part : ((String) part).getBytes(StandardCharsets.ISO_8859_1);
			int found = -1;
			// The scan stops at the first match; an empty part matches at once at the current
			// position.
			for (int i = from; i + wanted.length <= data.length && found < 0; i++) {
				found = i;
				for (int j = 0; j < wanted.length; j++) {
					if (data[i + j] != wanted[j]) {
						found = -1;
						break;
					}
				}
			}
			assertTrue("missing in order: " + (part instanceof byte[] ? Arrays.toString((byte[]) part) : part), found >= 0);
			from = found + wanted.length;
		}
	}

	@Test
	public void receiptHoldsTheOrderInPrintOrder() {
		byte[] data = bytes(receipt(ORDER_JSON));

		// Line prices are totals: 2 Burgers at 3.5 print 7.00 and 1 Chips at 5.5 prints 5.50.
		// Option values are joined by commas, each with its comment in brackets, and the address
		// joins the first line and the town.
		assertInOrder(data, "DELIVERY\n", "Payment: ", "Card\n", "12:30 ", "16/12/2026\n", "Order - 2 Items\n",
				"2x Burger", "\u00a37.00\n", "Options: ", "Large (no ice), Chilli\n", "Note: ", "well done\n",
				"1x Chips", "\u00a35.50\n", "Total Price 12.50\n",
				"Customer Details\n", "Name:", "Jo Bloggs\n", "Phone:", "0123\n", "Address:", "1 High St, Leeds\n",
				new byte[]{0x1D, 0x6B, 73, 7, 123, 66}, "90417", new byte[]{0x1D, 0x56, 0x00}, new byte[]{0x10, 0x04, 0x01});
	}

	@Test
	public void orderWithoutItemsStillPrintsItsReceipt() {
		// Cuts the JSON just before the line items and closes the object, which leaves an order
		// with no items array.
		byte[] data = bytes(receipt(ORDER_JSON.substring(0, ORDER_JSON.indexOf(",'lineItems'")) + "}"));

		assertInOrder(data, "Order - 0 Items\n", "Total Price 12.50\n", "90417");
	}

	@Test
	public void logoWhoseDownloadBrokeOffIsFetchedAgainForTheNextReceipt() throws Exception {
		byte[] logo = new byte[64];
		Arrays.fill(logo, (byte) 0x55);
		AtomicInteger downloads = new AtomicInteger();
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logo.bin", exchange -> {
			if (downloads.incrementAndGet() == 1) {
				// the first answer breaks off after half the logo: the connection drops
				exchange.sendResponseHeaders(200, 0);
				// The headers announce length 0, which means a chunked body; the handler throws
				// after half the bytes, so the client never gets a whole logo.
				exchange.getResponseBody().write(logo, 0, logo.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("connection dropped");
			}
			exchange.sendResponseHeaders(200, logo.length);
			exchange.getResponseBody().write(logo);
			exchange.close();
		});
		server.start();
		try {
			String json = ORDER_JSON.replace("{'orderId'", "{'receiptLogoUrl':'http://127.0.0.1:"
					+ server.getAddress().getPort() + "/logo.bin','orderId'");
			// This first receipt meets the broken download, and its result is not checked.
			receipt(json);

			assertInOrder(bytes(receipt(json)), logo, "DELIVERY\n");
			// Two downloads in all: the partial logo was not kept, and the second receipt fetched
			// all 64 bytes and printed them before the order text.
			assertEquals(2, downloads.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void orderWithoutCreatedDatePrintsNoDateLine() {
		byte[] data = bytes(receipt(ORDER_JSON.replace("'created':'2026-12-16T12:30:00.000',", "")));

		// the payment line is followed straight by the font switch and the terminator line
		assertInOrder(data, new byte[]{'C', 'a', 'r', 'd', '\n', 0x1B, 0x21, 1, '=', '='});
	}
}
