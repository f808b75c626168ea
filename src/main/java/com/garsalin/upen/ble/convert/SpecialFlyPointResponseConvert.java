/*
 * Produces a pen-up point for frames that must lift the pen. match takes non-null frames of at
 * least 80 bits starting with 6, 7 or 49. doConvert returns a PointResponse with an airborne,
 * zeroed OriginalPoint when the actual-pressure bits are zero or the frame starts with 49, and
 * null for any other matching frame.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.model.OriginalPoint;
import com.garsalin.upen.ble.response.PointResponse;
import com.garsalin.upen.ble.utils.UpenDecodeUtils;
import com.garsalin.upen.utils.MyLog;

/**
 * description：特殊的抬笔点信息转换类
 */

public class SpecialFlyPointResponseConvert extends AbstractResponseConvert  {
    private static final String TAG = SpecialFlyPointResponseConvert.class.getSimpleName();

    @Override
    public boolean match(final String cmd) {
        boolean res = false;
        if (cmd != null) {
            // 2.1）转换为二进制字符串
            final String bitStr = UpenDecodeUtils.hexString2BinaryString(cmd);
            if (bitStr.length() >= 80) { // 字节数足够
                if (cmd.startsWith("6") || cmd.startsWith("7") || cmd.startsWith("49")) {
                    res = true;
                }
            }
        }
        return res;
    }

    @Override
    public Response doConvert(final String cmd) {
        // 2.1）转换为二进制字符串
        final String bitStr = UpenDecodeUtils.hexString2BinaryString(cmd);
        // Only the actual-pressure field, bits 72 to 79, is read; coordinates are never decoded
        // here.
        final String actualPressureInBinary = bitStr.substring(72, 80); // 压力部分
        float actualPressure = binaryToInt(actualPressureInBinary);

        PointResponse response = null;
        // A 49 frame is always treated as pen-up, even with nonzero pressure.
        if (actualPressure <= 0 || cmd.startsWith("49")) {
            // 要变笔为悬空状态
            response = new PointResponse();
            response.setCmd(cmd);
            OriginalPoint op = new OriginalPoint();
            op.setPenOnAir(true);
            op.setxOriginalOnPaper(0);
            op.setyOriginalOnPaper(0);
            op.setInitialPressure(0);
            op.setActualPressure(0);
            // 赋值
            response.setValue(op);
            MyLog.i(TAG, "特殊的抬笔点：" + response.toString());
        }
        return response;
    }

    /**
     * 将二进制转换为小数
     */
    private float binaryToFloat(String binaryString) {
        float result = 0f;
        int len = binaryString.length();

        for (int i = 0; i < len; i++) {
            result += Integer.valueOf(binaryString.substring(i, i + 1)) * Math.pow(2, -i);//double pow
        }

        return result;
    }

    /**
     * 将二进制字符串转换为十进制数
     */
    private int binaryToInt(String originalStr) {
        // Reads bits most-significant first, so the 8-bit pressure spans 0 to 255 and is never
        // negative.
        int result = 0;
        int len = originalStr.length();

        for (int i = 0; i < len; i++) {
            result += Integer.valueOf(originalStr.substring(i, i + 1)) * Math.pow(2, len - i - 1);//double pow
        }

        return result;
    }
}
