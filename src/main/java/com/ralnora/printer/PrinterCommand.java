package com.ralnora.printer;

import java.util.Arrays;

/**
 * Represents a command or request to be sent to a printer
 * 
 */
public abstract class PrinterCommand {
	/**
	 * The type of response
	 */
	public enum ResponseType {
		PRINTER_STATUS, // Response from a status check
		PAPER_STATUS
	// Response from a paper status check
	}

	/**
	 * Get the response buffer for a command. The byte array returned will be appended to as data flows in from the printer
	 * 
	 * @return the response buffer
	 */
	public abstract byte[] getResponseBuffer();

	/**
	 * Get the number of bytes to expect as the response to this command
	 * 
	 * @return the number of bytes to expect
	 */
	public abstract int getResponseLength();

	/**
	 * Get the number of milliseconds to wait for data to be sent
	 * 
	 * @return the number of milliseconds to wait for data to be sent
	 */
	public abstract int getSendTimeoutMilli();

	/**
	 * Get the number of milliseconds to wait for reply data from printer
	 * 
	 * @return the number of milliseconds to wait for reply data
	 */
	public abstract int getResponseTimeoutMilli();

	/**
	 * Get the command to send to a printer
	 * 
	 * @return The printer command to send
	 */
	public abstract byte[] getCommand();

	/**
	 * @return The order ID associated with the command
	 */
	public abstract Long getOrderId();

	/**
	 * @return The type of response
	 */
	public abstract ResponseType getResponseType();

	public abstract boolean hasResponse();

	public abstract void setOrderId(Long orderId);

	/**
	 * Two commands are equal when they are the same class and carry the same command bytes; order
	 * ID, response buffer and timeouts are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PrinterCommand other = (PrinterCommand) obj;
		// Two null commands count as equal.
		if (getCommand() == null) {
			if (other.getCommand() != null)
				return false;
		} else if (other.getCommand() == null)
			return false;
		else if (getCommand().length != other.getCommand().length)
			return false;
		else {
			// Lengths already match here, so otherCommand[i] stays in range.
			byte[] myCommand = getCommand();
			byte[] otherCommand = other.getCommand();

			int i = 0;
			for (byte commandByte : myCommand) {
				if (commandByte != otherCommand[i]) {
					return false;
				}
				i++;
			}
		}

		return true;
	}

	/** Built from the command bytes, as equals compares them. */
	@Override
	public int hashCode() {
		return Arrays.hashCode(getCommand());
	}
}
