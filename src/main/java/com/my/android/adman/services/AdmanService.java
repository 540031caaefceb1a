/*
 * Runs queued network requests from a shared pool on a background executor whenever the device has
 * a connection, and stops itself once the pool is empty. Both onStartCommand and the connectivity
 * broadcast receiver call start. The receiver first refreshes the connected flag and the network
 * type. start submits an ExecutorRunnable that calls pool.send repeatedly. When the pool reports
 * nothing more to send, control returns to the main thread through the handler, which either
 * restarts sending or stops the service. Flags read by both threads go through synchronized
 * accessors.
 */
package com.my.android.adman.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;

import com.my.android.adman.Tracer;
import com.my.android.adman.net.AbstractRequest;
import com.my.android.adman.net.RequestsPool;
import com.my.android.adman.net.Sender;

import java.util.concurrent.ExecutorService;

/**
 * Сервис используется для работы с сетью.
 * Запросы из пулла отсылаются, пока есть интернет соединение. Если
 * соединение будет потеряно - то сервис ожидает появления соединения.
 * <p/>
 * Сервис закрывается, если все запросы из пулла отработали.
 */
public final class AdmanService extends Service {

    private boolean isConnected = false;
    private String connectionType;

    private Handler handler;

    private boolean isInSendingProcess = false;

    private boolean isDestroyed = false;

    private RequestsPool pool;
    private ExecutorService executorService;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity change re-reads the network state and may resume a run that
            // stopped on disconnect.
            setConnectStatus();
        }
    };

    public AdmanService() {
        // The Handler binds to the thread that constructs the service, so runnables posted by
        // stopOnUI run there and not on the executor thread.
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        Tracer.d("AdmanService created");
        super.onCreate();
        // The receiver is registered last because onReceive calls start, which dereferences pool
        // and executorService.
        AbstractRequest.setClient(getApplicationContext());
        pool = Sender.getPool();
        executorService = Sender.getExecutorService();
        registerReceiver(statusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        Tracer.d("AdmanService destroyed");
        super.onDestroy();
        unregisterReceiver(statusReceiver);
        // Setting destroyed makes a running loop exit without posting stopOnUI, and makes an
        // already posted runnable skip the pool, which is nulled just below.
        setDestroyed(true);
        setConnected(false);
        pool = null;
        executorService = null;
    }

    private void setConnectStatus() {
        // Resetting first leaves the service disconnected with a null type when there is no active
        // network.
        setConnected(false);
        setConnectionType(null);
        try {
            NetworkInfo ni = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (ni != null) {
                setConnected(ni.isConnected());
                setConnectionType(ni.getTypeName());
            }
        } catch (SecurityException ignored) {
            // A SecurityException is treated as connected, so sending still goes ahead; the type
            // stays null.
            setConnected(true);
        }

        Tracer.d("connection status: " + (isConnected() ? "connected" : "disconnected"));
        start();
    }

    private void start() {
        if (isConnected() && !isInSendingProcess() && pool.hasRequests()) {
            try {
                // A rejected or failed submission is only logged, so requests stay in the pool
                // until the next call to start.
                executorService.execute(new ExecutorRunnable(pool));
            } catch (Throwable th) {
                Tracer.d(th.getMessage());
            }
        }
    }

    private void stopOnUI() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    // Requests added after send returned false are picked up here by restarting
                    // instead of stopping.
                    if (pool.hasRequests()) {
                        start();
                    } else {
                        stopSelf();
                    }
                }
            }
        });
    }

    public synchronized String getConnectionType() {
        return connectionType;
    }

    public synchronized boolean isConnected() {
        return isConnected;
    }

    public synchronized boolean isDestroyed() {
        return isDestroyed;
    }

    public synchronized void setDestroyed(boolean destroyed) {
        isDestroyed = destroyed;
    }

    public synchronized boolean isInSendingProcess() {
        return isInSendingProcess;
    }

    public synchronized void setInSendingProcess(boolean inSendingProcess) {
        isInSendingProcess = inSendingProcess;
    }

    public synchronized void setConnected(boolean connected) {
        isConnected = connected;
    }

    public synchronized void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    private class ExecutorRunnable implements Runnable {

        private RequestsPool pool;

        private ExecutorRunnable(RequestsPool pool) {
            this.pool = pool;
        }

        @Override
        public void run() {
            // Stays true only when pool.send returned false, meaning the pool has finished rather
            // than the run being cut short.
            boolean doStop = true;
            setInSendingProcess(true);
            while (true) {
                if (Thread.currentThread().isInterrupted() || !isConnected() || isDestroyed()) {
                    // On interrupt, disconnect or destroy, the service is not stopped; it waits
                    // for a connectivity broadcast to resume.
                    doStop = false;
                    break;
                } else if (!pool.send(AdmanService.this, getConnectionType())) {
                    break;
                }
            }
            // The flag is cleared before stopOnUI posts, so the start call on the main thread can
            // submit a fresh runnable.
            setInSendingProcess(false);

            if (doStop) {
                stopOnUI();
            }
        }
    }
}
