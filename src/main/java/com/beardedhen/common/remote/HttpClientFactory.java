package com.beardedhen.common.remote;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;

/**
 * Gives the HttpClient for {@link RemoteTask}. With connection pooling, every task shares one
 * client whose pooled connection manager is safe to use from several threads; without it, each
 * call gets a new client.
 */
@Deprecated
public class HttpClientFactory {

    private static DefaultHttpClient pooledClient;

    public static synchronized HttpClient getThreadSafeClient(boolean connectionPooling, HttpParams params) {
        if (!connectionPooling) {
            return new DefaultHttpClient(params);
        }
        if (pooledClient == null) {
            pooledClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        }
        // The latest timeouts apply to the shared client.
        pooledClient.setParams(params);
        return pooledClient;
    }
}
