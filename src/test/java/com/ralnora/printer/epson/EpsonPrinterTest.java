/*
 * Checks EpsonPrinter's text-size commands and its parseStatusResponse on raw replies. The
 * response type decides how the bytes are read, and null means a four-byte automatic status.
 */
package com.ralnora.printer.epson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralnora.printer.Printer.PrinterStatus;
import com.ralnora.printer.Printer.TextSize;
import com.ralnora.printer.PrinterCommand;
import com.ralnora.printer.PrinterCommand.ResponseType;

import org.junit.Test;

public class EpsonPrinterTest {
	private final EpsonPrinter printer = new EpsonPrinter();

	@Test
	public void parseStatusResponseReadsOfflineAndPaperBits() {
		// The same 0x08 byte reads as offline under PRINTER_STATUS but as paper present under
		// PAPER_STATUS, so the type, not the byte alone, picks the result.
		assertEquals(PrinterStatus.ERROR_OFFLINE, printer.parseStatusResponse(null, new byte[]{0x08}, ResponseType.PRINTER_STATUS));
		assertEquals(PrinterStatus.PRINTER_ONLINE, printer.parseStatusResponse(null, new byte[]{0x12}, ResponseType.PRINTER_STATUS));
		assertEquals(PrinterStatus.ERROR_PAPER_EMPTY, printer.parseStatusResponse(null, new byte[]{0x04}, ResponseType.PAPER_STATUS));
		assertEquals(PrinterStatus.PAPER_OK, printer.parseStatusResponse(null, new byte[]{0x08}, ResponseType.PAPER_STATUS));
		// automatic status back: four bytes, paper sensor in the third
		assertEquals(PrinterStatus.ERROR_PAPER_EMPTY, printer.parseStatusResponse(null, new byte[]{0, 0, 0x04, 0}, null));
		assertEquals(PrinterStatus.PAPER_OK, printer.parseStatusResponse(null, new byte[]{0, 0, 0x08, 0}, null));
		// offline with paper present stays offline
		assertEquals(PrinterStatus.ERROR_OFFLINE, printer.parseStatusResponse(null, new byte[]{0x08, 0, 0, 0}, null));
	}

	@Test
	public void checkStatusCommandsReplyIsReadAsTheAutomaticStatus() {
		PrinterCommand check = printer.getCommandCheckStatus();
		// The check-status command's response type makes the parser take the four-byte form, so
		// paper empty is read from the third byte.
		assertEquals(PrinterStatus.ERROR_PAPER_EMPTY, printer.parseStatusResponse(null, new byte[]{0, 0, 0x04, 0}, check.getResponseType()));
	}

	@Test
	public void extraLargeTextIsBiggerThanLarge() {
		assertArrayEquals(new byte[]{0x1D, 0x21, 0x22}, printer.getCommandTextSize(TextSize.LARGE).getCommand());
		// Only the size byte differs: 0x22 for LARGE and 0x33 for XLARGE.
		assertArrayEquals(new byte[]{0x1D, 0x21, 0x33}, printer.getCommandTextSize(TextSize.XLARGE).getCommand());
	}

	@Test
	public void parseStatusResponseOfWrongLengthStaysConnected() {
		// A reply of the wrong length, or no reply, gives CONNECTED rather than an error: two
		// bytes where one is expected, or one where four are.
		assertEquals(PrinterStatus.CONNECTED, printer.parseStatusResponse(null, new byte[]{0x08, 0}, ResponseType.PRINTER_STATUS));
		assertEquals(PrinterStatus.CONNECTED, printer.parseStatusResponse(null, new byte[]{0x04}, null));
		assertEquals(PrinterStatus.CONNECTED, printer.parseStatusResponse(null, null, ResponseType.PAPER_STATUS));
	}
}
