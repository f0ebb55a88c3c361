/*
 * Static shortcuts over android.util.Log, one per level from debug to error, each passing tag and
 * message through unchanged.
 */
package com.velrolor.zhilian.util;

import android.util.Log;

/**
 * 日志工具
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
