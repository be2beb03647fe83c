package com.beardedhen.common.remote;

/**
 * Runs the task on the calling thread and calls its listener before returning.
 */
public class RemoteTaskSync<T> implements RemoteTaskRunner {

    private NewRemoteTask<T> task;

    public RemoteTaskSync(NewRemoteTask<T> task) {
        this.task = task;
    }

    @Override
    public void run() {
        T response = task.run();
        task.callbackResponse(response);
    }
}
