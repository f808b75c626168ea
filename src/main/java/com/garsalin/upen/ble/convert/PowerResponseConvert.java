/*
 * Handles frames starting with 0F0F579901, upper-cased before comparison, and returns a
 * PowerResponse whose integer value comes from the characters after that ten-character prefix.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.PowerResponse;
import com.garsalin.upen.ble.utils.UpenDecodeUtils;

/**
 * description：移动电子笔电量电子笔信息转换类
 */

public class PowerResponseConvert extends AbstractResponseConvert {

    @Override
    public boolean match(final String cmd) {
        return cmd != null && cmd.toUpperCase().startsWith("0F0F579901");
    }

    @Override
    public Response doConvert(final String cmd) {
        // 1）跳过前5个字节，取剩余的字符串
        final String powerHex = cmd.substring(10);
        // The tail goes through UpenDecodeUtils twice, hex to a bit string and then bit string to
        // int; its length after the prefix is not checked here.
        final String resBinary = UpenDecodeUtils.hexString2BinaryString(powerHex);
        final int power = UpenDecodeUtils.binaryStringToInt(resBinary);
        PowerResponse<Integer> response = new PowerResponse<>();
        response.setCmd(cmd);
        response.setValue(power);
        return response;
    }
}
