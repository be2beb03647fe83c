/*
 * Turns scheduled task names into work. Each name is compared against the TASK_ constants in turn,
 * and the first match either starts a service, sends a broadcast or relaunches the main activity.
 * A name that matches none of them, including null, does nothing. Order polling and pending status
 * updates go to IntentServices. Settings refresh re-runs the login with the stored credentials.
 * Printer and Bluetooth tasks are forwarded as broadcasts for whichever receivers registered those
 * actions.
 */
package com.ralnora.schedule;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.alarm.AlarmSchedulerReceiver;
import com.ralnora.MainActivity;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.ralnora.service.LoginService;
import com.ralnora.service.PollOrdersService;
import com.ralnora.service.UpdateOrdersService;

public class AlarmReceiver extends AlarmSchedulerReceiver {
    /**
     * Task identifiers compared by value in handleTask; each string equals its constant's name.
     */
    public static final String TASK_POLL_NEW_ORDERS = "TASK_POLL_NEW_ORDERS";
    public static final String TASK_SEND_STATUS_UPDATES = "TASK_SEND_STATUS_UPDATES";
    public static final String TASK_BLUETOOTH_RECONNECT = "TASK_BLUETOOTH_RECONNECT";
    public static final String TASK_CHECK_APP_RUNNING = "TASK_CHECK_APP_RUNNING";
    public static final String TASK_UPDATE_SETTINGS = "TASK_UPDATE_SETTINGS";
    public static final String TASK_BLUETOOTH_PRINTER_STATUS_REQUEST = "TASK_BLUETOOTH_PRINTER_STATUS_REQUEST";
    public static final String TASK_BLUETOOTH_PRINTER_AUTO_CONNECT = "TASK_BLUETOOTH_PRINTER_AUTO_CONNECT";
    public static final String TASK_POLL_PRINTER = "TASK_POLL_PRINTER";

    @Override
    protected void handleTask(Context context, String task) {
        // Calling equals on the constant rather than on task means a null task simply matches
        // nothing.
        if (TASK_POLL_NEW_ORDERS.equals(task)) {
            Intent pollIntent = new Intent(context, PollOrdersService.class);
            context.startService(pollIntent);
        } else if (TASK_POLL_PRINTER.equals(task)) {
            Intent printerPollIntent = new Intent(Actions.ACTION_POLL_PRINTER);
            context.sendBroadcast(printerPollIntent);
        }
        else if (TASK_SEND_STATUS_UPDATES.equals(task)) {
            //Update order status
            Intent updateIntent = new Intent(context, UpdateOrdersService.class);
            context.startService(updateIntent);
        } else if (TASK_BLUETOOTH_RECONNECT.equals(task)) {
            Intent retryConnectIntent = new Intent(Actions.ACTION_BLUETOOTH_SCAN);
            context.sendBroadcast(retryConnectIntent);
        } else if (TASK_CHECK_APP_RUNNING.equals(task)) {
            // A static check on MainActivity; the activity is restarted only when it reports not
            // running.
            boolean appRunning = MainActivity.isRunning();

            if (!appRunning) {
                //Start the main activity again
                Intent mainActivityIntent = new Intent(context, MainActivity.class);

                // Starting an activity from a receiver's non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK on Android.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(mainActivityIntent);
            }
        } else if (TASK_UPDATE_SETTINGS.equals(task)) {
            // Settings are refreshed by logging in again, because LoginService stores the
            // environment properties returned with a successful login.
            Intent loginIntent = new Intent(context, LoginService.class);
            loginIntent.putExtra(LoginService.EXTRA_USER_ID, Configuration.getUserId(context));
            loginIntent.putExtra(LoginService.EXTRA_PASSWORD, Configuration.getPassword(context));
            loginIntent.putExtra(LoginService.EXTRA_STORE_ID, Configuration.getRestaurantId(context));
            context.startService(loginIntent);
        } else if(TASK_BLUETOOTH_PRINTER_STATUS_REQUEST.equals(task)) {
            // Debug output under the fixed tag "on_resume" rather than Logger.TAG.
            Log.d("on_resume", "send printer status");
            Intent printerStatusRequestIntent  = new Intent(Actions.ACTION_BLUETOOTH_PRINTER_STATUS_REQUEST);
            context.sendBroadcast(printerStatusRequestIntent);
        } else if (TASK_BLUETOOTH_PRINTER_AUTO_CONNECT.equals(task)) {
            // The broadcast action here is the task name itself, unlike the com.ralnora action
            // names used elsewhere.
            Intent printerAutoConnect = new Intent(TASK_BLUETOOTH_PRINTER_AUTO_CONNECT);
            context.sendBroadcast(printerAutoConnect);
        }
    }
}
