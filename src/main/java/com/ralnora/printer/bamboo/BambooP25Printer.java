/*
 * Builds byte commands for the Bamboo P25 as EpsonPrinterCommand objects on top of EpsonPrinter,
 * with a 32-character line. The raw, form-feed, right-margin and paper-status commands are
 * returned as null, and so are the supported device ids. A status command exists only for a null
 * order id. The device name and MAC are plain stored values.
 */
package com.ralnora.printer.bamboo;

import com.ralnora.printer.PrinterCommand;
import com.ralnora.printer.epson.EpsonPrinter;
import com.ralnora.printer.epson.EpsonPrinterCommand;
import com.ralnora.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of Printer for the Bamboo P25 Thermal Printer
 */
public class BambooP25Printer extends EpsonPrinter {

    /**
     * Holds 32 dashes, the same count that getLineLength returns, so a terminator fills exactly
     * one printed line.
     */
    private static final String TERMINATOR_LINE = "--------------------------------";

    private String devicename;
    private String devicemac;


    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getDevicemac() { return devicemac; }

    public void setDevicemac(String devicemac) { this.devicemac = devicemac; }



    @Override
    public List<Integer> getSupportedDeviceIds() {
		return null;
	}

    /** Commands sent to initialise the printer */
    @Override
    public List<PrinterCommand> getCommandInitialise() {
        List<PrinterCommand> list = new ArrayList<PrinterCommand>();
        byte[] data;
        // GS     |     0x01     0xFF
        data = new byte[]{GS, 0x7C, 0x01, (byte)0xFF};
        list.add(new EpsonPrinterCommand(data));
        return list;
    }

    @Override
    public String getTerminatorLine() {
        return TERMINATOR_LINE;
    }
    @Override
    public int getLineLength() {
        return 32;
    }



    @Override
    public PrinterCommand getCommandRaw(byte[] buffer) {
        return null;
    }


    /** Print a barcode representation of the order number */
    @Override
    public List<PrinterCommand> getCommandPrintBarcode(long orderId) {
        List<PrinterCommand> list  = new ArrayList<PrinterCommand>();
        byte[] data;

        // Long.toString gives the decimal digits, with a leading minus sign for a negative id; for
        // example, orderId 1234 gives "1234", of length 4.
        String barcode = Long.toString(orderId);
        // GS     k     0x49     <data length + 2>     {     B     followed by the order number characters
        data = new byte[]{GS,0x6B,0x49,(byte) (barcode.length() + 2),0x7B,0x42};
        list.add(new EpsonPrinterCommand(data));

        // The digits follow the header as a second command. Each char is cast to its low byte,
        // which for digits and '-' equals the ASCII code.
        data = new byte[barcode.length()];
        for (int i = 0, len = barcode.length(); i < len; i++) {
            data[i] = (byte) barcode.charAt(i);
        }
        list.add(new EpsonPrinterCommand(data));

        return list;

    }


    @Override
    public PrinterCommand getCommandFormFeed() {
        return null;
    }

    @Override
    public PrinterCommand getCommandRightMargin(byte margin) {
        return null;
    }

    @Override
    public PrinterCommand getCommandPrinterStatus(Long orderId) {
        PrinterCommand commandPrinterStatus = null;

        // A status command is built only when orderId is null; any id yields null. The reply
        // fills an 8-byte buffer.
        if (orderId == null) {
            byte [] response = new byte[8];
            commandPrinterStatus = new EpsonPrinterCommand(Utils.StringToByteArray("C053C1"), response, RESPONSE_TIMEOUT_STATUS_MILLIS, PrinterCommand.ResponseType.PRINTER_STATUS  );
        }


        return commandPrinterStatus;
    }






    @Override
    public PrinterCommand getCommandPaperStatus() {
        return null;
    }

}
