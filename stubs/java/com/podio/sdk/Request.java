/*
 * A small replacement for the Podio SDK's Request, written for this project from its callers. It
 * is the answer to one request that already runs on a background thread. Listeners added before
 * or after the answer arrives are called once, on the main thread.
 */
package com.podio.sdk;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Request<T> {

    public interface ResultListener<T> {
        boolean onRequestPerformed(T content);
    }

    public interface ErrorListener {
        boolean onErrorOccured(Throwable cause);
    }

    private final Handler handler;
    private final List<ResultListener<T>> resultListeners = new ArrayList<ResultListener<T>>();
    private final List<ErrorListener> errorListeners = new ArrayList<ErrorListener>();
    private boolean done;
    private T result;
    private Throwable error;

    Request(Handler handler) {
        this.handler = handler;
    }

    public Request<T> withResultListener(final ResultListener<T> listener) {
        synchronized (this) {
            resultListeners.add(listener);
            if (!done || error != null) {
                return this;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPerformed(result);
            }
        });
        return this;
    }

    public Request<T> withErrorListener(final ErrorListener listener) {
        synchronized (this) {
            errorListeners.add(listener);
            if (!done || error == null) {
                return this;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onErrorOccured(error);
            }
        });
        return this;
    }

    /**
     * Called from the background thread; the listeners known when the answer reaches the main
     * thread are called there, later ones by withResultListener / withErrorListener.
     */
    void deliver(final T content, final Throwable cause) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<ResultListener<T>> results;
                List<ErrorListener> errors;
                synchronized (Request.this) {
                    done = true;
                    result = content;
                    error = cause;
                    results = new ArrayList<ResultListener<T>>(resultListeners);
                    errors = new ArrayList<ErrorListener>(errorListeners);
                }
                if (cause == null) {
                    for (ResultListener<T> listener : results) {
                        listener.onRequestPerformed(content);
                    }
                } else {
                    for (ErrorListener listener : errors) {
                        listener.onErrorOccured(cause);
                    }
                }
            }
        });
    }
}
