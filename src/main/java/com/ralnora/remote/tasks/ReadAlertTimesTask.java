/*
 * Downloads the alert-time list from the server in the background and replaces the local
 * alert-time table with it. It then records when that update happened. Before the request it
 * raises the shared NETWORK_STATE_COUNTER and broadcasts TOGGLE_NETWORK_STATE. Each listener
 * callback lowers the counter and broadcasts again, so the counter tracks requests still in
 * flight. The result reaches the app only through the listener's side effects; doInBackground
 * itself always yields null.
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
import com.ralnora.dao.AlertTimesDAO;
import com.ralnora.log.Logger;
import com.ralnora.remote.request.AlertTimesRequest;
import com.ralnora.remote.response.AlertTimesResponse;

import java.sql.SQLException;
import java.util.Date;

public class ReadAlertTimesTask extends AsyncTask<Void, Void, AlertTimesResponse> {
    /**
     * Used for configuration reads, broadcasts and the DAO; applicationContext is only handed to
     * the request handler.
     */
    private Context context;
    private Context applicationContext;

    public ReadAlertTimesTask(Context context, Context applicationContext) {
        this.context = context;
        this.applicationContext = applicationContext;
    }

    @Override
    protected AlertTimesResponse doInBackground(Void... params) {
        String serverUrl = Configuration.getServerUrl(context, true);
        String apiKey = Configuration.getApiKey(context);

        try {
            RemoteRequestHandler<AlertTimesResponse> requestHandler = new RemoteRequestHandler<>();

            // The increment must come before the request is issued, because either callback
            // decrements it and a callback could otherwise push the count below its starting
            // value.
            Configuration.NETWORK_STATE_COUNTER++;
            Intent intent = new Intent(Actions.TOGGLE_NETWORK_STATE);
            context.sendBroadcast(intent);

            AlertTimesRequest alertTimesRequest = new AlertTimesRequest(serverUrl, apiKey);

            RemoteResponseListener<AlertTimesResponse> listener = new RemoteResponseListener<AlertTimesResponse>() {
                @Override
                public void responseSuccess(AlertTimesResponse response) {
                    Configuration.NETWORK_STATE_COUNTER--;
                    Intent intent = new Intent(Actions.TOGGLE_NETWORK_STATE);
                    context.sendBroadcast(intent);

                    if (response != null) {
                        AlertTimesDAO alertTimesDAO = new AlertTimesDAO(context);

                        try {
                            // The table is emptied and then refilled, so the stored list is the
                            // server list and not a merge; an empty response leaves the table
                            // empty.
                            alertTimesDAO.deleteAll();
                            alertTimesDAO.addAll(response);

                            // Milliseconds since the epoch, written only after both database steps
                            // succeed; an SQLException skips it, so the previous update time
                            // stays.
                            Configuration.setLastAlertTimeUpdate(context, new Date().getTime());
                        } catch (SQLException e) {
                            Log.e(Logger.TAG, "Error writing alert times db entries", e);
                        }
                    }
                }

                @Override
                public void responseFailure(RemoteRequestFailureParams params) {
                    Configuration.NETWORK_STATE_COUNTER--;
                    Intent intent = new Intent(Actions.TOGGLE_NETWORK_STATE);
                    context.sendBroadcast(intent);

                    Log.e(Logger.TAG, "Error downloading alert list");
                }
            };

            // All outcomes are delivered through the listener above; exceptions thrown while
            // building or sending the request are caught and logged below.
            requestHandler.processRequest(applicationContext, alertTimesRequest,
                    listener, new JSONSerialiser(), false, true, true);
        } catch (Exception e) {
            Log.e(Logger.TAG, "Error downloading alert times", e);
        }

        // AsyncTask's result is unused here, so null is returned whether or not the request
        // succeeded.
        return null;
    }
}
