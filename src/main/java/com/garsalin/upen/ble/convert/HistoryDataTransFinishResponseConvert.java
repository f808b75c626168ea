/*
 * Matches only the whole frame 0F0F81020000, case-insensitively, and returns a
 * HistoryDataTransFinishResponse holding that frame; a longer frame with the same start, such as
 * the transfer-start one, is not accepted here.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.HistoryDataTransFinishResponse;

/**
 * description：移动电子笔接收数据完成响应转换类
 */

public class HistoryDataTransFinishResponseConvert extends AbstractResponseConvert {
    @Override
    public boolean match(final String cmd) {
        return "0F0F81020000".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        HistoryDataTransFinishResponse res = new HistoryDataTransFinishResponse();
        res.setCmd(cmd);
        return res;
    }
}
