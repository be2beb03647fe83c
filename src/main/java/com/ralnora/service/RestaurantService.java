/*
 * Fetches the store's details for a store id, as the last step of the login chain started by
 * LoginService. It saves the returned store label and broadcasts ACTION_LOGIN_RESPONSE with the
 * outcome. It raises NETWORK_STATE_COUNTER and broadcasts TOGGLE_NETWORK_STATE before the request,
 * and each callback lowers the counter and broadcasts again.
 */
package com.ralnora.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.ResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.ralnora.remote.request.RestaurantRequest;
import com.ralnora.remote.response.RestaurantResponse;

public class RestaurantService extends IntentService {

    /**
     * Same string as LoginService.EXTRA_STORE_ID, so either constant reads the extra.
     */
    public static final String EXTRA_STORE_ID = "com.ralnora.service.EXTRA_STORE_ID";

    private static final String SERVICE_NAME = "RestaurantService";

    public RestaurantService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String storeId = intent.getStringExtra(EXTRA_STORE_ID);

        // An empty id skips the request and sends no login broadcast at all.
        if (!TextUtils.isEmpty(storeId)) {

            Configuration.NETWORK_STATE_COUNTER++;
            Intent networkStateIntent = new Intent(Actions.TOGGLE_NETWORK_STATE);
            sendBroadcast(networkStateIntent);

            RestaurantRequest request = new RestaurantRequest(getApplicationContext(),
                    Configuration.getServerUrl(getApplicationContext(), true), storeId);
            RemoteRequestHandler<RestaurantResponse> handler = new RemoteRequestHandler<RestaurantResponse>();
            // Captured so the anonymous listener can send broadcasts from this service.
            final Context context = this;

            ResponseListener<RestaurantResponse> responseListener = new ResponseListener<RestaurantResponse>() {
                @Override
                public void responseSuccess(RestaurantResponse response) {
                    Configuration.NETWORK_STATE_COUNTER--;
                    Intent networkStateIntent = new Intent(Actions.TOGGLE_NETWORK_STATE);
                    context.sendBroadcast(networkStateIntent);

                    // Success means only that a response arrived; a null label is still stored and
                    // reported as success.
                    boolean success = false;

                    if (response != null) {
                        Configuration.setStoreLabel(getApplicationContext(), response.getStoreLabel());
                        success = true;
                    }

                    Intent responseIntent = new Intent(Actions.ACTION_LOGIN_RESPONSE);
                    responseIntent.putExtra(Actions.EXTRA_LOGIN_SUCCESS, success);
                    getApplication().sendBroadcast(responseIntent);
                }

                @Override
                public void responseFailure(boolean connectionError, boolean authenticationError, String errorMessage) {
                    Configuration.NETWORK_STATE_COUNTER--;
                    Intent networkStateIntent = new Intent(Actions.TOGGLE_NETWORK_STATE);
                    context.sendBroadcast(networkStateIntent);

                    Intent responseIntent = new Intent(Actions.ACTION_LOGIN_RESPONSE);
                    responseIntent.putExtra(Actions.EXTRA_LOGIN_SUCCESS, false);
                    responseIntent.putExtra(Actions.EXTRA_LOGIN_CONNECTION_ERROR, connectionError);
                    getApplication().sendBroadcast(responseIntent);
                }
            };

            handler.processRequest(getApplicationContext(), request, responseListener, new JSONSerialiser(), false, true, false);
        }
    }

}
