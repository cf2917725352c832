// Stand-in for NoHttp's disk cache (see NoHttp.java): one file a cache key.
package com.yolanda.nohttp.cache;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public enum DiskCacheStore {
    INSTANCE;

    private File directory;

    public void setDirectory(File directory) {
        directory.mkdirs();
        this.directory = directory;
    }

    // 读取缓存，没有则返回null
    public String get(String key) {
        File file = file(key);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void put(String key, String value) throws IOException {
        Files.write(file(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
    }

    public boolean remove(String key) {
        return file(key).delete();
    }

    private File file(String key) {
        return new File(directory, URLEncoder.encode(key, StandardCharsets.UTF_8));
    }
}
