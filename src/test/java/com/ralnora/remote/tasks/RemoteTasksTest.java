/*
 * Each test starts the stub order server and logs in, storing the returned API key. It then calls
 * a task's doInBackground directly on the test thread, so the results are ready on the next line.
 * Update results arrive through a recording listener, and alert times are read back from
 * AlertTimesDAO.
 */
package com.ralnora.remote.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.ResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.ralnora.RobolectricHost;
import com.ralnora.configuration.Configuration;
import com.ralnora.dao.AlertTimesDAO;
import com.ralnora.entity.AlertTimes;
import com.ralnora.entity.Order;
import com.ralnora.remote.request.LoginRequest;
import com.ralnora.remote.response.LoginResponse;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * UpdateOrderTask and ReadAlertTimesTask against the order-server stand-in, logged in as a store
 * user first.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTasksTest {

    private HttpServer server;
    private Application app;

    @Before
    public void startServerAndLogIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = RobolectricHost.startOrdersServer();
        // On success the listener stores the API key in Configuration. A failure does nothing here
        // and only shows up as the null key asserted below.
        new RemoteRequestHandler<LoginResponse>().processRequest(app,
                new LoginRequest(app, Configuration.getServerUrl(app, true), "anna", "margherita", "1001"),
                new ResponseListener<LoginResponse>() {
                    @Override
                    public void responseSuccess(LoginResponse response) {
                        Configuration.setApiKey(app, response.getApiKey());
                    }

                    @Override
                    public void responseFailure(boolean connectionError, boolean authenticationError, String errorMessage) {
                    }
                }, new JSONSerialiser(), false, false, false);
        assertNotNull(Configuration.getApiKey(app));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Keeps whichever callback fired; both fields stay null until then, so a null failureCode
     * means no failure was reported.
     */
    static class UpdateRecorder implements UpdateOrderTask.OrderUpdateListener {
        Order updated;
        Integer failureCode;

        @Override
        public void onOrderUpdateSuccess(Order updatedOrder) {
            updated = updatedOrder;
        }

        @Override
        public void onOrderUpdateFailure(long orderId, int code) {
            failureCode = code;
        }
    }

    @Test
    public void acceptedStatusChangeReachesSuccessWithTheChangedOrder() {
        UpdateRecorder recorder = new UpdateRecorder();
        new UpdateOrderTask(app, app, 5001, Order.OrderStatus.CONFIRMED, recorder).doInBackground();

        // No failure was reported, and the listener got the changed order back from the server
        // with its status text, customer and three items.
        assertNull(recorder.failureCode);
        assertEquals(5001, recorder.updated.getOrderId());
        assertEquals("Confirmed", recorder.updated.getStatus());
        assertEquals("Jane Fowler", recorder.updated.getCustomer().getName());
        assertEquals(3, recorder.updated.getItems().size());
    }

    @Test
    public void updateOfAnOrderTheServerDoesNotKnowReachesFailureWithItsCode() {
        UpdateRecorder recorder = new UpdateRecorder();
        // The stub server holds no order with this id and answers 404, which reaches the failure
        // callback as the code.
        new UpdateOrderTask(app, app, 9999, Order.OrderStatus.CONFIRMED, recorder).doInBackground();

        assertNull(recorder.updated);
        // Integer.valueOf keeps the call on assertEquals(Object, Object); a plain 404 would make
        // the overload ambiguous against the Integer field.
        assertEquals(Integer.valueOf(404), recorder.failureCode);
    }

    @Test
    public void alertTimesReplaceTheStoredOnes() throws Exception {
        AlertTimesDAO dao = new AlertTimesDAO(app);
        AlertTimes stale = new AlertTimes();
        stale.setAlertType("STALE");
        // A stored entry that the server does not send, to show that the task replaces the stored
        // entries rather than merging with them.
        dao.add(stale);

        new ReadAlertTimesTask(app, app).doInBackground();

        List<AlertTimes> stored = dao.getAll();
        // Three entries, none of them the stale one, in the server's order. The task also records
        // a last-update time, which the test expects to differ from -1.
        assertEquals(3, stored.size());
        assertEquals("NEW_ORDER", stored.get(0).getAlertType());
        assertEquals(30000, stored.get(0).getTimeToRetry());
        assertEquals("NOT_READY", stored.get(2).getAlertType());
        assertEquals(1800000, stored.get(2).getTimeToAlert());
        assertNotEquals(-1L, Configuration.getLastAlertTimeUpdate(app));
    }
}
