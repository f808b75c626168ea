/*
 * Recognises frames starting with 0F0F81020001 and returns a HistoryDataTransStartResponse whose
 * integer value is the hex number that follows the prefix.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.HistoryDataTransStartResponse;

/**
 * description：电子笔开始传输数据响应信息转换类
 */

public class HistoryDataTransStartResponseConvert extends AbstractResponseConvert {
    @Override
    public boolean match(final String cmd) {
        return cmd != null && cmd.toUpperCase().startsWith("0F0F81020001");
    }

    @Override
    public Response doConvert(final String cmd) {
        final String dataPackage = cmd.substring(12);
        // For example a tail of 0010 gives 16; an empty tail or a value beyond int range makes
        // Integer.valueOf throw NumberFormatException.
        final int dataPackageInt = Integer.valueOf(dataPackage, 16);

        HistoryDataTransStartResponse<Integer> response = new HistoryDataTransStartResponse<>();
        response.setCmd(cmd);
        response.setValue(dataPackageInt);
        return response;
    }
}
