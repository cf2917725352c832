// Stand-in for NoHttp's cache modes (see NoHttp.java).
package com.yolanda.nohttp.cache;

public enum CacheMode {
    // 先请求网络，成功则写入缓存，失败时读缓存
    DEFAULT,
    // 只读缓存，不请求网络
    ONLY_READ_CACHE
}
