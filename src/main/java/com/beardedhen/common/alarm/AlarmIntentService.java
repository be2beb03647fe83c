/*
 * Runs subclass work for an intent on the IntentService worker thread, then releases the wake lock
 * that WakefulAlarmScheduleReceiver took when it started the service.
 */
package com.beardedhen.common.alarm;

import android.app.IntentService;
import android.content.Intent;

public abstract class AlarmIntentService extends IntentService {

  public AlarmIntentService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    doWork(intent);
    WakefulAlarmScheduleReceiver.completeWakefulIntent(intent);
  }

  protected abstract void doWork(Intent intent);
}
