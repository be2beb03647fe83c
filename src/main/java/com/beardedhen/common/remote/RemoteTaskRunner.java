package com.beardedhen.common.remote;

/**
 * Starts a remote task, either on the calling thread or in the background.
 */
public interface RemoteTaskRunner {

    public void run();
}
