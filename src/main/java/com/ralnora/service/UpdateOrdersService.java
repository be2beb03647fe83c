/*
 * When started by the alarm receiver, it sends any queued order status changes to the server
 * through a new OrderManager instance.
 */
package com.ralnora.service;

import android.app.IntentService;
import android.content.Intent;

import com.ralnora.manager.OrderManager;

public class UpdateOrdersService extends IntentService {

    private static final String SERVICE_NAME = "UpdateOrderService";

    public UpdateOrdersService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        OrderManager orderManager = new OrderManager(getApplicationContext());

        orderManager.sendPendingStatusUpdates();
    }
}
