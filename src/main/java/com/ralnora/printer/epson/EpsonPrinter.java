/*
 * Builds ESC/POS byte sequences for an Epson receipt printer and decodes its status bytes. Most
 * methods return one EpsonPrinterCommand that sends bytes and expects nothing back. The cut and
 * status commands also carry a response buffer, a timeout and a response type. parseStatusResponse
 * later reads the filled buffer using that same response type. The initialise sequence turns on
 * automatic status back, and getCommandCheckStatus waits for that 4-byte push.
 */
package com.ralnora.printer.epson;

import android.content.Context;

import com.ralnora.printer.Printer;
import com.ralnora.printer.PrinterCommand;
import com.ralnora.printer.PrinterCommand.ResponseType;

import java.util.ArrayList;
import java.util.List;

public class EpsonPrinter extends Printer {
    protected static final byte ESC = 0x1B;
    protected static final byte DLE = 0x10;
    protected static final byte GS = 0x1D;
    protected static final byte EOT = 0x04;
    protected static final byte ENQ = 0x05;

    protected static final String TERMINATOR_LINE = "========================================================";

    protected static final int RESPONSE_TIMEOUT_PRINT_MILLIS = 30000;
    /**
     * Reply timeouts: the status value is used by the cut, printer-status and paper-status
     * commands, and the shorter one only for the passive auto-status wait.
     */
    protected static final int RESPONSE_TIMEOUT_STATUS_MILLIS = 2000;
    protected static final int RESPONSE_TIMEOUT_AUTO_STATUS_MILLIS = 500;

    /**
     * Bit positions count from the least significant bit and are tested with isBitSet.
     */
    protected static final int STATUS_BIT_OFFLINE = 3;
    protected static final int STATUS_BIT_PAPER_ERROR = 2;

    /**
     * Buffer sizes double as the expected reply lengths in parseStatusResponse: one byte for DLE
     * EOT replies, four for an automatic status push.
     */
    protected static final int PRINTER_STATUS_LENGTH = 1;
    protected static final int AUTO_STATUS_LENGTH = 4;

    @Override
    public List<Integer> getSupportedDeviceIds() {
        // A new list is built on each call, so callers may change it.
        List<Integer> devices = new ArrayList<>();
        devices.add(0x0e03);
        devices.add(0x0202);
        return devices;
    }

    @Override
    public PrinterCommand getCommandPrintText(String text, boolean lineFeed) {
        byte[] data;
        // With lineFeed the array has one extra slot, and LF (0x0A) sits after the text.
        if (lineFeed) {
            data = new byte[text.length() + 1];
            data[text.length()] = 0x0A;
        } else {
            data = new byte[text.length()];
        }
        for (int i = 0; i < text.length(); i++) {
            // The cast keeps only the low 8 bits of each char, so characters above 0xFF lose their
            // high bits.
            data[i] = (byte) text.charAt(i);
        }
        return new EpsonPrinterCommand(data);
    }

    @Override
    public PrinterCommand getCommandPrintTextFormatted(String left, String right, int charsPerLine, boolean lineFeed) {
        int textLength = left.length() + right.length();
        // Pads so that left, spaces and right fill a whole number of lines. For example, left of
        // 10 chars, right of 6, and 56 per line give 16 % 56 = 16, so 40 spaces and 56 chars in
        // all.
        int paddingLength = charsPerLine - (textLength % charsPerLine);
        StringBuilder sb = new StringBuilder();
        sb.append(left);
        for (int i = 0; i < paddingLength; i++) {
            sb.append(" ");
        }
        sb.append(right);
        return getCommandPrintText(sb.toString(), lineFeed);
    }

    @Override
    public List<PrinterCommand> getCommandPrintTextFormattedDouble(String doubleWidthLeft, String singleWidthRight, int charsPerLine, boolean lineFeed) {
        List<PrinterCommand> commands = new ArrayList<>();
        commands.add(getCommandTextSize(TextSize.DOUBLE_WIDTH));
        commands.add(getCommandPrintText(doubleWidthLeft, false));
        commands.add(getCommandTextSize(TextSize.NORMAL));
        // Double width makes each left char take two columns. For example, "ABC" and "9.99" give 6
        // + 4 = 10, so 56 - 10 = 46 spaces go before the right text.
        int textLength = (doubleWidthLeft.length() * 2) + singleWidthRight.length();
        int paddingLength = charsPerLine - (textLength % charsPerLine);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paddingLength; i++) {
            sb.append(" ");
        }
        sb.append(singleWidthRight);
        // Only this last command carries the line feed, so all four commands print on one line.
        commands.add(getCommandPrintText(sb.toString(), lineFeed));
        return commands;
    }

    @Override
    public PrinterCommand getCommandBold(boolean enableBold) {
        byte[] data = new byte[3];
        data[0] = ESC;
        // ESC E n sets emphasised mode, where 1 turns it on and 0 turns it off.
        data[1] = 0x45;
        if (enableBold) {
            data[2] = 1;
        } else {
            data[2] = 0;
        }
        return new EpsonPrinterCommand(data);
    }

    @Override
    public PrinterCommand getCommandTextSize(TextSize textSize) {
        byte[] data = new byte[3];
        data[0] = GS;
        // GS ! n: the high nibble is the width multiplier minus one and the low nibble is the
        // height multiplier minus one. For example, 0x11 is 2x2, 0x22 is 3x3, 0x33 is 4x4, and 0x10
        // is double width only.
        data[1] = 0x21;
        switch (textSize) {
            case NORMAL:
                data[2] = 0x00;
                break;
            case MEDIUM:
                data[2] = 0x11;
                break;
            case LARGE:
                data[2] = 0x22;
                break;
            case XLARGE:
                data[2] = 0x33;
                break;
            case DOUBLE_WIDTH:
                data[2] = 0x10;
                break;
            default:
                data[2] = 0x11;
                break;
        }
        return new EpsonPrinterCommand(data);
    }

    @Override
    public PrinterCommand getCommandFontType(byte fontIndex) {
        // ESC ! n passes fontIndex straight through as the print-mode byte, unchecked.
        byte[] data = {ESC, 0x21, fontIndex};
        return new EpsonPrinterCommand(data);
    }

    @Override
    public PrinterCommand getCommandAlignText(TextAlign align) {
        byte[] data = new byte[3];
        data[0] = ESC;
        data[1] = 0x61;
        // ESC a n: NOTHING gets the same value as LEFT.
        switch (align) {
            case LEFT:
                data[2] = 0x00;
                break;
            case CENTER:
                data[2] = 0x01;
                break;
            case RIGHT:
                data[2] = 0x02;
                break;
            case NOTHING:
                data[2] = 0x00;
                break;
        }
        return new EpsonPrinterCommand(data);
    }

    @Override
    public List<PrinterCommand> getCommandInitialise() {
        List<PrinterCommand> commands = new ArrayList<>();
        byte[] data = {ESC, 0x40}; // esc @
        commands.add(new EpsonPrinterCommand(data));
        data = new byte[]{DLE, ENQ, 0x02}; // dle enq n
        commands.add(new EpsonPrinterCommand(data));
        // GS a 15 sets the low four bits, which enables the automatic status back that
        // getCommandCheckStatus listens for.
        data = new byte[]{GS, 0x61, 15};
        commands.add(new EpsonPrinterCommand(data));
        return commands;
    }

    @Override
    public PrinterCommand getCommandFormFeed() {
        // cut the paper
        byte data[] = {GS, 0x56, 0x00};
        // After the cut, the command reads one status byte within the status timeout but gives no
        // response type.
        byte response[] = new byte[PRINTER_STATUS_LENGTH];
        return new EpsonPrinterCommand(data, response, RESPONSE_TIMEOUT_STATUS_MILLIS, null);
    }

    @Override
    public PrinterCommand getCommandLineFeed(int lines) {
        // Each line is one LF byte. Zero gives an empty command, and a negative count throws when
        // the array is made.
        byte[] data = new byte[lines];
        for (int i = 0; i < lines; i++) {
            data[i] = 0x0A;
        }
        return new EpsonPrinterCommand(data);
    }

    @Override
    public PrinterCommand getCommandLeftMargin(byte margin) {
        // GS L nL nH takes the margin as a two-byte value, and the high byte is fixed at 0.
        byte[] data = {GS, 0x4C, margin, 0};
        return new EpsonPrinterCommand(data);
    }

    @Override
    public PrinterCommand getCommandRightMargin(byte margin) {
        byte[] data = {ESC, 0x51, margin};
        return new EpsonPrinterCommand(data);
    }

    @Override
    public PrinterCommand getCommandHorizontalTab(byte position) {
        // ESC D takes a list of tab stops ended by NUL, so this sets exactly one stop.
        byte[] data = {ESC, 0x44, position, 0};
        return new EpsonPrinterCommand(data);
    }

    @Override
    public PrinterCommand getCommandApplyHorizontalTab() {
        // HT (0x09) moves the print position to the next stop set by getCommandHorizontalTab.
        byte[] data = {0x09};
        return new EpsonPrinterCommand(data);
    }

    @Override
    public PrinterCommand getCommandPrinterStatus(Long orderId) {
        byte[] data = new byte[]{DLE, EOT, 0x01}; // dle eot n = 1 = printer status
        byte response[] = new byte[PRINTER_STATUS_LENGTH];
        PrinterCommand command = new EpsonPrinterCommand(data, response, RESPONSE_TIMEOUT_STATUS_MILLIS, ResponseType.PRINTER_STATUS);
        // The order id rides on the command so that the caller can link the status reply back to
        // an order.
        command.setOrderId(orderId);
        return command;
    }

    @Override
    public PrinterCommand getCommandPaperStatus() {
        byte[] data = new byte[]{DLE, EOT, 0x04};// dle eot n = 4 = paper roll sensor status
        byte response[] = new byte[PRINTER_STATUS_LENGTH];
        return new EpsonPrinterCommand(data, response, RESPONSE_TIMEOUT_STATUS_MILLIS, ResponseType.PAPER_STATUS);
    }

    @Override
    public PrinterCommand getCommandCheckStatus() {
        byte[] response = new byte[AUTO_STATUS_LENGTH];
        // The null command sends nothing. It only waits 500 ms for the 4 bytes the printer pushes
        // when automatic status back is on; no response type marks that 4-byte reply.
        return new EpsonPrinterCommand(null, response, RESPONSE_TIMEOUT_AUTO_STATUS_MILLIS, null);
    }

    @Override
    public PrinterCommand getCommandRaw(byte[] command) {
        return new EpsonPrinterCommand(command);
    }

    @Override
    public List<PrinterCommand> getCommandPrintBarcode(long orderNumber) {
        List<PrinterCommand> commands = new ArrayList<>();
        // Set barcode height
        byte[] data = {GS, 0x68, (byte) 0x80};
        commands.add(new EpsonPrinterCommand(data));
        // Set barcode module width
        data = new byte[]{GS, 0x77, 2};
        commands.add(new EpsonPrinterCommand(data));
        String barcode = Long.toString(orderNumber);
        // Print the barcode
        data = new byte[]{GS, 0x6B, 73, (byte) (barcode.length() + 2), 123, 66};
        commands.add(new EpsonPrinterCommand(data));
        // The digits go in a separate command right after the header. The header's length byte
        // already counts them, so the two commands must stay in this order.
        data = new byte[barcode.length()];
        for (int i = 0; i < barcode.length(); i++) {
            data[i] = (byte) barcode.charAt(i);
        }
        commands.add(new EpsonPrinterCommand(data));
        return commands;
    }

    @Override
    public PrinterStatus parseStatusResponse(Context context, byte[] buffer, ResponseType responseType) {
        PrinterStatus status = PrinterStatus.CONNECTED;
        // A null response type means the automatic 4-byte push, while printer and paper queries
        // expect the 1-byte DLE EOT reply.
        int expectedBufferLength = AUTO_STATUS_LENGTH;
        if (responseType != null) {
            switch (responseType) {
                case PRINTER_STATUS:
                case PAPER_STATUS:
                    expectedBufferLength = PRINTER_STATUS_LENGTH;
                    break;
            }
        }

        // A null buffer or one of the wrong length leaves the result as CONNECTED.
        if (buffer == null || buffer.length != expectedBufferLength) {
            if (responseType == null) {
                responseType = ResponseType.PRINTER_STATUS;
            }
        } else {
            status = PrinterStatus.CONNECTED;
            if (responseType == null) {
                if (isBitSet(buffer[0], STATUS_BIT_OFFLINE)) {
                    status = PrinterStatus.ERROR_OFFLINE;
                } else {
                    status = PrinterStatus.PRINTER_ONLINE;
                }

                // Byte 2 of the automatic status holds the paper sensor bits: a paper error replaces
                // the online/offline result set just above, and paper OK keeps an offline result.
                if (isBitSet(buffer[2], STATUS_BIT_PAPER_ERROR)) {
                    status = PrinterStatus.ERROR_PAPER_EMPTY;
                } else if (status != PrinterStatus.ERROR_OFFLINE) {
                    status = PrinterStatus.PAPER_OK;
                }
            } else {
                switch (responseType) {
                    case PRINTER_STATUS:
                        // For example, a reply of 0x08 has bit 3 set and yields ERROR_OFFLINE,
                        // while 0x00 yields PRINTER_ONLINE.
                        if (isBitSet(buffer[0], STATUS_BIT_OFFLINE)) {
                            status = PrinterStatus.ERROR_OFFLINE;
                        } else {
                            status = PrinterStatus.PRINTER_ONLINE;
                        }
                        break;
                    case PAPER_STATUS:
                        // The paper sensor reply is a single byte here, not byte 2 as in the
                        // automatic status.
                        if (isBitSet(buffer[0], STATUS_BIT_PAPER_ERROR)) {
                            status = PrinterStatus.ERROR_PAPER_EMPTY;
                        } else {
                            status = PrinterStatus.PAPER_OK;
                        }
                        break;
                }
            }
        }
        return status;
    }

    private boolean isBitSet(byte status, int bit) {
        // The byte widens to int before the AND, and that is harmless because bit is below 8. For
        // example, 0x0C with bit 2 gives 4 & 12 = 4, which is true.
        return ((1 << bit) & status) == (1 << bit);
    }

    @Override
    public String getTerminatorLine() {
        return TERMINATOR_LINE;
    }

    @Override
    public int getLineLength() {
        // A fixed count of characters per line that callers can use when laying out text.
        return 56;
    }
}
