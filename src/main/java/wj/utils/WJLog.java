/*
 * Writes debug messages under one tag, only while Config.DEBUG is true.
 */
package wj.utils;

import android.util.Log;

import com.ais.constants.Config;

public class WJLog {
    private static final String TAG = "WJUtils";

    // 只在调试模式下输出日志
    public static void LOGD(String msg) {
        if (Config.DEBUG)
            Log.d(TAG, msg);
    }
}
