// Stand-in for NoHttp's request (see NoHttp.java): a GET of one URL with its cache settings.
package com.yolanda.nohttp;

import com.yolanda.nohttp.cache.CacheMode;

public class Request<T> {
    final String url;
    // 默认以URL为缓存key
    String cacheKey;
    CacheMode cacheMode = CacheMode.DEFAULT;

    Request(String url) {
        this.url = url;
        this.cacheKey = url;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }
}
