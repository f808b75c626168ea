/*
 * Scales a screen coordinate into a paper coordinate system by the ratio of a given extent to the
 * device screen size. The screen size is read once from the display metrics when the class loads.
 */
package com.garsalin.upen.utils;

import android.content.Context;

import com.garsalin.upen.application.UpenApplication;

/**
 * 屏幕坐标系与U-Pen笔记坐标系转换工具类
 */
public class ScreenToPaperUtils {

    //获取日志的TAG
    private static final String TAG = ScreenToPaperUtils.class.getSimpleName();

    //当前设备屏幕宽、高
    public static float SCREEN_WIDTH = 0;
    public static float SCREEN_HEIGHT = 0;

    static {
        Context context = UpenApplication.getContext();
        SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
        SCREEN_HEIGHT = context.getResources().getDisplayMetrics().heightPixels;
    }

    //横向转换
    public static float transX(float xOrigin, int PX) {
        if (PX == 0) {
            MyLog.e(TAG, "未设置屏幕转换比例，请通过 ScreenToPaperUtils.PX 设置");
        }
        // Example: PX 1000 on a 500-pixel-wide screen maps x 250 to 500. A PX of 0 is only logged
        // and yields 0.
        return PX * xOrigin / SCREEN_WIDTH;
    }

    //纵向转换
    public static float transY(float yOrigin, int PY) {
        if (PY == 0) {
            MyLog.e(TAG, "未设置屏幕转换比例，请通过 ScreenToPaperUtils.PY 设置");
        }
        return PY * yOrigin / SCREEN_HEIGHT;
    }

}
