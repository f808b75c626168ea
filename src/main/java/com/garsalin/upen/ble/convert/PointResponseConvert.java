/*
 * Decodes a pen point frame into a PointResponse holding an OriginalPoint. The hex frame is
 * expanded to a bit string, and fixed bit ranges give fixed-point x and y coordinates and two
 * 8-bit pressures. Zero actual pressure yields a zeroed pen-in-the-air point. Otherwise a frame
 * starting with 71 yields null and any other frame yields the decoded values.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.model.OriginalPoint;
import com.garsalin.upen.ble.response.PointResponse;
import com.garsalin.upen.ble.utils.UpenDecodeUtils;
import com.garsalin.upen.utils.MyLog;

/**
 * description：电子笔点信息，响应信息转换类
 */

public class PointResponseConvert extends AbstractResponseConvert {

    private static final String TAG = PointResponseConvert.class.getSimpleName();

    @Override
    public boolean match(final String waitConvertValue) {
        // Only length and prefix are checked here. doConvert reads bits up to index 80, so a
        // matching frame must hold at least 20 hex digits (80 bits).
        return waitConvertValue != null && waitConvertValue.length() >= 20
                && (waitConvertValue.startsWith("6") || waitConvertValue.startsWith("71"));
    }

    @Override
    public Response doConvert(final String waitConvertValue) {
        PointResponse response = new PointResponse();
        response.setCmd(waitConvertValue);
        OriginalPoint op = new OriginalPoint();
        // 2.1）转换为二进制字符串
        final String bitStr = UpenDecodeUtils.hexString2BinaryString(waitConvertValue);
        // Bit layout by index: 20–27 y fraction, 28–35 x fraction, 36–49 y integer, 50–63 x
        // integer, 64–71 initial pressure, 72–79 actual pressure; bits before 20 are not read.
        String yFloatInBinary = bitStr.substring(20, 28); 
        String xFloatInBinary = bitStr.substring(28, 36); 
        final String yIntInBinary = bitStr.substring(36, 50); 
        final String xIntInBinary = bitStr.substring(50, 64); 
        final String initialPressureInBinary = bitStr.substring(64, 72); 
        final String actualPressureInBinary = bitStr.substring(72, 80); 
        // Both pressures are unsigned 8-bit values, 0 to 255, held as float.
        float initialPressure = binaryToInt(initialPressureInBinary);
        float actualPressure = binaryToInt(actualPressureInBinary);

        //2.2）解析出笔的点信息
        if (actualPressure <= 0) {
            // 要变笔为悬空状态
            op.setPenOnAir(true);
            // binaryToInt never returns a negative number, so this branch is reached only when the
            // actual-pressure bits are all zero.
            op.setxOriginalOnPaper(0);
            op.setyOriginalOnPaper(0);
            op.setInitialPressure(0);
            op.setActualPressure(0);
            response.setValue(op);
        } else {
            // A 71 frame with nonzero pressure returns null, so the caller must handle a null
            // Response.
            if (waitConvertValue.startsWith("71")) {
                response = null;
            } else {
                MyLog.d(TAG, String.format("yFloatInBinary:%s, xFloatInBinary:%s, yIntInBinary:%s, xIntInBinary:%s",
                        yFloatInBinary, xFloatInBinary, yIntInBinary, xIntInBinary));

                int xInt = binaryToInt(xIntInBinary);
                int yInt = binaryToInt(yIntInBinary);
                float xFloat = binaryToFloat(xFloatInBinary);
                float yFloat  = binaryToFloat(yFloatInBinary);
                // A set top fraction bit means one unit down: the integer part is decremented and
                // the fraction is recomputed with that bit cleared. For example, xInt 5 with
                // fraction bits 11000000 becomes 4 + 0.5 = 4.5 rather than 5 + 1.5.
                if (xFloatInBinary.startsWith("1")) { // 如果是负数
                    xInt--;
                    xFloatInBinary = bitStr.substring(29, 36);
                    xFloatInBinary = "0" + xFloatInBinary;
                    xFloat = binaryToFloat(xFloatInBinary);
                }
                if (yFloatInBinary.startsWith("1")) {
                    yInt--;
                    yFloatInBinary = bitStr.substring(21, 28);
                    yFloatInBinary = "0" + yFloatInBinary;
                    yFloat = binaryToFloat(yFloatInBinary);
                }
                // 赋值
                op.setxOriginalOnPaper(xInt + xFloat);
                op.setyOriginalOnPaper(yInt + yFloat);
                op.setInitialPressure(initialPressure);
                op.setActualPressure(actualPressure);
                response.setValue(op);
            }
        }
        return response;
    }

    /**
     * 将二进制转换为小数
     */
    private float binaryToFloat(String binaryString) {
        // Bit i has weight 2^-i, so the first bit counts 1, the next 0.5, and so on; 01000000
        // gives 0.5 and eight bits reach at most 1.9921875.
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
        // Reads the bits most-significant first; each double product is narrowed back to int by
        // +=, which is exact for the 8- and 14-bit fields, e.g. 00000101 gives 5.
        int result = 0;
        int len = originalStr.length();

        for (int i = 0; i < len; i++) {
            result += Integer.valueOf(originalStr.substring(i, i + 1)) * Math.pow(2, len - i - 1);//double pow
        }

        return result;
    }
}
