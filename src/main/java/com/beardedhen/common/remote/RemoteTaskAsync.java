/*
 * Runs a NewRemoteTask off the main thread using AsyncTask and hands the result to the task's
 * callback on the main thread. The task can poll this AsyncTask's cancellation state through its
 * TaskStatus listener.
 */
package com.beardedhen.common.remote;

import android.os.AsyncTask;
import android.os.Build;

public class RemoteTaskAsync<T> extends AsyncTask<Void, Void, T> implements RemoteTaskRunner, NewRemoteTask.TaskStatus {

    private static final int HONEYCOMB = 11;
    private NewRemoteTask<T> task;

    public RemoteTaskAsync(NewRemoteTask<T> task) {
        this.task = task;
        this.task.setTaskStatusListener(new NewRemoteTask.TaskStatus() {
            @Override
            public boolean isCancelled() {
                return RemoteTaskAsync.this.isCancelled();
            }
        });
    }

    @Override
    protected T doInBackground(Void... unused) {
        return task.run();
    }

    @Override
    protected void onPostExecute(T response) {
        task.callbackResponse(response);
    }

    @Override
    public void run() {
        // From API 11 on, plain execute runs tasks one at a time, so the thread pool executor is
        // used to let requests run in parallel.
        if(Build.VERSION.SDK_INT >= HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        } else {
            execute(new Void[]{null});
        }
    }
}
