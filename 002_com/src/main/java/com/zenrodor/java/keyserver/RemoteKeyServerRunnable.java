/*
 * Runs RemoteKeyServer.fetchAccount once on a background thread with a new cancellation token and
 * discards the result. CancelledException and ApiException are caught and logged, while any other
 * exception escapes run and ends the thread.
 */
package com.zenrodor.java.keyserver;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.c.e.errors.ApiException;

class RemoteKeyServerRunnable implements Runnable {

    final RemoteKeyServer remoteKeyServer;

    RemoteKeyServerRunnable(RemoteKeyServer remoteKeyServer) {

        this.remoteKeyServer = remoteKeyServer;
    }

    @Override
    public void run() {

        try {

            this.remoteKeyServer.fetchAccount(new CancellationToken());
        } catch (CancelledException e) {

            Logger.getCore().errorWithData("remote-key-server updateHttpCacheAsync", "could not update http cache", e);
        } catch (ApiException e) {

            Logger.getCore().errorWithData("remote-key-server updateHttpCacheAsync", "could not update http cache", e);
        }
    }
}
