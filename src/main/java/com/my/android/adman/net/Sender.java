/*
 * Static entry point that turns events, log messages and stat URLs into requests via
 * RequestsFactory and queues them in one shared RequestsPool capped at 50. Whenever a context is
 * given, each add also starts AdmanService. A single-threaded executor and the pool are exposed
 * through getters for other callers.
 */
package com.my.android.adman.net;

import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;

import com.my.android.adman.Tracer;
import com.my.android.adman.factories.RequestsFactory;
import com.my.android.adman.models.Stat;
import com.my.android.adman.services.AdmanService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Sender {

    public static class LogLevel {
        public static final int DEBUG = 10;
        public static final int INFO = 20;
        public static final int WARN = 30;
        public static final int ERROR = 40;
        public static final int FATAL = 50;
    }

    /**
     * One pool for the whole process; its cap of 50 evicts only requests below HIGH.
     */
    private static RequestsPool pool = new RequestsPool(50);
    /**
     * A single worker thread, so tasks submitted here run strictly one after another.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    private Sender() {
    }

    public static void addEvent(String host, String type, Map<String, String> vars, Context context) {
        Tracer.d("add event type: " + type);
        addRequest(RequestsFactory.getEventRequest(host, type, vars), context);
    }

    public static void addException(String tag, String className, int level, Throwable throwable, String appId, Context context) {
        Tracer.d("add log message level: " + level);
        addRequest(RequestsFactory.getLogRequest(tag, className, level, null, throwable, appId), context);
    }

    public static void addMessage(String tag, String className, int level, String message, String appId, Context context) {
        Tracer.d("add log message level: " + level);
        addRequest(RequestsFactory.getLogRequest(tag, className, level, message, null, appId), context);
    }

    public static void addRBCounter(int id, Context context) {
        // The counter URL is the host followed by d, the id and .gif; for id 7 that is the host
        // plus d7.gif.
        addStat(Hosts.getRbCounterHost() + "d" + id + ".gif", null, context);
    }

    public static void addRequest(Request request, Context context) {
        Tracer.d("add request");
        pool.pushRequest(request);
        // Without a context the request is still queued, but no service start is requested.
        if(context != null) {
            context.startService(new Intent(context, AdmanService.class));
        }
    }

    public static void addStat(Stat stat, Context context) {
        addStat(stat.getUrl(), stat.getType(), context);
    }

    public static void addStat(String url, Context context) {
        addStat(url, null, context);
    }

    public static void addStat(String url, String type, Context context) {
        try {
            if (url != null) {
                url = URLDecoder.decode(url, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Tracer.d(e.getMessage());
        }
        if (url == null || !URLUtil.isNetworkUrl(url)) {
            Tracer.d("invalid stat url: " + url);
            return;
        }
        Tracer.d("add stat type: " + type + " url: " + url);
        addRequest(RequestsFactory.getStatRequest(url), context);
    }

    public static void addStat(List<String> list, Context context) {
        for (String url : list) {
            addStat(url, context);
        }
    }

    /**
     * Queues only stats whose type exactly equals the given type, compared case-sensitively.
     */
    public static void addStat(List<Stat> stat, String type, Context context) {
        for (Stat subStat : stat) {
            if (subStat.getType().equals(type)) {
                addStat(subStat.getUrl(), subStat.getType(), context);
            }
        }
    }

    public static ExecutorService getExecutorService() {
        return executorService;
    }

    public static RequestsPool getPool() {
        return pool;
    }

}
