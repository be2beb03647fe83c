/*
 * Maps each alarm broadcast's action to an AlarmIntentService subclass and starts it with
 * startWakefulService, which keeps a wake lock held until the service calls completeWakefulIntent.
 */
package com.beardedhen.common.alarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;
import com.beardedhen.common.log.Logger;

public abstract class WakefulAlarmScheduleReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    String action = null;

    try {
      if (intent != null && intent.getAction() != null) {
        action = intent.getAction();
        Log.i(Logger.TAG, "Scheduled task " + action);

        if (!TextUtils.isEmpty(action)) {

          Class<? extends AlarmIntentService> serviceToStart = getServiceToRun(action);

          // For a null class nothing is started and no wake lock is taken.
          if (serviceToStart != null) {
            // Only the class comes from the mapping; the started intent is new and carries no
            // action.
            startWakefulService(context, new Intent(context, serviceToStart));
          }
        }
      }
    } catch (Exception e) {
      Log.e(Logger.TAG, "Error running scheduled task: " + action, e);
    }
  }

  protected abstract Class<? extends AlarmIntentService> getServiceToRun(String action);
}
