/*
 * Schedules and cancels named tasks with AlarmManager as RTC_WAKEUP broadcasts to one receiver
 * class, either one-shot or repeating. Each task name becomes the intent action, so the same name
 * always yields an equal PendingIntent: scheduling it again replaces the earlier alarm, and
 * cancelTask removes it.
 */
package com.beardedhen.common.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class AlarmScheduler {

  private Context context;
  private Class<?> receiverClass;

  public AlarmScheduler(Context context, Class<?> receiverClass) {
    this.context = context;
    this.receiverClass = receiverClass;
  }

  public synchronized void scheduleTask(String taskName, int interval, boolean repeating, boolean executeImmediately) {
    setAlarm(taskName, null, interval, repeating, executeImmediately);
  }

  public void scheduleTask(String taskName, Date nextDate) {
    getAlarmManager().set(AlarmManager.RTC_WAKEUP, nextDate.getTime(), getIntent(taskName));
  }

  public void scheduleTask(String taskName, Date firstTime, int interval) {
    setAlarm(taskName, firstTime, interval, true, false);
  }

  public synchronized void cancelTask(String taskName) {
    getAlarmManager().cancel(getIntent(taskName));
  }

  private void setAlarm(String taskName, Date firstTime, int interval, boolean repeating, boolean executeImmediately) {

    long scheduleDate;
    // Start time is now when immediate, else now plus interval when no first time is given, else
    // the given time; e.g. interval 60000 at time T, not immediate, fires first at T+60000.
    if (executeImmediately) {
      scheduleDate = System.currentTimeMillis();
    } else if (firstTime == null) {
      scheduleDate = System.currentTimeMillis() + interval;
    } else {
      scheduleDate = firstTime.getTime();
    }

    if (repeating) {
      // Here interval is also the gap in milliseconds between repeats.
      getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, scheduleDate, interval, getIntent(taskName));
    } else {
      getAlarmManager().set(AlarmManager.RTC_WAKEUP, scheduleDate, getIntent(taskName));
    }
  }

  private AlarmManager getAlarmManager() {
    return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  }

  private PendingIntent getIntent(String taskName) {
    Intent intent = new Intent(context, receiverClass);
    intent.setAction(taskName);
    return PendingIntent.getBroadcast(context, 0, intent, 0);
  }
}
