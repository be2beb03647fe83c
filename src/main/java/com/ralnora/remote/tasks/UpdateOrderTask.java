/*
 * Sends a single order's new status to the server in the background and reports the outcome to a
 * caller-supplied OrderUpdateListener. The status is sent as the enum's string form, together with
 * the order id and the stored API key. Like the alert-times task, it raises NETWORK_STATE_COUNTER
 * and broadcasts TOGGLE_NETWORK_STATE before the request, and lowers it and broadcasts again in
 * whichever callback runs. The AsyncTask result is always null; callers learn the outcome only
 * through the listener.
 */
package com.ralnora.remote.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.ralnora.entity.Order;
import com.ralnora.log.Logger;
import com.ralnora.remote.request.OrderUpdate;

public class UpdateOrderTask extends AsyncTask<Void, Void, Order> {

    /**
     * Callback pair for the caller: success receives the server's version of the order, and
     * failure receives the requested order id plus the HTTP-style status code from the failure
     * parameters.
     */
    public interface OrderUpdateListener {
        public void onOrderUpdateSuccess(Order updatedOrder);

        public void onOrderUpdateFailure(long orderId, int code);
    }

    private Context context;
    private Context applicationContext;
    private long orderId;
    private Order.OrderStatus newStatus;
    /**
     * Called without a null check in both callbacks, so a listener must be supplied.
     */
    private UpdateOrderTask.OrderUpdateListener listener;


    public UpdateOrderTask(Context context, Context applicationContext, long orderId,
                           Order.OrderStatus newStatus, UpdateOrderTask.OrderUpdateListener listener) {
        this.context = context;
        this.applicationContext = applicationContext;
        this.orderId = orderId;
        this.newStatus = newStatus;
        this.listener = listener;
    }

    @Override
    protected Order doInBackground(Void... params) {
        String serverUrl = Configuration.getServerUrl(context, true);
        String apiKey = Configuration.getApiKey(context);

        try {
            RemoteRequestHandler<Order> requestHandler = new RemoteRequestHandler<Order>();

            Configuration.NETWORK_STATE_COUNTER++;
            Intent intent = new Intent(Actions.TOGGLE_NETWORK_STATE);
            context.sendBroadcast(intent);

            // For example, an ORDERED status is sent as its toString() text.
            OrderUpdate orderUpdate = new OrderUpdate(serverUrl, orderId, newStatus.toString(), apiKey);

            RemoteResponseListener<Order> responseListener = new RemoteResponseListener<Order>() {
                @Override
                public void responseSuccess(Order response) {
                    Configuration.NETWORK_STATE_COUNTER--;
                    Intent intent = new Intent(Actions.TOGGLE_NETWORK_STATE);
                    context.sendBroadcast(intent);

                    // A null body counts as neither success nor failure: only a log line is
                    // written and the listener is not called, so the caller hears nothing for that
                    // order.
                    if (response != null) {
                        listener.onOrderUpdateSuccess(response);
                        Log.i(Logger.TAG, "Updated Order");
                        Log.i(Logger.TAG, response.toString());
                    } else {
                        Log.e(Logger.TAG, "Null order update response");
                    }
                }

                @Override
                public void responseFailure(RemoteRequestFailureParams params) {
                    Configuration.NETWORK_STATE_COUNTER--;
                    Intent intent = new Intent(Actions.TOGGLE_NETWORK_STATE);
                    context.sendBroadcast(intent);

                    Log.e(Logger.TAG, "Failure updating order");

                    // The id comes from this task's field rather than the response, because a
                    // failed request has no order body to read it from.
                    listener.onOrderUpdateFailure(orderId, params.getStatusCode());
                }
            };

            requestHandler.processRequest(applicationContext, orderUpdate,
                    responseListener, new JSONSerialiser(), false, true, true);

        } catch (Exception e) {
            // Exceptions raised before or while issuing the request land here and reach neither
            // listener callback.
            Log.e(Logger.TAG, "Error updating status", e);
        }

        return null;
    }
}
