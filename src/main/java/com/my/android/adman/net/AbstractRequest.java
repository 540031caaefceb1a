/*
 * Base for network requests that keeps per-request execution counters, a priority, a retry limit
 * and a weakly held listener, and shares one lazily built Apache HTTP client across all instances.
 * Subclasses call execute here first to clear the success flag and count the attempt. They then do
 * their own I/O and report the outcome through onExecute, which updates the success or failure
 * count and posts the listener callback to the main thread. Because the listener is held through a
 * WeakReference, a listener that nothing else references can be collected and then simply gets no
 * callback.
 */
package com.my.android.adman.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.apache.http.client.CookieStore;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

abstract public class AbstractRequest implements Request {

    /**
     * Shared by every request; built once by setClient and reused afterwards.
     */
    private static DefaultHttpClient client;

    /**
     * Returns the shared client, building it without a cookie store if none exists yet.
     */
    public static DefaultHttpClient getClient() {
        if(client != null) {
            return client;
        }
        return setClient(null);
    }


    /**
     * Only the first call builds the client, so a Context passed later has no effect and a
     * persistent cookie store is attached only if that first call supplies one. Connect and socket
     * timeouts are both 10 * 1000 = 10000 ms, redirects are not followed, and the user agent is
     * copied from the http.agent system property.
     */
    public static DefaultHttpClient setClient(Context context) {
        if(client == null) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
            HttpClientParams.setRedirecting(httpParameters, false);
            client = new DefaultHttpClient(httpParameters);
            
            if(context != null) {
                CookieStore cookieStore = new PersistentCookieStore(context);
                client.setCookieStore(cookieStore);
            }
            
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));

        }
        return client;
    }

    /**
     * Bound to the main looper so listener callbacks run on the UI thread whichever thread
     * executed the request.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The listener is fetched again when the posted task runs, since it may have been collected
     * after onExecute posted it.
     */
    private Runnable executeRunnable = new Runnable() {
        @Override
        public void run() {
            if (listenerWeakReference != null) {
                ExecuteListener listener = listenerWeakReference.get();
                if (listener != null) {
                    listener.onExecute(AbstractRequest.this);
                }
            }
        }
    };

    private int totalExecutions = 0;
    private int successExecutions = 0;
    private int failExecutions = 0;
    private int repeatsOnFail = 0;
    private int priority = RequestPriority.NORMAL;
    private WeakReference<ExecuteListener> listenerWeakReference;
    private boolean isSuccess;

    protected String url;

    public AbstractRequest(String url) {
        this.url = url;
    }

    @Override
    public void execute(Context context, String referrer) {
        // Reset before the subclass does its work, so isSuccess reflects only the latest attempt.
        isSuccess = false;
        totalExecutions++;
    }

    @Override
    public ExecuteListener getExecuteListener() {
        return listenerWeakReference != null ? listenerWeakReference.get() : null;
    }

    @Override
    public int getFailExecutions() {
        return failExecutions;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getRepeatsOnFail() {
        return repeatsOnFail;
    }

    @Override
    public int getSuccessExecutions() {
        return successExecutions;
    }

    @Override
    public int getTotalExecutions() {
        return totalExecutions;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Adds the outcome to exactly one of the success or failure totals and records it for
     * isSuccess; the listener is notified asynchronously, after this method has returned.
     */
    protected void onExecute(boolean success) {
        if (success) {
            successExecutions++;
        } else {
            failExecutions++;
        }
        isSuccess = success;
        if (listenerWeakReference != null) {
            if (listenerWeakReference.get() != null) {
                handler.post(executeRunnable);
            }
        }
    }

    @Override
    public void setExecuteListener(ExecuteListener listener) {
        // Cleared first so that passing null removes any existing listener.
        listenerWeakReference = null;
        if (listener != null) {
            listenerWeakReference = new WeakReference<ExecuteListener>(listener);
        }
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void setRepeatsOnFail(int repeatsOnFail) {
        this.repeatsOnFail = repeatsOnFail;
    }

}
