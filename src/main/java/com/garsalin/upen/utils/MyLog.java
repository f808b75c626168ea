/*
 * Wraps android.util.Log with level checks that compare a fixed level string, "INFO", against each
 * level name.
 */
package com.garsalin.upen.utils;

import android.util.Log;

/**
 * log日志工具类
 */
public class MyLog {

    public static void i(String tag, String msg) { // 信息太多,简短回报
        if (isInfo())
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg) { // 警告信息,提示程式设计者
        if (isWarn())
            Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {// 调试信息,让调试人员更为了解程式执行生的信讯
        if (isDebug())
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {// 错误信息
        if (isError())
            Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {// 错误信息
        if (isError())
            Log.e(tag, msg, t);
    }

    /**
     * With the level fixed at INFO, isDebug is false while isInfo, isWarn and isError are true, so
     * d never logs and i, w and both e overloads always do.
     */
    private static boolean isDebug() {
        return "INFO".toUpperCase().equals("DEBUG");
    }

    private static boolean isInfo() {
        return "INFO".toUpperCase().equals("INFO")
                || isDebug();
    }

    /**
     * Each check also passes when a more verbose level passes, so a level enables itself and every
     * more severe one.
     */
    private static boolean isWarn() {
        return "INFO".toUpperCase().equals("WARN")
                || isInfo();
    }

    private static boolean isError() {
        return "INFO".toUpperCase().equals("ERROR")
                || isWarn();
    }

}
