/*
 * Queues operations for a GoogleApiClient and runs them first-in first-out once the client is
 * connected. add appends under the object's lock and posts runOrConnect to the main looper.
 * runOrConnect either starts a connection and returns, to be resumed by onConnected, or removes
 * the head and runs it, so each operation runs at most once. Connection failure and stop both
 * empty the queue under the lock and call the callbacks after releasing it. init must run before
 * the first posted runOrConnect, because that method reads mApiClient without a null check.
 */
package com.my.mcsocial;

import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds Google operations until the client is connected, then runs them in order on the main
 * thread (background ones on a worker). A failed connection is reported to every waiting
 * operation, which is then dropped.
 */
class MCSGoogleQueue implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    interface GoogleOperation {
        void onError(MCSocialException e);
        void onConnectionFailed(ConnectionResult result);
    }

    interface GoogleUIOperation extends GoogleOperation {
        void execute(GoogleApiClient apiClient);
    }

    /** Runs off the main thread; results go back through mainHandler. */
    interface GoogleBackgroundOperation extends GoogleOperation {
        void execute(GoogleApiClient apiClient, Handler mainHandler);
    }

    private final List<GoogleOperation> mOperations = new ArrayList<GoogleOperation>();
    /**
     * Built at construction, so MCSocial's app context must already be set. It is also handed to
     * background operations so they can post their results.
     */
    private final Handler mMainHandler = new Handler(MCSocial.getAppContext().getMainLooper());
    private GoogleApiClient mApiClient;

    /** Replaces the client with one built from builder; the old one is disconnected. */
    synchronized void init(GoogleApiClient.Builder builder) {
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
        // Registers this queue for connection callbacks, which lets onConnected resume the queue.
        mApiClient = builder.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        // Operations still waiting from the replaced client need the new client connected before
        // they can run.
        if (!mOperations.isEmpty()) {
            mApiClient.connect();
        }
    }

    void add(GoogleOperation operation) {
        MCSLog.i("Operation added to MCSGoogleQueue");
        synchronized (this) {
            mOperations.add(operation);
        }
        // Posting keeps runOrConnect, and so every UI operation, on the main thread whichever
        // thread calls add.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                runOrConnect();
            }
        });
    }

    synchronized void connectApiClient() {
        mApiClient.connect();
    }

    synchronized void disconnectApiClient() {
        mApiClient.disconnect();
    }

    /** Drops the waiting operations, each told that no one is logged in any more. */
    void stop() {
        List<GoogleOperation> dropped;
        synchronized (this) {
            dropped = new ArrayList<GoogleOperation>(mOperations);
            mOperations.clear();
        }
        for (GoogleOperation operation : dropped) {
            operation.onError(new MCSNotLoggedInException());
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        runOrConnect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logs. Queued operations stay, and the next runOrConnect reconnects if the client is
        // not connected.
        MCSLog.i("Google API client connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        List<GoogleOperation> failed;
        synchronized (this) {
            failed = new ArrayList<GoogleOperation>(mOperations);
            mOperations.clear();
        }
        for (GoogleOperation operation : failed) {
            operation.onConnectionFailed(result);
        }
    }

    private void runOrConnect() {
        while (true) {
            final GoogleApiClient client;
            final GoogleOperation operation;
            synchronized (this) {
                // The client is read under the lock, so an operation gets the same client whose
                // connection was just checked.
                client = mApiClient;
                if (mOperations.isEmpty()) {
                    return;
                }
                if (!client.isConnected()) {
                    client.connect();
                    return;
                }
                operation = mOperations.remove(0);
            }
            // Exceptions from a background operation are not caught here. Exceptions from a UI
            // operation are turned into onError, and the loop goes on to the next operation.
            if (operation instanceof GoogleBackgroundOperation) {
                MCSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        ((GoogleBackgroundOperation) operation).execute(client, mMainHandler);
                    }
                });
            } else {
                try {
                    ((GoogleUIOperation) operation).execute(client);
                } catch (Exception e) {
                    MCSLog.error("Fail to execute operation in MCSGoogleQueue", e);
                    operation.onError(new MCSocialException(e));
                }
            }
        }
    }
}
