/*
 * Receives alarm broadcasts and hands each non-null, non-empty action, such as the task name
 * AlarmScheduler puts there, to the subclass's handleTask on the receiver's thread.
 */
package com.beardedhen.common.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import com.beardedhen.common.log.Logger;

public abstract class AlarmSchedulerReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    String action = null;

    try {
      if (intent !=null && intent.getAction() != null) {
        action = intent.getAction();
        Log.i(Logger.TAG, "Scheduled task " + action);

        if (!TextUtils.isEmpty(action)) {
          handleTask(context, action);
        }
      }
    } catch (Exception e) {
      // Any exception from handleTask is logged with the action and swallowed, so onReceive
      // returns normally.
      Log.e(Logger.TAG, "Error running scheduled task: " + action, e);
    }
  }

  protected abstract void handleTask(Context context, String action);
}
