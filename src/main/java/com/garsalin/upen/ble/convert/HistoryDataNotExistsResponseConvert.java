/*
 * Maps the exact frame 0F0F710000, matched without regard to case, to a
 * HistoryDataNotExistsResponse that holds the raw frame and no value; null input never matches.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.HistoryDataNotExistsResponse;

public class HistoryDataNotExistsResponseConvert extends AbstractResponseConvert {

    @Override
    public boolean match(final String cmd) {
        return "0F0F710000".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        HistoryDataNotExistsResponse res = new HistoryDataNotExistsResponse();
        res.setCmd(cmd);
        return res;
    }
}
