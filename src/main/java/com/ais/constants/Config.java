/*
 * Holds the global debug-log switch, which stays false until init copies the build's debug flag
 * into it.
 */
package com.ais.constants;

import com.dratara.royalprincesssistersmakeup.BuildConfig;

/**
 * 全局配置
 */
public class Config {
    // 是否输出调试日志
    public static boolean DEBUG = false;

    public static void init() {
        DEBUG = BuildConfig.DEBUG;
    }
}
