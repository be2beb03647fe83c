/*
 * Checks that BambooP25Printer builds its status request only without an order id: null gives the
 * three expected bytes, and an id gives no command at all.
 */
package com.ralnora.printer.bamboo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BambooP25PrinterTest {

	@Test
	public void statusRequestIsBuiltFromItsHexCommandOnlyWithoutAnOrderId() {
		BambooP25Printer printer = new BambooP25Printer();
		assertArrayEquals(new byte[]{(byte) 0xC0, 0x53, (byte) 0xC1}, printer.getCommandPrinterStatus(null).getCommand());
		assertNull(printer.getCommandPrinterStatus(7L));
	}
}
