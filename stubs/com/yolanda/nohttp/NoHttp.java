// Stand-in for NoHttp 1.0.x, which no registry here serves: HTTP GET through HttpURLConnection
// with a disk cache, called members only.
package com.yolanda.nohttp;

import android.content.Context;

import com.yolanda.nohttp.cache.CacheMode;
import com.yolanda.nohttp.cache.DiskCacheStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NoHttp {

    // 缓存放在应用的缓存目录
    public static void initialize(Context context) {
        DiskCacheStore.INSTANCE.setDirectory(new File(context.getCacheDir(), "nohttp"));
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize);
    }

    public static Request<String> createStringRequest(String url) {
        return new Request<String>(url);
    }

    // 同步执行请求：DEFAULT先访问网络，失败时读缓存；ONLY_READ_CACHE只读缓存。
    @SuppressWarnings("unchecked")
    public static <T> Response<T> startRequestSync(Request<T> request) {
        IOException error = null;
        if (request.cacheMode == CacheMode.DEFAULT) {
            try {
                String body = get(request.url);
                DiskCacheStore.INSTANCE.put(request.cacheKey, body);
                return new Response<T>((T) body, false, null);
            } catch (IOException e) {
                error = e;
            }
        }
        String cached = DiskCacheStore.INSTANCE.get(request.cacheKey);
        if (cached != null)
            return new Response<T>((T) cached, true, null);
        return new Response<T>(null, false, error != null ? error : new IOException("no cache: " + request.cacheKey));
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 counts as a failure in this stub, whereas NoHttp passes
            // non-200 responses to the caller along with their code.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + ": " + url);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
