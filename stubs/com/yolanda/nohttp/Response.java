// Stand-in for NoHttp's response (see NoHttp.java).
package com.yolanda.nohttp;

public class Response<T> {
    private final T result;
    private final boolean fromCache;
    final Exception exception;

    Response(T result, boolean fromCache, Exception exception) {
        this.result = result;
        this.fromCache = fromCache;
        this.exception = exception;
    }

    public boolean isSucceed() {
        return exception == null;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public T get() {
        return result;
    }
}
