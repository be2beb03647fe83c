/*
 * Starts AsyncTasks on the shared thread pool from API level 11 on, so several may run at once;
 * older platforms use plain execute.
 */
package com.beardedhen.common.background;

import android.os.AsyncTask;
import android.os.Build;

public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

  private static final int HONEYCOMB = 11;

  public void executeTask(Params... aParams) {
    if (Build.VERSION.SDK_INT >= HONEYCOMB) {
      executeOnExecutor(THREAD_POOL_EXECUTOR, aParams);
    } else {
      execute(aParams);
    }
  }
}
