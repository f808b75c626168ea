/*
 * Maps the exact frame 0F0F710001, in any letter case, to a HistoryDataExistsResponse carrying
 * only the raw frame; the not-exists frame differs only in its last digit.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.HistoryDataExistsResponse;

public class HistoryDataExistsResponseConvert extends AbstractResponseConvert {

    @Override
    public boolean match(final String cmd) {
        return "0F0F710001".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        HistoryDataExistsResponse res = new HistoryDataExistsResponse();
        res.setCmd(cmd);
        return res;
    }
}
