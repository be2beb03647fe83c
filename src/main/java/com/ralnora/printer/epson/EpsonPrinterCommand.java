/*
 * Holds one ESC/POS command for sending, with an optional buffer and details for its reply. The
 * one-argument constructor makes a send-only command: no response, timeout 0, no response type.
 * The four-argument constructor records the timeout and type only when a buffer is given.
 * getResponseBuffer returns that same array, so whatever fills it also fills the caller's array.
 */
package com.ralnora.printer.epson;

import com.ralnora.printer.PrinterCommand;

public class EpsonPrinterCommand extends PrinterCommand {
    /**
     * A send timeout of 0 is reported for every command.
     */
    private static final int SEND_TIMEOUT_MILLIS = 0;
    private int responseTimeoutMilli;
    private byte[] command;
    private byte[] response;
    private Long orderId;
    private boolean hasResponse = false;
    private ResponseType responseType;

    public EpsonPrinterCommand(byte[] command) {
        this.command = command;
    }

    /**
     * A null command is allowed, which gives a read-only wait such as the auto-status check.
     */
    public EpsonPrinterCommand(byte[] command, byte[] response, int responseTimeoutMilli, ResponseType responseType) {
        this.command = command;
        // With a null response, the timeout and type are ignored and hasResponse stays false.
        if (response != null) {
            this.response = response;
            this.responseTimeoutMilli = responseTimeoutMilli;
            this.hasResponse = true;
            this.responseType = responseType;
        }
    }

    @Override
    public byte[] getCommand() {
        return command;
    }

    @Override
    public int getSendTimeoutMilli() {
        return SEND_TIMEOUT_MILLIS;
    }

    @Override
    public int getResponseTimeoutMilli() {
        return responseTimeoutMilli;
    }

    @Override
    public boolean hasResponse() {
        return hasResponse;
    }

    @Override
    public int getResponseLength() {
        // A send-only command reports a length of 0.
        int length = 0;
        if (response != null) {
            length = response.length;
        }
        return length;
    }

    @Override
    public byte[] getResponseBuffer() {
        return response;
    }

    @Override
    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    @Override
    public Long getOrderId() {
        return orderId;
    }

    @Override
    public ResponseType getResponseType() {
        return responseType;
    }
}
