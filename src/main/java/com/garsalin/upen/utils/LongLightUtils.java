/*
 * Static helpers that set or clear the keep-screen-on flag on an activity's window; the flag stays
 * set until stopScreenLongLight clears it.
 */
package com.garsalin.upen.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 屏幕常亮工具类
 */
public class LongLightUtils {
    // 保持屏幕长亮
    public static void keepScreenLongLight(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // 取消保持屏幕长亮
    public static void stopScreenLongLight(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
