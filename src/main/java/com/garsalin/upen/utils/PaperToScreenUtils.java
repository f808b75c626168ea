/*
 * Scales paper coordinates to screen pixels by ratio: x times screen width over PX, and y times
 * screen height over PY.
 */
package com.garsalin.upen.utils;

import com.garsalin.upen.application.UpenApplication;

public class PaperToScreenUtils {

    private static final String TAG = PaperToScreenUtils.class.getSimpleName();

    /**
     * Read once when the class loads, so later rotation or size changes are not reflected.
     */
    public static float SCREEN_WIDTH = UpenApplication.getContext().getResources().getDisplayMetrics().widthPixels;
    public static float SCREEN_HEIGHT = UpenApplication.getContext().getResources().getDisplayMetrics().heightPixels;


    /**
     * E.g. X 500 with PX 1000 on a 1080-pixel-wide screen gives 540. A PX of 0 is only logged; the
     * float division then yields infinity or NaN.
     */
    public static float transX(float X, int PX) {
        if(PX == 0){
            MyLog.e(TAG, "未设置屏幕转换比例，请通过 PaperToScreenUtils.PX 设置");
        }
        return SCREEN_WIDTH * X / PX;
    }

    public static float transY(float Y, int PY) {
        if(PY == 0){
            MyLog.e(TAG, "未设置屏幕转换比例，请通过 PaperToScreenUtils.PY 设置");
        }
        return SCREEN_HEIGHT * Y / PY;
    }

}
