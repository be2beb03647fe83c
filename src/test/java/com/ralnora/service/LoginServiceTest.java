/*
 * Drives login through LoginService with the stub order server running, calling onHandleIntent
 * directly so each service works on the test thread. When login starts RestaurantService, that
 * service is run the same way, and the login answer is then taken from the broadcasts Robolectric
 * recorded. The tests check what Configuration holds after a good login, that a wrong password
 * stores no key, and that a stopped server reports a connection error.
 */
package com.ralnora.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralnora.RobolectricHost;
import com.ralnora.configuration.Configuration;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Login through LoginService and RestaurantService against the order-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    private static final String ACTION_LOGIN_RESPONSE = "com.ralnora.ACTION_LOGIN_RESPONSE";

    private HttpServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = RobolectricHost.startOrdersServer();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the login service, then the restaurant service it starts; returns the last login answer. */
    private Intent login(String userId, String password, String storeId) {
        Intent intent = new Intent(app, LoginService.class)
                .putExtra(LoginService.EXTRA_USER_ID, userId)
                .putExtra(LoginService.EXTRA_PASSWORD, password)
                .putExtra(LoginService.EXTRA_STORE_ID, storeId);
        // create() runs the service's onCreate; onHandleIntent is then called by hand rather than
        // from the service's worker thread, so it has finished when the next line runs.
        Robolectric.buildIntentService(LoginService.class, intent).create().get().onHandleIntent(intent);

        // Takes the next service start that Robolectric recorded; when none was made, only the
        // login service's broadcasts are searched.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(RestaurantService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(RestaurantService.class, started).create().get().onHandleIntent(started);
        }

        Intent answer = null;
        // Later broadcasts overwrite earlier ones, so if both services send a login answer, the
        // last one is returned.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (ACTION_LOGIN_RESPONSE.equals(broadcast.getAction())) {
                answer = broadcast;
            }
        }
        assertNotNull("no login answer broadcast", answer);
        return answer;
    }

    @Test
    public void rightCredentialsStoreKeyCredentialsLabelAndEnvironment() {
        Intent answer = login("anna", "margherita", "1001");

        assertTrue(answer.getBooleanExtra("com.ralnora.EXTRA_LOGIN_SUCCESS", false));
        assertNotNull(Configuration.getApiKey(app));
        assertEquals("anna", Configuration.getUserId(app));
        assertEquals("margherita", Configuration.getPassword(app));
        assertEquals("1001", Configuration.getRestaurantId(app));
        assertEquals("bella-pizza", Configuration.getStoreLabel(app));
        assertEquals(15, Configuration.getOrderPollPeriodSeconds(app));
        assertTrue(Configuration.isBrowserOrderView(app));
        assertTrue(Configuration.isBrowserRefresh(app));
        String base = Configuration.getServerUrl(app, false);
        assertEquals(base + "tablet/orders", Configuration.getBrowserUrl(app));
        // The raw string holds the same settings as the getters above: apitimer matches the
        // 15-second poll period, browermode and refreshbrowser match the two browser flags, and
        // weburlstring matches the browser URL.
        assertEquals("apitimer=15;browermode=yes;refreshbrowser=yes;weburlstring=" + base + "tablet/orders",
                Configuration.getRawEnvVariables(app));
        // the password is never written to the device log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // ShadowLog holds every Log call made during the test, from both services, and each
            // message is searched for the password.
            assertFalse(item.msg, item.msg.contains("margherita"));
        }
    }

    @Test
    public void wrongPasswordFailsAndStoresNothing() {
        Intent answer = login("anna", "hawaiian", "1001");

        assertFalse(answer.getBooleanExtra("com.ralnora.EXTRA_LOGIN_SUCCESS", true));
        // The server answered, so this failure is not a connection error.
        assertFalse(answer.getBooleanExtra("com.ralnora.EXTRA_LOGIN_CONNECTION_ERROR", true));
        assertNull(Configuration.getApiKey(app));
    }

    @Test
    public void stoppedServerFailsWithConnectionError() {
        // Stopping the server before login leaves nothing listening on its port.
        server.stop(0);

        Intent answer = login("anna", "margherita", "1001");

        assertFalse(answer.getBooleanExtra("com.ralnora.EXTRA_LOGIN_SUCCESS", true));
        assertTrue(answer.getBooleanExtra("com.ralnora.EXTRA_LOGIN_CONNECTION_ERROR", false));
    }
}
