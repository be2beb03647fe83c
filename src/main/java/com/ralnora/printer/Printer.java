package com.ralnora.printer;

import android.content.Context;

import java.util.List;

/**
 * This abstract class represents a printer model
 * 
 */
public abstract class Printer {
	public enum TextSize {
		NORMAL,
		MEDIUM,
		LARGE,
		XLARGE,
		DOUBLE_WIDTH
	}

	public enum TextAlign {
		LEFT,
		CENTER,
		RIGHT,
		NOTHING
	}

	public enum TextStyle {
		NORMAL,
		OUTLINE,
		SHADOW,
		SHADOW_AND_OUTLINE
	}

	/**
	 * Mixes connection states, one-off replies to status requests and error states; updateStatus
	 * decides how they combine.
	 */
	public enum PrinterStatus {
		NOT_CONNECTED,
		CONNECTED,
		PAPER_OK,
		PRINTER_ONLINE,
		PRINT_COMPLETE,
		ERROR_PAPER_EMPTY,
		ERROR_OFFLINE,
		ERROR_TIMEOUT,
		ERROR_OTHER
	}

	/**
	 * Combines the stored status with a new report. Returns null if either is null; NOT_CONNECTED
	 * always wins; errors stick until their matching recovery report; otherwise the new value is
	 * taken. E.g. current ERROR_PAPER_EMPTY with new PRINTER_ONLINE stays ERROR_PAPER_EMPTY, and
	 * with new PAPER_OK becomes CONNECTED.
	 */
	public PrinterStatus updateStatus(PrinterStatus statusCurrent, PrinterStatus statusNew) {
		PrinterStatus statusUpdated = null;

		if (statusCurrent != null && statusNew != null) {
			if (statusNew == PrinterStatus.NOT_CONNECTED) {
				statusUpdated = PrinterStatus.NOT_CONNECTED;
			} else {
				switch (statusCurrent) {
					// An online or paper OK status settles to connected, unless the new report is an
					// error, which is taken as is.
					case PRINTER_ONLINE:
						// A printer online status settles to connected
						statusUpdated = statusNew.name().startsWith("ERROR") ? statusNew : PrinterStatus.CONNECTED;
						break;
					case PAPER_OK:
						// A paper OK status settles to connected
						statusUpdated = statusNew.name().startsWith("ERROR") ? statusNew : PrinterStatus.CONNECTED;
						break;
					case ERROR_OFFLINE:
						// Only PRINTER_ONLINE clears this; PAPER_OK or another error keeps the
						// printer offline.
						if (statusNew == PrinterStatus.PRINTER_ONLINE) {
							// Once the printer comes back online and is in an error state, we should update to connected
							statusUpdated = PrinterStatus.CONNECTED;
						} else {
							statusUpdated = statusCurrent;
						}
						break;
					// Only PAPER_OK clears this; PRINTER_ONLINE keeps the paper error.
					case ERROR_PAPER_EMPTY:
						if (statusNew == PrinterStatus.PAPER_OK) {
							// Once the paper is back, the paper empty error is cleared
							statusUpdated = PrinterStatus.CONNECTED;
						} else {
							statusUpdated = statusCurrent;
						}
						break;
					// CONNECTED, PRINT_COMPLETE, ERROR_TIMEOUT, ERROR_OTHER and a current
					// NOT_CONNECTED are all replaced by the new status.
					default:
						statusUpdated = statusNew;
						break;
				}
			}
		}

		return statusUpdated;
	}

	/**
	 * Get the USB device IDs that this printer is compatible with
	 * 
	 * @return A list of device IDs that this printer is compatible with
	 */
	public abstract List<Integer> getSupportedDeviceIds();

	/**
	 * Get the commands to initialise the printer
	 * 
	 * @return the commands to initialise the printer
	 */
	public abstract List<PrinterCommand> getCommandInitialise();

	/**
	 * Get a command to print the supplied text
	 * 
	 * @param text
	 *            the text to print
	 * @param addNewLine
	 *            true to add a new line character after the text
	 * @return The command to print the supplied text
	 */
	public abstract PrinterCommand getCommandPrintText(String text, boolean addNewLine);

	/**
	 * Get a command to print text as a barcode
	 * 
	 * @param orderId
	 *            the ID of the order to print as a barcode
	 * @return The command to print the supplied text
	 */
	public abstract List<PrinterCommand> getCommandPrintBarcode(long orderId);

	/**
	 * Get a command to get print formatted text on the printer
	 * 
	 * @param rightText
	 *            the text for the right column
	 * @param leftText
	 *            the text for the left column
	 * @param rightChars
	 *            the width of the right column (characters)
	 * @param addNewLine
	 *            true to add a new line character after the text
	 * @return a command to print formatted text
	 */
	public abstract PrinterCommand getCommandPrintTextFormatted(String leftText, String rightText, int rightChars,
			boolean addNewLine);

	/**
	 * Takes the same arguments as getCommandPrintTextFormatted but yields a list of commands
	 * instead of one.
	 */
	public abstract List<PrinterCommand> getCommandPrintTextFormattedDouble(String leftText, String rightText,
			int rightChars, boolean addNewLine);

	/**
	 * Get a printer command to align text
	 * 
	 * @param textAlign
	 *            alignment to use
	 * @return the command
	 */
	public abstract PrinterCommand getCommandAlignText(TextAlign textAlign);

	/**
	 * Get a command to set the character size
	 * 
	 * @param textSize
	 *            the size of text
	 * @return the command
	 */
	public abstract PrinterCommand getCommandTextSize(TextSize textSize);

	/**
	 * Get a command to do a paper status request from the printer
	 * 
	 * @return the command
	 */
	public abstract PrinterCommand getCommandPaperStatus();

	/**
	 * Get a command to do a printer online status request from the printer
	 * 
	 * @return the command
	 */
	public abstract PrinterCommand getCommandCheckStatus();

	/**
	 * Get the terminator to add onto the end of customer receipts
	 * 
	 * @return the terminator
	 */
	public abstract String getTerminatorLine();

	/**
	 * Get command for font selection
	 * 
	 * @param fontType
	 *            the font to select
	 * @return the command
	 */
	public abstract PrinterCommand getCommandFontType(byte fontType);

	/**
	 * Get command to feed paper by a number of lines
	 * 
	 * @param lines
	 *            number of lines to feed
	 * @return the command
	 */
	public abstract PrinterCommand getCommandLineFeed(int lines);

	/**
	 * Get command to print and feed paper to next alignment position
	 * 
	 * @return the command
	 */
	public abstract PrinterCommand getCommandFormFeed();

	/**
	 * Get command to set the left margin
	 * 
	 * @param pixels
	 *            number of pixels to move to the right
	 * @return the command
	 */
	public abstract PrinterCommand getCommandLeftMargin(byte pixels);

	/**
	 * Get command to set the right margin
	 * 
	 * @param pixels
	 *            number of pixels to move to the left
	 * @return the command
	 */
	public abstract PrinterCommand getCommandRightMargin(byte pixels);

	/**
	 * Get command to set a horizontal tab
	 * 
	 * @param position
	 *            a one byte column position to set to tab for
	 * @return the command
	 */
	public abstract PrinterCommand getCommandHorizontalTab(byte position);

	/**
	 * Get command to print text and go to next horizontal tab position
	 * 
	 * @return the command
	 */
	public abstract PrinterCommand getCommandApplyHorizontalTab();

	/**
	 * Get command to print text as bold
	 * 
	 * @param bold
	 *            True to turn on text bold
	 * @return the command
	 */
	public abstract PrinterCommand getCommandBold(boolean bold);

	/**
	 * Get raw command. Useful when no other command is available
	 * 
	 * @param commandBytes
	 *            A byte array containing the command bytes to send to printer
	 * @return A command object for sending to the printer
	 */
	public abstract PrinterCommand getCommandRaw(byte[] commandBytes);

	/**
	 * Get command for the status of the printer e.g. if its online or offline
	 * 
	 * @param orderId
	 *            The order ID to associate this status request with
	 */
	public abstract PrinterCommand getCommandPrinterStatus(Long orderId);

	/**
	 * Get a status object representing actions needed for this printer from this response
	 * 
	 * @param context
	 *            An Android context
	 * @param response
	 *            The response from the command the status message relates to
	 * @param responseType
	 *            The type of response, either printer status or paper status
	 * @return the printer status
	 */
	public abstract PrinterStatus parseStatusResponse(Context context, byte[] response,
			PrinterCommand.ResponseType responseType);

	public abstract int getLineLength();
}
