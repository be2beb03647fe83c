/*
 * Prints the receipt for the order whose id arrives in the intent. It looks the order up locally
 * and prints only if printing is forced or the order is still ORDERED. The printer is reached
 * through the UI activity held by ActivityApp.
 */
package com.ralnora.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.ralnora.MainActivity;
import com.ralnora.actions.Actions;
import com.ralnora.app.ActivityApp;
import com.ralnora.dao.OrderDAO;
import com.ralnora.entity.Order;
import com.ralnora.log.Logger;
import com.ralnora.printer.PrinterManager;

public class PrintReceiptService extends IntentService {

    private static final String SERVICE_NAME = "PrintReceiptService";

    public PrintReceiptService() {
        super(SERVICE_NAME);
    }

    /**
     * Print the receipt for the given order, if it is still in the ordered state or printing is forced
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if(intent != null) {
                // -1 marks a missing id, and such intents are ignored.
                long orderId = intent.getLongExtra(Actions.EXTRA_PRINT_ORDER, -1);
                boolean forcePrint = intent.getBooleanExtra(Actions.EXTRA_FORCE_PRINT, false);

                if (orderId != -1) {
                    OrderDAO orderDAO = new OrderDAO(getApplicationContext());
                    Order order = orderDAO.getByOrderId(orderId);

                    // The status check stops reprinting orders that have moved past ORDERED unless
                    // EXTRA_FORCE_PRINT is set.
                    if (order != null && (forcePrint || Order.OrderStatus.ORDERED.toString().equals(order.getStatus()))) {
                        Log.i(Logger.TAG, "**Print order" + orderId);
                        MainActivity activity = ActivityApp.getUiactivty();
                        PrinterManager printerManager = activity.getPrinterManager();

                        // With no printer manager, nothing is printed and nothing is logged.
                        if (printerManager != null) {
                            printerManager.printReceipt(order);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every exception ends here and is logged without its stack trace, so the intent is
            // dropped.
            Log.e(Logger.TAG, "Failed to print receipt");
        }
    }
}
