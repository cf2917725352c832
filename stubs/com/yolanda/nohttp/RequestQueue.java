// Stand-in for NoHttp's request queue (see NoHttp.java): requests run on the queue's threads,
// the listener is called on the main thread.
package com.yolanda.nohttp;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    RequestQueue(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        mainHandler.post(() -> listener.onStart(what));
        executor.execute(() -> {
            Response<T> response = NoHttp.startRequestSync(request);
            mainHandler.post(() -> {
                // Failures report response code and time as 0, unlike NoHttp, which passes real
                // ones.
                if (response.isSucceed())
                    listener.onSucceed(what, response);
                else
                    listener.onFailed(what, request.url, null, response.exception, 0, 0);
                listener.onFinish(what);
            });
        });
    }
}
