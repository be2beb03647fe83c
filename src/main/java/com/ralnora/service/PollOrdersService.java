/*
 * When started, for example by the alarm receiver's poll task, it fetches new orders through a
 * fresh OrderManager on the IntentService worker thread.
 */
package com.ralnora.service;

import android.app.IntentService;
import android.content.Intent;

import com.ralnora.manager.OrderManager;

public class PollOrdersService extends IntentService {

    private static final String SERVICE_NAME = "PollOrderService";

    public PollOrdersService() {
        super(SERVICE_NAME);
    }

    /**
     * Poll for new Orders
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        OrderManager orderManager = new OrderManager(getApplicationContext());
        orderManager.getNewOrders(getApplicationContext());
    }
}
