/*
 * Keeps pending requests in a list and runs them one at a time through send. Each new request is
 * inserted after all requests of equal or higher priority. A failed request moves to the back
 * until its failures exceed its repeat limit. Once the pool is full, the frontmost request below
 * HIGH is evicted. The list is guarded by the instance lock; send is not synchronized itself but
 * goes through the synchronized helpers.
 */
package com.my.android.adman.net;

import android.content.Context;

import com.my.android.adman.Tracer;
import com.my.android.adman.utils.Destroyable;

import java.util.ArrayList;

public class RequestsPool implements Destroyable {

    private boolean isDestroyed;

    private int maxSize;
    private ArrayList<Request> queue = new ArrayList<>();

    public RequestsPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Assumes a non-empty list; send checks hasRequests before calling it.
     */
    private synchronized Request getNext() {
        return queue.get(0);
    }

    private synchronized void moveRequestToEnd(Request request) {
        if (removeRequest(request)) {
            queue.add(request);
        }
    }

    private synchronized boolean removeRequest(Request request) {
        int index = queue.indexOf(request);
        if (index >= 0) {
            queue.remove(index);
            return true;
        }
        return false;
    }

    public void addRequest(Request request) {
        Tracer.d("add request");
        pushRequest(request);
    }

    @Override
    public synchronized void destroy() {
        queue.clear();
        isDestroyed = true;
    }

    public synchronized boolean hasRequests() {
        return !queue.isEmpty();
    }

    @Override
    public synchronized boolean isDestroyed() {
        return isDestroyed;
    }

    public synchronized void pushRequest(Request request) {
        int size = queue.size();
        // Вставляем перед первым запросом с более низким приоритетом, иначе в конец
        int position = size;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (queue.get(i).getPriority() < request.getPriority()) {
                    position = i;
                    break;
                }
            }
        }
        queue.add(position, request);

        // size is the count before the insert, so eviction starts once the pool already held
        // maxSize requests. With maxSize 50 and 50 queued, adding a NORMAL request makes 51 and
        // then removes the first LOW or NORMAL entry, which may be the new one. If every entry is
        // HIGH or above, the list grows past maxSize.
        if (size >= maxSize) {
            for (int i = 0; i < size; i++) {
                if (queue.get(i).getPriority() < Request.RequestPriority.HIGH) {
                    queue.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Выполняет первый запрос из очереди. Неудачный запрос переносится в конец очереди,
     * пока не исчерпаны повторы.
     *
     * @return true, если в очереди остались запросы.
     */
    public boolean send(Context context, String referrer) {
        if (hasRequests()) {
            Request request = getNext();

            request.execute(context, referrer);

            // With repeatsOnFail 3, failures one to three send the request to the back and the
            // fourth removes it; a success removes it at once.
            if (request.isSuccess() || request.getFailExecutions() > request.getRepeatsOnFail()) {
                removeRequest(request);
            } else {
                moveRequestToEnd(request);
            }

            return hasRequests();
        }

        return false;
    }

}
