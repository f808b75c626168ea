package com.garsalin.upen.utils;

import com.garsalin.upen.model.base.UpenPoint;

/**
 * 飞点判断: a point that jumps too far along the paper (millimetres) is a stray and is not joined to
 * the stroke. Hand speed stays well under the step between two samples, so a jump beyond it is a
 * misread position.
 */
public class FlyPointTool {
    /**
     * Largest distance between two successive samples of one stroke, in millimetres.
     */
    private static final float MAX_STEP = 10f;
    /**
     * Largest distance from the last drawn point. The point before may have been rejected, so it
     * allows for one skipped sample.
     */
    private static final float MAX_STEP_PLUS = 2 * MAX_STEP;

    public static boolean isFlyPoint(UpenPoint previousReceived, UpenPoint current) {
        return distance(previousReceived, current) > MAX_STEP;
    }

    public static boolean isFlyPointPlus(UpenPoint lastDrawn, UpenPoint current) {
        return distance(lastDrawn, current) > MAX_STEP_PLUS;
    }

    private static double distance(UpenPoint a, UpenPoint b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }
}
