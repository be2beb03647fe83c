/*
 * Builds the ordered list of printer commands for one order's receipt, using the Printer passed in
 * to turn each layout step into a PrinterCommand; this method sends nothing itself. The receipt
 * runs from top to bottom: an optional logo and website, the collection type, payment and date,
 * the item count and order note, a block for each item with its options and note, the total,
 * customer details, then a barcode with the order id, a paper feed and a status request. Font
 * type, alignment and text size are switched before each piece of text and stay in force until the
 * next switch, so the order of commands in the list is the layout. ReceiptLogoManager supplies the
 * logo bytes, downloaded on the first use of a URL and read from app storage after that.
 */
package com.ralnora.printer.receipt;

import android.content.Context;
import android.text.TextUtils;

import com.ralnora.configuration.Configuration;
import com.ralnora.entity.Address;
import com.ralnora.entity.Customer;
import com.ralnora.entity.Order;
import com.ralnora.entity.OrderItem;
import com.ralnora.entity.OrderItemOption;
import com.ralnora.printer.Printer;
import com.ralnora.printer.PrinterCommand;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no state: createReceipt is static and reads only the order, the printer and the constants
 * below.
 */
public class ReceiptFactory {

    // Settings
    private static final byte FONT_TYPE_42_CPL = 0;
    private static final byte FONT_TYPE_56_CPL = 1;
    private static final byte MARGIN = 4;
    private static final byte TAB_POSITION = 25;
    private static final byte TAB_POSITION_CUSTOMER = 7;
    /**
     * Renders as 24-hour time, the abbreviated day name, then day/month/four-digit year, in the
     * device's default locale.
     */
    private static final SimpleDateFormat RECEIPT_DATE_FORMAT_DATE_TIME = new SimpleDateFormat("HH:mm E dd/MM/yyyy");
    /**
     * Always gives two decimals and no leading zero below one, so 7.5 gives "7.50" and 0.5 gives
     * ".50". DecimalFormat rounds half-even by default.
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("#.00");

    /**
     * Returns an empty list for a null order and leaves the print time unchanged; otherwise it
     * returns the full receipt. The printer must be non-null, since every command comes from it.
     * The call can block while a logo is downloaded.
     */
    public static List<PrinterCommand> createReceipt(Context context, Order order, Printer printer) {
        List<PrinterCommand> commandsList = new ArrayList<PrinterCommand>();

        if (order != null) {
            commandsList.addAll(printer.getCommandInitialise());
            // Both margins use MARGIN, so text is inset by the same amount on the left and the
            // right.
            commandsList.add(printer.getCommandLeftMargin(MARGIN));
            commandsList.add(printer.getCommandRightMargin(MARGIN));

            // Logo
            commandsList.add(printer.getCommandLineFeed(1));
            commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
            commandsList.add(printer.getCommandAlignText(Printer.TextAlign.CENTER));
            // The logo is optional. With no URL, or when loadLogo returns null after a failed
            // download or an empty cache file, the receipt simply starts with the website line.
            if (!TextUtils.isEmpty(order.getReceiptLogoUrl())) {
                ReceiptLogoManager mgr = new ReceiptLogoManager(context);
                final byte[] logoImage = mgr.loadLogo(order.getReceiptLogoUrl());
                if (logoImage != null) {
                    commandsList.add(printer.getCommandAlignText(Printer.TextAlign.CENTER));
                    // The bytes of the logo file go into the command unconverted, centred by the
                    // alignment set just before.
                    commandsList.add(printer.getCommandRaw(logoImage));
                    commandsList.add(printer.getCommandLineFeed(1));
                }

            }

            // Restaurant website
            String restaurantWebsite = order.getDomain();
            if (!TextUtils.isEmpty(restaurantWebsite)) {
                commandsList.add(printer.getCommandPrintText("http://" + restaurantWebsite, true));
            }
            commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));

            // Header - collection type
            StringBuilder builder = new StringBuilder();
            // An empty collection type still prints an empty line at medium size, which keeps the
            // header spacing the same.
            if (!TextUtils.isEmpty(order.getCollectionType())) {
                builder.append(order.getCollectionType().toUpperCase());
            }
            commandsList.add(printer.getCommandTextSize(Printer.TextSize.MEDIUM));
            commandsList.add(printer.getCommandPrintText(builder.toString(), true));
            commandsList.add(printer.getCommandTextSize(Printer.TextSize.NORMAL));

            // Payment type
            commandsList.add(printer.getCommandAlignText(Printer.TextAlign.LEFT));
            commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
            // This label-and-value pattern is used throughout: the label is printed in one font
            // type without ending the line, then the value is printed in the other font type and
            // ends it. An empty payment type leaves only the label.
            commandsList.add(printer.getCommandPrintText("Payment: ", false));
            commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
            commandsList.add(printer.getCommandPrintText((!TextUtils.isEmpty(order.getPaymentType()) ? order.getPaymentType() : ""), true));

            // Date received
            Date receivedDate = order.getCreatedDate();
            // The date line is skipped when the order has no creation date.
            if (receivedDate != null) {
                commandsList.add(printer.getCommandPrintText(RECEIPT_DATE_FORMAT_DATE_TIME.format(receivedDate), true));
                commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
            }

            // Order
            commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
            commandsList.add(printer.getCommandPrintText(printer.getTerminatorLine(), true));
            commandsList.add(printer.getCommandLineFeed(1));
            commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
            commandsList.add(printer.getCommandTextSize(Printer.TextSize.MEDIUM));
            // This counts order lines, not units. For example, 2x burger plus 1x fries prints
            // "Order - 2 Items"; an order without an item list prints "Order - 0 Items".
            commandsList.add(printer.getCommandPrintText("Order - " + Integer.toString(order.getItems() != null ? order.getItems().size() : 0) + " Items", true));
            commandsList.add(printer.getCommandTextSize(Printer.TextSize.NORMAL));

            // General order comments
            if (!TextUtils.isEmpty(order.getComment())) {
                commandsList.add(printer.getCommandTextSize(Printer.TextSize.NORMAL));
                commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                commandsList.add(printer.getCommandPrintText("Note - ", false));
                commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
                commandsList.add(printer.getCommandPrintText(order.getComment(), true));
            }
            commandsList.add(printer.getCommandLineFeed(1));
            commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));

            // Dotted line
            commandsList.add(printer.getCommandPrintText(printer.getTerminatorLine(), true));
            String textIn;
            String currencySymbol = "";
            // Only the currency code "GBP" gets a symbol, "£"; any other currency prints prices
            // with no symbol.
            if (!TextUtils.isEmpty(order.getCurrencyDisplay()) && order.getCurrencyDisplay().toString().equals("GBP")) {
                currencySymbol = "£";
            }

            if (order.getItems() != null) {
                for (OrderItem orderItem : order.getItems()) {
                    // The line price is the unit price times the quantity: a price of 2.5 with
                    // quantity 3 gives "7.50", shown as "£7.50" for GBP.
                    String price = PRICE_FORMAT.format(orderItem.getPrice() * orderItem.getQuantity());
                    Boolean hasOption = orderItem.getOptions() != null && !orderItem.getOptions().isEmpty();
                    Boolean hasComment = !TextUtils.isEmpty(orderItem.getComments());

                    String orderText = Integer.toString(orderItem.getQuantity()) + "x " + orderItem.getName();

                    commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
                    commandsList.add(printer.getCommandTextSize(Printer.TextSize.NORMAL));
                    // Item text such as "3x Burger" and its price go together to the printer's
                    // formatted-text command, with 24 as the extra argument.
                    commandsList.add(printer.getCommandPrintTextFormatted(orderText, currencySymbol + price, 24, true));

                    // Options
                    builder = new StringBuilder();
                    // The options line is printed whenever the option list is non-empty, even if
                    // no option yields any text.
                    if (hasOption) {

                        for (OrderItemOption optionItem : orderItem.getOptions()) {

                            // Only options with both a name and a value add their value, separated
                            // by commas. Each option's comments are appended in parentheses even
                            // when its value was skipped. For example, Size=Large followed by
                            // Sauce=Mayo with comment "extra" gives "Large, Mayo (extra)".
                            if (!TextUtils.isEmpty(optionItem.getName()) && !TextUtils.isEmpty(optionItem.getValue())) {
                                if (builder.length() > 0) {
                                    builder.append(", ");
                                }
                                builder.append(optionItem.getValue());
                            }

                            // Sub options
                            if (!TextUtils.isEmpty(optionItem.getComments())) {
                                builder.append(" (" + optionItem.getComments() + ")");
                            }
                        }

                        commandsList.add(printer.getCommandTextSize(Printer.TextSize.NORMAL));
                        commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                        commandsList.add(printer.getCommandPrintText("Options: ", false));
                        commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
                        commandsList.add(printer.getCommandPrintText(builder.toString(), true));
                    }

                    // Comments
                    if (hasComment) {
                        commandsList.add(printer.getCommandTextSize(Printer.TextSize.NORMAL));
                        commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                        commandsList.add(printer.getCommandPrintText("Note: ", false));
                        commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
                        commandsList.add(printer.getCommandPrintText(orderItem.getComments(), true));
                    }

                    // Each item block ends with a terminator line in the font type set here.
                    commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                    commandsList.add(printer.getCommandPrintText(printer.getTerminatorLine(), true));
                }
            }

            // Totals
            commandsList.add(printer.getCommandPrintText(" ", true));
            // Total price
            commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
            // The total comes from the order's own total value, not from adding up the item lines,
            // and it has no currency symbol: 12.5 prints "Total Price 12.50".
            textIn = "Total Price " + PRICE_FORMAT.format(order.getTotalValue());
            commandsList.add(printer.getCommandAlignText(Printer.TextAlign.RIGHT));
            commandsList.add(printer.getCommandPrintText(textIn, true));
            commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
            // Alignment goes back to left after the right-aligned total, so the customer block
            // that follows is left-aligned.
            commandsList.add(printer.getCommandAlignText(Printer.TextAlign.LEFT));

            // Dotted line
            commandsList.add(printer.getCommandPrintText(" ", true));
            commandsList.add(printer.getCommandPrintText(printer.getTerminatorLine(), true));

            // Customer details
            if (order.getCustomer() != null) {
                Customer customer = order.getCustomer();
                commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                commandsList.add(printer.getCommandTextSize(Printer.TextSize.MEDIUM));
                commandsList.add(printer.getCommandPrintText("Customer Details", true));
                commandsList.add(printer.getCommandTextSize(Printer.TextSize.NORMAL));
                commandsList.add(printer.getCommandLineFeed(1));

                if (!TextUtils.isEmpty(customer.getName())) {
                    commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                    commandsList.add(printer.getCommandPrintText("Name:", false));
                    commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
                    commandsList.add(printer.getCommandPrintText(customer.getName(), true));
                }
                if (customer.hasEmail()) {
                    commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                    commandsList.add(printer.getCommandPrintText("Email:", false));
                    commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
                    commandsList.add(printer.getCommandPrintText(customer.getEmail(), true));
                }
                if (customer.hasPhone()) {
                    commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                    commandsList.add(printer.getCommandPrintText("Phone:", false));
                    commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
                    commandsList.add(printer.getCommandPrintText(customer.getTelephone(), true));
                }
                if (customer.hasAddress()) {
                    Address address = customer.getAddress();
                    commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                    commandsList.add(printer.getCommandPrintText("Address:", false));
                    commandsList.add(printer.getCommandFontType(FONT_TYPE_42_CPL));
                    // The address is printed as the single text returned by getReadableAddress.
                    commandsList.add(printer.getCommandPrintText(address.getReadableAddress(), true));
                }
                commandsList.add(printer.getCommandFontType(FONT_TYPE_56_CPL));
                commandsList.add(printer.getCommandPrintText(printer.getTerminatorLine(), true));
            }

            // Barcode, followed by the order id as text
            commandsList.add(printer.getCommandLineFeed(1));
            commandsList.add(printer.getCommandAlignText(Printer.TextAlign.CENTER));
            // The barcode encodes the numeric order id and can be several commands, hence addAll;
            // the same id follows below it as plain text.
            commandsList.addAll(printer.getCommandPrintBarcode(order.getOrderId()));
            commandsList.add(printer.getCommandLineFeed(1));
            commandsList.add(printer.getCommandPrintText(Long.toString(order.getOrderId()), true));
            // Five blank lines are fed before the form feed.
            commandsList.add(printer.getCommandLineFeed(5));
            commandsList.add(printer.getCommandFormFeed());

            // Printer status
            commandsList.add(printer.getCommandPrinterStatus(Long.valueOf(order.getOrderId())));

            // The shared print timestamp is set as the list is built. This method sends nothing,
            // so the timestamp marks when the commands were created, not when they were printed.
            Configuration.LAST_TIME_PRINTED = System.currentTimeMillis();
        }

        return commandsList;
    }
}
