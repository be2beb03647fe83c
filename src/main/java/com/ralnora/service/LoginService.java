/*
 * Logs in with a user id, password and store id taken from the starting intent. When the server
 * returns a non-empty API key, it saves those credentials, the key and the environment settings
 * from the response. It then hands off to RestaurantService, which sends the final login
 * broadcast. Any failure, or a response with no key, instead broadcasts ACTION_LOGIN_RESPONSE with
 * success set to false. If any of the three extras is empty, no request is made and nothing is
 * broadcast. Unlike the order and restaurant requests, this one leaves NETWORK_STATE_COUNTER
 * untouched.
 */
package com.ralnora.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.ResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.ralnora.log.Logger;
import com.ralnora.remote.request.LoginRequest;
import com.ralnora.remote.response.LoginResponse;

import java.util.Map;

public class LoginService extends IntentService {

    /**
     * Intent extra keys; AlarmReceiver fills them from the credentials saved by a previous
     * successful login.
     */
    public static final String EXTRA_USER_ID = "com.ralnora.service.EXTRA_USER_ID";
    public static final String EXTRA_PASSWORD = "com.ralnora.service.EXTRA_PASSWORD";
    public static final String EXTRA_STORE_ID = "com.ralnora.service.EXTRA_STORE_ID";

    /**
     * Keys looked up in the login response's environment map; each is optional.
     */
    private static final String PROPERTY_BROWSER_MODE = "browermode";
    private static final String PROPERTY_REFRESH_BROWSER = "refreshbrowser";
    private static final String PROPERTY_API_TIMER = "apitimer";
    private static final String PROPERTY_BROWSER_URL = "weburlstring";
    /**
     * Matched case-insensitively; any other value turns the setting off.
     */
    private static final String BROWSER_MODE_SELECTED = "yes";
    private static final String BROWSER_REFRESH_SELECTED = "yes";
    private static final String SERVICE_NAME = "LoginService";

    public LoginService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String userId = intent.getStringExtra(EXTRA_USER_ID);
        final String password = intent.getStringExtra(EXTRA_PASSWORD);
        final String storeId = intent.getStringExtra(EXTRA_STORE_ID);

        // All three values are required, and an empty string counts the same as an absent extra.
        boolean allNotEmpty = !TextUtils.isEmpty(userId) &&
                !TextUtils.isEmpty(password) &&
                !TextUtils.isEmpty(storeId);

        if (allNotEmpty) {
            LoginRequest request = new LoginRequest(getApplicationContext(),
                    Configuration.getServerUrl(getApplicationContext(), true),
                    userId,
                    password,
                    storeId);

            RemoteRequestHandler<LoginResponse> handler = new RemoteRequestHandler<LoginResponse>();

            ResponseListener<LoginResponse> responseListener = new ResponseListener<LoginResponse>() {
                @Override
                public void responseSuccess(LoginResponse response) {
                    // A response that arrives but carries no API key is treated like a rejected
                    // login.
                    if (response != null && !TextUtils.isEmpty(response.getApiKey())) {
                        Context context = getApplicationContext();
                        // Credentials are saved only after the server has accepted them, so failed
                        // attempts never overwrite working ones.
                        Configuration.setUserId(context, userId);
                        Configuration.setPassword(context, password);
                        Configuration.setRestaurantId(context, storeId);
                        Configuration.setApiKey(context, response.getApiKey());

                        // Check the environment variables returned
                        storeEnvironmentProperties(response.getEnviromentMap());
                        Configuration.setRawEnvVariables(context, response.getProperties());

                        // Login success is not broadcast here; RestaurantService fetches the store
                        // label and then sends ACTION_LOGIN_RESPONSE itself.
                        Intent intent = new Intent(context, RestaurantService.class);
                        intent.putExtra(RestaurantService.EXTRA_STORE_ID, storeId);
                        context.startService(intent);
                    } else {
                        Intent intent = new Intent(Actions.ACTION_LOGIN_RESPONSE);
                        intent.putExtra(Actions.EXTRA_LOGIN_SUCCESS, false);
                        getApplication().sendBroadcast(intent);
                    }
                }

                @Override
                public void responseFailure(boolean connectionError, boolean authenticationError, String errorMessage) {
                    Intent intent = new Intent(Actions.ACTION_LOGIN_RESPONSE);
                    intent.putExtra(Actions.EXTRA_LOGIN_SUCCESS, false);
                    intent.putExtra(Actions.EXTRA_LOGIN_CONNECTION_ERROR, connectionError);
                    getApplication().sendBroadcast(intent);
                }
            };

            handler.processRequest(getApplicationContext(), request, responseListener, new JSONSerialiser(), false, true, false);
        }
    }

    /**
     * Extract and store environment properties from the Login response
     */
    private void storeEnvironmentProperties(Map<String, String> properties) {
        // A null map leaves every setting unchanged, and a missing key keeps that setting's
        // previous value.
        if(properties != null) {
            String browserMode = properties.get(PROPERTY_BROWSER_MODE);
            if(browserMode != null) {
                // For example "YES" stores true, while "no" or "1" stores false.
                Configuration.setBrowserOrderView(getApplicationContext(), BROWSER_MODE_SELECTED.equalsIgnoreCase(browserMode));
            }
            String orderPollPeriod = properties.get(PROPERTY_API_TIMER);
            if(orderPollPeriod != null) {
                try {
                    // For example "30" stores 30; "30s" fails to parse, is logged, and the earlier
                    // poll period remains.
                    Configuration.setOrderPollPeriod(getApplicationContext(), Integer.parseInt(orderPollPeriod));
                } catch (NumberFormatException e) {
                    Log.e(Logger.TAG, "Failed to convert order poll period to int", e);
                }
            }

            String browserUrl = properties.get(PROPERTY_BROWSER_URL);
            if(browserUrl != null) {
                Configuration.setBrowserUrl(getApplicationContext(), browserUrl);
            }

            String browserRefresh = properties.get(PROPERTY_REFRESH_BROWSER);
            if(browserRefresh != null) {
                Configuration.setBrowserRefresh(getApplicationContext(), BROWSER_REFRESH_SELECTED.equalsIgnoreCase(browserRefresh));
            }
        }
    }
}
