/*
 * Checks how updateStatus folds a new report, the second argument, into the held status, the
 * first. Errors persist until their matching recovery arrives, NOT_CONNECTED overrides everything,
 * two good reports settle to CONNECTED, and a null held status gives null.
 */
package com.ralnora.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnora.printer.Printer.PrinterStatus;
import com.ralnora.printer.epson.EpsonPrinter;

import org.junit.Test;

public class PrinterTest {
	private final Printer printer = new EpsonPrinter();

	@Test
	public void errorsStickUntilTheirOwnRecovery() {
		assertEquals(PrinterStatus.ERROR_PAPER_EMPTY, printer.updateStatus(PrinterStatus.ERROR_PAPER_EMPTY, PrinterStatus.PRINTER_ONLINE));
		// Paper empty is cleared only by PAPER_OK, and the result is then CONNECTED rather than
		// PAPER_OK.
		assertEquals(PrinterStatus.CONNECTED, printer.updateStatus(PrinterStatus.ERROR_PAPER_EMPTY, PrinterStatus.PAPER_OK));
		assertEquals(PrinterStatus.ERROR_OFFLINE, printer.updateStatus(PrinterStatus.ERROR_OFFLINE, PrinterStatus.PAPER_OK));
		// Offline ignores a paper report of either kind; only PRINTER_ONLINE clears it.
		assertEquals(PrinterStatus.ERROR_OFFLINE, printer.updateStatus(PrinterStatus.ERROR_OFFLINE, PrinterStatus.ERROR_PAPER_EMPTY));
		assertEquals(PrinterStatus.CONNECTED, printer.updateStatus(PrinterStatus.ERROR_OFFLINE, PrinterStatus.PRINTER_ONLINE));
	}

	@Test
	public void notConnectedWinsAndOkReportsSettleToConnectedUnlessAnErrorFollows() {
		assertEquals(PrinterStatus.NOT_CONNECTED, printer.updateStatus(PrinterStatus.ERROR_PAPER_EMPTY, PrinterStatus.NOT_CONNECTED));
		assertEquals(PrinterStatus.CONNECTED, printer.updateStatus(PrinterStatus.PRINTER_ONLINE, PrinterStatus.PAPER_OK));
		assertEquals(PrinterStatus.ERROR_OFFLINE, printer.updateStatus(PrinterStatus.PRINTER_ONLINE, PrinterStatus.ERROR_OFFLINE));
		assertEquals(PrinterStatus.ERROR_PAPER_EMPTY, printer.updateStatus(PrinterStatus.PAPER_OK, PrinterStatus.ERROR_PAPER_EMPTY));
		assertEquals(PrinterStatus.ERROR_OFFLINE, printer.updateStatus(PrinterStatus.CONNECTED, PrinterStatus.ERROR_OFFLINE));
		assertNull(printer.updateStatus(null, PrinterStatus.PAPER_OK));
	}
}
