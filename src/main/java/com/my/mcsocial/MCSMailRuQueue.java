package com.my.mcsocial;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MCSMailRuQueue {

    public interface Operation {
        String execute() throws IOException;

        void onSuccess(JSONObject response) throws JSONException;

        void onError(MCSocialException ex);
    }
    private class QueueRunnable implements Runnable {
        @Override
        public void run() {
            // One worker thread runs operations in FIFO order and blocks on mEmptyLock while the
            // list is empty. Callbacks run on this thread.
            // A worker that stop() has replaced or cleared ends, even when start() has run again.
            while (mThread == Thread.currentThread()) {
                Operation operation = null;
                synchronized (mOperations) {
                    if (mOperations.size() > 0) {
                        operation = mOperations.get(0);
                        mOperations.remove(0);
                    }
                }
                if (operation == null) {
                    try {
                        synchronized (mEmptyLock) {
                            // Re-check under the lock so an add() made meanwhile is not missed
                            boolean empty;
                            synchronized (mOperations) {
                                empty = mOperations.isEmpty();
                            }
                            if (empty)
                                mEmptyLock.wait();
                        }
                    } catch (InterruptedException e) {
                        MCSLog.error("Error while waiting for EmptyLock in MCSMailRuQueue", e);
                    }
                }
                else {
                    MCSLog.v("Executing operation in MCSMailRuQueue");

                    try {
                        JSONObject response = executeOperation(operation);
                        // A null response means a failure or a rejected token. The token is
                        // refreshed once and the call retried once. A failed refresh has reported
                        // its own error, so the operation ends there.
                        if (response == null) {
                            if (!refreshTokenSync(operation)) {
                                continue;
                            }
                            response = executeOperation(operation);
                        }
                        if (response != null) {
                            operation.onSuccess(response);
                        }
                        else {
                            operation.onError(new MCSocialException(-1, "Fail to execute response or refresh access token"));
                        }
                    }
                    catch(Exception e) {
                        MCSLog.error("Fail to parse OkOperation response in MCSOkQueue", e);
                        operation.onError(new MCSocialException(e));
                    }

                }
            }
        }
    }

    public MCSMailRuQueue() {
    }

    public void add(Operation operation) {
        MCSLog.i("Operation added to MCSMailRuQueue");
        synchronized (mOperations) {
            mOperations.add(operation);
        }
        synchronized (mEmptyLock) {
            mEmptyLock.notifyAll();
        }
    }

    public synchronized void start() {
        if (mThread == null) {
            mThread = new Thread(new QueueRunnable());
            mThread.start();
        }
    }

    /**
     * Clearing mThread also ends the loop at its next check.
     */
    public synchronized void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    private JSONObject executeOperation(Operation operation) {
        JSONObject json = null;
        try {
            String response = operation.execute();
            // The server can answer with a bare array. Wrapping it under "array" lets it parse as
            // an object, and callers read that key.
            if (response.startsWith("[")) {
                response = "{ array: " + response + "}";
            }
            json = new JSONObject(response);
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                if (error.has("error_code") && error.getInt("error_code") == 102) {
                    //invalid token
                    json = null;
                }
            }
        } catch (Exception e) {
            // Not reported here: the caller retries, then reports the outcome once.
            MCSLog.error("Fail to execute Operation response in MCSMailRuQueue", e);
        }
        return json;
    }

    private boolean refreshTokenSync(Operation operation) {
        boolean result = false;
        try {
            MCSMailRu.instance().refreshTokenSync();
            result = true;
        }
        catch (Exception ex) {
            operation.onError(new MCSNotLoggedInException());
        }
        return result;
    }

    private volatile Thread mThread;
    final private List<Operation> mOperations = new LinkedList<Operation>();
    private final Object mEmptyLock = new Object();
}
